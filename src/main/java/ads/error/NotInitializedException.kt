package ads.error

/**
 * Thrown when the network client is used before it has been initialized.
 */
class NotInitializedException : AdException("NetworkClient must be initialized via initialize(appId) before use")

package ads.network

import kotlinx.serialization.json.JsonBuilder

/**
 * Json configuration: unknown keys are ignored and input is parsed leniently.
 */
internal val JsonConfig: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
    isLenient = true
}

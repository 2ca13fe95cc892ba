package com.obderio.cyrelin

/**
 * Defines the possible states of an ad instance.
 */
enum class AdState {
    /**
     * The ordinal values follow this declaration order, so reordering the constants changes them.
     */
    IDLE, LOADING, LOADED, SHOWING, DESTROYED
}

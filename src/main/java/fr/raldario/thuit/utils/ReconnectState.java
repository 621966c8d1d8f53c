package fr.raldario.thuit.utils;

/**
 * Outcome kinds of a reconnect attempt, read by {@link PadAsyncTask} to choose what to show.
 */
enum ReconnectState {
    SUCCESS, LOGIN_FAIL, ERROR, RESOURCE_ACCESS_ERROR
}

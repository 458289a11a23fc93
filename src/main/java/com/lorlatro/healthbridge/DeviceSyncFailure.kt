/*
 * Maps a sync exception to a category string and a code string, using the status code for
 * HttpStatusException and treating any other IOException as offline.
 */
package com.lorlatro.healthbridge

import java.io.IOException

object DeviceSyncFailure {
    fun kind(error: Exception): String = when (error) {
        is HttpStatusException -> when (error.statusCode) {
            401 -> "login_required"
            403 -> "access"
            // Timeouts and rate limits count as server-side, so 429 gives "server".
            408, 429 -> "server"
            in 500..599 -> "server"
            else -> "attention"
        }
        is IOException -> "offline"
        else -> "error"
    }

    /**
     * A 404 gives "http_404"; other exceptions give their simple class name.
     */
    fun code(error: Exception): String = when (error) {
        is HttpStatusException -> "http_${error.statusCode}"
        else -> error.javaClass.simpleName
    }
}

/*
 * Turns the response object into its compact JSON text when executed.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal class ResponseJson(
    private val out: JSONObject
) {

    suspend fun execute() = out.toString()
}

/*
 * Runs one page action against the page data; checkNotNull throws IllegalStateException when no
 * data was supplied.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

internal class PhonePostTask(
    private val data: PhonePageData?,
    private val action: String,
    private val request: JSONObject
) {

    suspend fun execute(): Any? {
        return checkNotNull(data).handle(action, request)
    }
}

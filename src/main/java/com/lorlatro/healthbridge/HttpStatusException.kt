/*
 * Carries the HTTP status code, and its message includes the response body.
 */
package com.lorlatro.healthbridge

class HttpStatusException(val statusCode: Int, body: String) : RuntimeException("HTTP $statusCode: $body")

/*
 * Holds the access and refresh tokens with an expiry time in epoch seconds.
 */
package com.lorlatro.healthbridge

public data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSeconds: Long,
)

/*
 * Stands in for the device's Health Connect provider check: a Robolectric shadow of
 * HealthConnectClient's companion that answers getSdkStatus with SDK_AVAILABLE and getOrCreate
 * with the application's HealthConnectStub. Register it with
 * @Config(shadows = [ShadowHealthConnectClient::class], instrumentedPackages = ["androidx.health.connect.client"]).
 */
package com.lorlatro.healthbridge.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context): HealthConnectClient = HealthConnectStub.of(context)

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = HealthConnectStub.of(context)
}

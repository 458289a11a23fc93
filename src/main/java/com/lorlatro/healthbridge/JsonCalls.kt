/*
 * Call forms used across the screens and stores. The JSON helpers of PhoneModel.kt are written with
 * a receiver; many callers pass the object as the first argument instead, so these wrappers take
 * that form and hand over to the receiver versions. They live here and not in PhoneModel.kt,
 * because text(o, k) and JSONObject.text(k) would get the same JVM signature in one file. The card
 * overload lets a card block name its card as a parameter while this stays the activity.
 */
package com.lorlatro.healthbridge

import android.widget.LinearLayout
import org.json.JSONObject

internal fun text(o: JSONObject, k: String) = o.text(k)
internal fun list(o: JSONObject?, k: String) = DailyTotals.rows(o, k)
internal fun mapAt(o: JSONObject, k: String) = o.mapAt(k)
internal fun overlay(a: JSONObject, b: JSONObject?) = a.overlay(b)
internal fun items(o: JSONObject, k: String) = o.items(k)

internal fun MainActivity.card(title: String, block: (LinearLayout) -> Unit) = card(title) { block(this) }

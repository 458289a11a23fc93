/*
 * Collects a user's date-of-birth rows while the archived health_measurements dataset is scanned
 * once. Rows of other owners and other metrics are passed over; the kept rows still hold
 * value_text, measured_at and created_at, from which the page picks the latest birth date.
 */
package com.lorlatro.healthbridge

import org.json.JSONObject

class ProfileBirthDates(private val user: String) {
    private val kept = mutableListOf<JSONObject>()

    fun accept(row: JSONObject) {
        if (row.text("owner_id") == user && row.text("metric_code") == "date_of_birth") kept += row
    }

    /** The kept rows in scan order. */
    fun rows(): List<JSONObject> = kept.toList()
}

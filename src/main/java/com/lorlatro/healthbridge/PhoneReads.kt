/*
 * Holds two fixed sets of RPC names, write calls and allowed reads. Because they are sets,
 * checking a name is a membership test.
 */
package com.lorlatro.healthbridge

/** Allowlist read RPC. */
internal object PhoneReads {
    /**
     * Write calls are kept apart from the read allowlist below, and none of these names appears in
     * it.
     */
    val writeRpc = setOf(
        "home_family_child_action_v1",
        "home_child_task_create_v1", "home_child_task_update_v1", "home_child_task_status_v1",
        "home_child_task_checkin_v1", "home_child_promise_fulfill_v1",
        "home_profile_avatar_update_v1", "home_progress_acknowledge_v1",
        "home_weather_location_update_v1"
    )

    /**
     * Parsed from a whitespace-separated block. trim drops the outer whitespace so the split
     * yields no empty token, any run of spaces or newlines separates names, and toSet drops
     * duplicates. Adding a call means adding a token anywhere in the block, and a typo silently
     * becomes a distinct name. Matching is exact, so _v1 and _v2 suffixes count as different
     * calls.
     */
    val allowedRpc = """
        calendar_access_allowed home_remember_context_v1 home_alpha_access_v1 home_account_role_v1
        home_profile_v1 home_child_permissions_v1 home_analysis_methodology_v1
        home_calendar_cycle_days_v1 home_calendar_daily_note_v1 home_calendar_daily_notes_v1
        home_calendar_entry_types_ui_v1 home_calendar_mood_days_v1 home_calendar_plans_v1
        home_child_research_v1 home_child_reward_catalog_v1 home_child_rewards_v1
        home_child_tasks_today_v1 home_cycle_card_v2 home_cycle_symptoms_v1 home_diagnostics_ui_v2
        home_family_child_snapshot_v1 home_family_children_v1 home_habit_detail_v1
        home_habit_duplicate_check_v1 home_habit_history_v1 home_habit_icon_catalog_v1
        home_habit_icon_suggest_v1 home_habit_stats_v1 home_habit_templates_v1 home_habits_archive_v1
        home_habits_calendar_items_v1 home_habits_frontend_contract_v1 home_habits_today_v1
        home_habits_ui_v1 home_habits_week_v1 home_health_display_policy_v1
        home_health_hint_context_v1 home_health_hint_ui_v2 home_health_panel_ui_v2
        home_health_symptom_catalog_v1 home_health_symptom_edit_options_v1 home_health_symptom_ui_v2
        home_health_today_status_v1 home_lab_dynamics_v1 home_lab_recognition_counts_v1
        home_lab_recognition_queue_v1 home_medical_followups_v1 home_medical_history_v1
        home_medications_v1 home_mood_scale_v1 home_nicotine_card_v2
        home_profile_avatar_catalog_v1 home_profile_fast_v1 home_profile_hub_v1 home_progress_v1
        home_tarot_daily_card_state_v2 home_timezone_v1 home_today_v1 home_visual_accent_registry_v1
        home_weather_config_v1 home_weight_card_v2 home_wellbeing_day_v1
        home_wellbeing_index_series_v1 home_wellbeing_index_v1 home_wellbeing_week_v1
        home_genetic_context_v2 home_genetic_source_coverage_v1 home_health_timeline_v1
        home_achievements_v1 home_family_child_achievements_v1 home_family_child_health_read_v1
    """.trim().split(Regex("\\s+")).toSet()
}

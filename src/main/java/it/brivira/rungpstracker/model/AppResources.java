/*
 * Holds integer identifiers for the application's string, plural and array resources, grouped in
 * three nested static classes so callers can write names such as
 * AppResources.StringResources.meters. Callers only read a field and pass the integer wherever a
 * resource reference is expected. Each group mixes two kinds of field: some are given a literal in
 * their declaration, which makes them compile-time constants, and others are blank finals that get
 * their value in the group's static initializer. The two kinds look alike where they are used, but
 * they behave differently when callers are compiled and when the class is first read.
 */
package it.brivira.rungpstracker.model;

/**
 *
 * mantiene i riferimenti alle risorse dichiarate per l'applicazione
 */
public final class AppResources {
    /**
     *
     * riferimenti alle stringhe per l'applicazione
     *
     */
    public final static class StringResources {
        /**
         * Blank final: it has no value here and gets one in the static block below, so it is not a
         * constant expression. Code that reads it fetches the value at run time, and it cannot be
         * used as a case label in a switch.
         */
        public final static int speech_lap_progress_undef;
        public final static int common_stats_warm_up;
        /**
         * Initialized with a literal in its declaration, so it is a compile-time constant.
         * Compilers copy the value into every class that reads it, and reading it does not trigger
         * initialization of StringResources. If this number changes, callers that are already
         * compiled keep the old value until they are recompiled too.
         */
        public final static int status_bar_notification_info_overflow = 2131690252;
        public final static int no_bluetooth_error_heart_rate_monitor = 2131689989;
        public final static int gps_disabled_title = 2131689868;
        public final static int interval_laps_desc;
        public final static int common_minutes_abbreviation;
        public final static int activity_save_confirm = 2131689566;
        public final static int new_record_notification_title = 2131689983;
        public final static int interval_laps_desc_opt;
        public final static int abc_shareactionprovider_share_with = 2131689500;
        public final static int calories_to_record = 2131689661;
        public final static int steps_to_record = 2131690255;
        public final static int steps_desc = 2131690253;
        public final static int vocal_announce_current_heart_rate_zone = 2131690414;
        public final static int common_speech_cool_down;
        public final static int speech_no_distance_lap;
        public final static int abc_searchview_description_submit = 2131689498;
        public final static int abc_font_family_headline_material = 2131689490;
        public final static int vocal_announce_steps_pace = 2131690431;
        public final static int speech_heart_zone_lap;
        public final static int vocal_lap_time = 2131690453;
        public final static int abc_searchview_description_query = 2131689496;
        public final static int feet = 2131689843;
        public final static int o_clock;
        public final static int gps_disabled_message = 2131689867;
        public final static int speech_custom_distance_lap;
        public final static int connecting = 2131689766;
        public final static int error_scan_ble_devices = 2131689826;
        public final static int abc_action_bar_home_description = 2131689474;
        public final static int vocal_activity_manually_stop = 2131690401;
        public final static int abc_font_family_button_material = 2131689484;
        public final static int abc_font_family_title_material = 2131689493;
        public final static int abc_searchview_description_voice = 2131689499;
        public final static int vocal_heart_rate_too_low = 2131690445;
        public final static int speech_heart_zone_distance_lap;
        public final static int vocal_heart_rate_disconnected = 2131690441;
        public final static int speed_to_record = 2131690240;
        public final static int vocal_announce_warm_up_rhythm = 2131690433;
        public final static int confirm_save = 2131689756;
        public final static int vocal_activity_end = 2131690400;
        public final static int actual_heart_rate = 2131689578;
        public final static int vocal_announce_interval_rhythm = 2131690421;
        public final static int vocal_announce_activity_paused = 2131690403;
        public final static int vocal_announce_speed = 2131690430;
        public final static int speech_custom_lap;
        public final static int vocal_current_heart_rate_ok = 2131690438;
        public final static int abc_searchview_description_clear = 2131689495;
        public final static int vocal_completed_repetitions = 2131690437;
        public final static int vocal_announce_time = 2131690432;
        public final static int vocal_heart_rate_too_high = 2131690444;
        public final static int actual_bpm_vs_target = 2131689576;
        public final static int common_stats_cool_down;
        public final static int vocal_announce_calories = 2131690410;
        public final static int vocal_interval_pace_ok_equal = 2131690452;
        public final static int vocal_announce_record_calories = 2131690423;
        public final static int speech_cool_down_completed = 2131690217;
        public final static int abc_searchview_description_search = 2131689497;
        public final static int time_to_record = 2131690295;
        public final static int vocal_current_heart_rate_too_high = 2131690439;
        public final static int vocal_announce_warm_up_speed = 2131690434;
        public final static int confirm_no_save = 2131689754;
        public final static int speech_lap_progress;
        public final static int common_minutes_abbreviation_km;
        public final static int abc_action_bar_up_description = 2131689475;
        public final static int vocal_announce_heartbeat = 2131690416;
        public final static int vocal_announce_record_distance = 2131690424;
        public final static int vocal_announce_record_speed = 2131690425;
        public final static int vocal_activity_start = 2131690402;
        public final static int vocal_interval_pace_ko = 2131690450;
        public final static int abc_font_family_menu_material = 2131689491;
        public final static int abc_capital_off = 2131689480;
        public final static int vocal_heart_rate_ok = 2131690442;
        public final static int abc_font_family_display_4_material = 2131689489;
        public final static int vocal_current_heart_rate_too_low = 2131690440;
        public final static int common_mph;
        public final static int common_km_for_hour;
        public final static int speech_time_interval;
        public final static int abc_shareactionprovider_share_with_application = 2131689501;
        public final static int speech_custom_time_interval;
        public final static int vocal_announce_clock = 2131690411;
        public final static int abc_font_family_display_1_material = 2131689486;
        public final static int speech_heart_zone_time_interval;
        public final static int vocal_announce_record_steps = 2131690427;
        public final static int speech_new_interval;
        public final static int meters = 2131689965;
        public final static int speech_next_interval;
        public final static int vocal_announce_rhythm = 2131690429;
        public final static int common_mi_for_hour;
        public final static int distance_to_finish_interval = 2131689787;
        public final static int abc_font_family_body_2_material = 2131689483;
        public final static int abc_activitychooserview_choose_application = 2131689479;
        public final static int vocal_announce_cool_down_speed = 2131690413;
        public final static int abc_font_family_body_1_material = 2131689482;
        public final static int common_kmh;
        public final static int vocal_interval_heart_rate_too_low = 2131690449;
        public final static int common_mis;
        public final static int record_choice_distance;
        public final static int common_km_abbreviation;
        public final static int vocal_announce_cool_down_rhythm = 2131690412;
        public final static int vocal_announce_heartbeat_interval = 2131690418;
        public final static int abc_font_family_display_2_material = 2131689487;
        public final static int record_choice_time;
        public final static int vocal_announce_average_heart_rate_zone = 2131690409;
        public final static int speech_distance_interval;
        public final static int internal_error_heart_rate_monitor = 2131689916;
        public final static int lap_progress;
        public final static int abc_activity_chooser_view_see_all = 2131689478;
        public final static int record_choice_calories;
        public final static int common_app_name;
        public final static int vocal_interval_heart_rate_too_high = 2131690448;
        public final static int heart_rate_zone_target;
        public final static int abc_font_family_display_3_material = 2131689488;
        public final static int abc_toolbar_collapse_description = 2131689502;
        public final static int vocal_interval_pace_ok = 2131690451;
        public final static int vocal_heart_rate_reconnected = 2131690443;
        public final static int speech_distance_lap;
        public final static int speech_heart_zone_distance_interval;
        public final static int unavailable_heart_rate_monitor = 2131690390;
        public final static int common_mi_abbreviation;
        public final static int time_to_finish_interval = 2131690294;
        public final static int abc_capital_on = 2131689481;
        public final static int confirm_low_distance = 2131689752;
        public final static int common_minutes_abbreviation_miles;
        public final static int record_choice_speed;
        public final static int common_kms;
        public final static int abc_search_hint = 2131689494;
        public final static int vocal_announce_interval_speed = 2131690422;
        public final static int vocal_interval_heart_rate_ok = 2131690447;
        public final static int vocal_announce_record_speed_not_ended = 2131690426;
        public final static int speech_warm_up_end = 2131690239;
        public final static int vocal_announce_distance = 2131690415;
        public final static int record_choice_steps;
        public final static int speech_warm_up;
        public final static int abc_font_family_subhead_material = 2131689492;
        public final static int actual_pace_vs_target = 2131689579;
        public final static int abc_action_menu_overflow_description = 2131689476;
        public final static int abc_action_mode_done = 2131689477;
        public final static int abc_font_family_caption_material = 2131689485;
        public final static int distance_to_record = 2131689788;
        public final static int search_menu_title = 2131690193;
        public final static int speech_cool_down_end = 2131690218;
        public final static int speech_custom_distance_interval;
        public final static int vocal_announce_activity_resumed = 2131690404;
        public final static int vocal_announce_altitude = 2131690407;
        public final static int vocal_announce_record_time = 2131690428;

        static {
            // Assigns every field of this class that was declared without a value. Java requires
            // each such blank final to be assigned exactly once here, so dropping a line or
            // repeating one is a compile error, and any new blank final needs its own line in this
            // block. No assignment reads another field, so the order of the lines has no effect.
            // The block runs once, when the class is initialized, for example on the first read of
            // one of these blank finals.
            speech_lap_progress_undef = 2131690230;
            common_stats_warm_up = 2131689741;
            interval_laps_desc = 2131689922;
            common_minutes_abbreviation = 2131689731;
            interval_laps_desc_opt = 2131689923;
            common_speech_cool_down = 2131689739;
            speech_no_distance_lap = 2131690235;
            speech_heart_zone_lap = 2131690227;
            o_clock = 2131690003;
            speech_custom_distance_lap = 2131690220;
            speech_heart_zone_distance_lap = 2131690226;
            speech_custom_lap = 2131690221;
            common_stats_cool_down = 2131689740;
            speech_lap_progress = 2131690229;
            common_minutes_abbreviation_km = 2131689732;
            common_mph = 2131689735;
            common_km_for_hour = 2131689726;
            speech_time_interval = 2131690237;
            speech_custom_time_interval = 2131690222;
            speech_heart_zone_time_interval = 2131690228;
            speech_new_interval = 2131690231;
            speech_next_interval = 2131690233;
            common_mi_for_hour = 2131689730;
            common_kmh = 2131689727;
            common_mis = 2131689734;
            record_choice_distance = 2131690144;
            common_km_abbreviation = 2131689725;
            record_choice_time = 2131690147;
            speech_distance_interval = 2131690223;
            lap_progress = 2131689946;
            record_choice_calories = 2131690143;
            common_app_name = 2131689709;
            heart_rate_zone_target = 2131689895;
            speech_distance_lap = 2131690224;
            speech_heart_zone_distance_interval = 2131690225;
            common_mi_abbreviation = 2131689729;
            common_minutes_abbreviation_miles = 2131689733;
            record_choice_speed = 2131690145;
            common_kms = 2131689728;
            record_choice_steps = 2131690146;
            speech_warm_up = 2131690238;
            speech_custom_distance_interval = 2131690219;
        }
    }
    /**
     *
     * riferimenti alle stringhe plurali per l'applicazione
     *
     */
    public final static class PluralResources {
        /**
         * Like the blank finals in StringResources, this field gets its value in the static block
         * below. It is read at run time and is never inlined into callers.
         */
        public final static int commonNumberOfMinutes;
        public final static int commonNumberOfMiles;
        public final static int commonNumberOfKilometers;
        public final static int commonNumberOfSeconds;
        /**
         * This is the only field of this group set in its declaration, so it is the only
         * compile-time constant here. Callers that use it keep the compiled-in value if it later
         * changes.
         */
        public final static int hundredthsOfSeconds = 2131558405;
        public final static int commonNumberOfHours;

        static {
            // Assigns the five blank finals above, each exactly once as the language requires.
            // hundredthsOfSeconds is left out because its value is already fixed in its
            // declaration, and assigning it again here would not compile.
            commonNumberOfMinutes = 2131558403;
            commonNumberOfMiles = 2131558402;
            commonNumberOfKilometers = 2131558401;
            commonNumberOfSeconds = 2131558404;
            commonNumberOfHours = 2131558400;
        }
    }

    /**
     *
     * riferimenti agli array per l'applicazione
     *
     */
    public final static class ArrayResources {
        /**
         * All three fields of this group are blank finals. None of them is a compile-time
         * constant, so none can serve as a switch case label, and each is read at run time after
         * ArrayResources is initialized.
         */
        public final static int heart_rate_zones_options;
        public final static int trainings_interval_rhythm_options;
        public final static int trainings_interval_rhythm_values;

        static {
            // Gives the three fields above their values. Order among these lines does not matter
            // because none of them reads another field.
            heart_rate_zones_options = 2130903050;
            trainings_interval_rhythm_options = 2130903064;
            trainings_interval_rhythm_values = 2130903065;
        }
    }

}

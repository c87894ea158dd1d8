package com.dalbeto.player;

public final class R {
    private R() {}

    public static final class color {
        public static int background_dark = 2131099677;
        public static int colorAccent = 2131099698;
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int live_red = 2131099784;
        public static int overlay_black = 2131099806;
        public static int text_primary = 2131099831;
        public static int text_secondary = 2131099832;
        public static int text_tertiary = 2131099833;

        private color() {}
    }

    public static final class drawable {
        public static int banner = 2131230799;
        public static int category_badge = 2131230808;
        public static int category_border = 2131230809;
        public static int category_row_selector = 2131230810;
        public static int category_selected_bg = 2131230811;
        public static int channel_normal_bg = 2131230812;
        public static int channel_number_bg = 2131230813;
        public static int channel_row_selector = 2131230814;
        public static int channel_selected_bg = 2131230815;
        public static int favorite_icon_focus_bg = 2131230915;
        public static int ic_arrow_left = 2131230919;
        public static int ic_arrow_right = 2131230920;
        public static int ic_arrow_up_down = 2131230921;
        public static int ic_chevron_down = 2131230922;
        public static int ic_chevron_up = 2131230923;
        public static int ic_hash = 2131230924;
        public static int ic_list_bullet = 2131230925;
        public static int ic_radio = 2131230926;
        public static int ic_star_filled = 2131230927;
        public static int ic_star_outline = 2131230928;
        public static int ic_users = 2131230929;
        public static int live_badge = 2131230980;
        public static int live_dot = 2131230981;
        public static int login_background = 2131230982;
        public static int login_background_image = 2131230983;
        public static int login_button_background = 2131230984;
        public static int login_form_background = 2131230985;
        public static int login_input_background = 2131230986;
        public static int logo = 2131230987;
        public static int logo_banner = 2131230988;
        public static int logo_banner_safe = 2131230989;
        public static int logo_banner_scaled = 2131230990;
        public static int logo_camaleao = 2131230991;
        public static int overlay_gradient = 2131231006;
        public static int progress_bar_bg = 2131231008;
        public static int progress_bar_epg = 2131231009;
        public static int quick_actions_bg = 2131231010;
        public static int tutorial_button_primary_blue = 2131231014;
        public static int tutorial_button_primary_green = 2131231015;
        public static int tutorial_button_primary_purple = 2131231016;
        public static int tutorial_button_secondary = 2131231017;
        public static int tutorial_icon_bg_blue = 2131231018;
        public static int tutorial_icon_bg_green = 2131231019;
        public static int tutorial_icon_bg_purple = 2131231020;
        public static int tutorial_indicator_active_blue = 2131231021;
        public static int tutorial_indicator_active_green = 2131231022;
        public static int tutorial_indicator_active_purple = 2131231023;
        public static int tutorial_indicator_inactive = 2131231024;

        private drawable() {}
    }

    public static final class id {
        public static int categories_recycler_view = 2131427463;
        public static int category_count = 2131427464;
        public static int category_name = 2131427465;
        public static int channel_category = 2131427472;
        public static int channel_current_program = 2131427473;
        public static int channel_description = 2131427474;
        public static int channel_list_exit_button = 2131427475;
        public static int channel_list_header = 2131427476;
        public static int channel_list_item_root = 2131427477;
        public static int channel_list_overlay = 2131427478;
        public static int channel_logo = 2131427479;
        public static int channel_number = 2131427480;
        public static int channel_program = 2131427481;
        public static int channel_title = 2131427482;
        public static int channels_recycler_view = 2131427483;
        public static int epg_end_time = 2131427555;
        public static int epg_program_container = 2131427556;
        public static int epg_program_name = 2131427557;
        public static int epg_progress_bar = 2131427558;
        public static int epg_start_time = 2131427559;
        public static int error_message = 2131427561;
        public static int favorite_icon = 2131427623;
        public static int hls_retry_banner = 2131427668;
        public static int indicator_1 = 2131427684;
        public static int indicator_2 = 2131427685;
        public static int indicator_3 = 2131427686;
        public static int info_overlay = 2131427692;
        public static int live_indicator = 2131427742;
        public static int login_button = 2131427743;
        public static int movie_progress = 2131427767;
        public static int password_edit_text = 2131427792;
        public static int player_view = 2131427802;
        public static int program_container = 2131427807;
        public static int program_progress = 2131427808;
        public static int program_separator = 2131427809;
        public static int qr_code_display = 2131427812;
        public static int qr_code_label = 2131427813;
        public static int qr_code_loading = 2131427814;
        public static int qr_code_section = 2131427815;
        public static int qr_code_timer = 2131427816;
        public static int qr_code_webview = 2131427817;
        public static int quick_action_list = 2131427818;
        public static int quick_action_next = 2131427819;
        public static int quick_action_prev = 2131427820;
        public static int quick_actions_overlay = 2131427821;
        public static int stream_error_overlay = 2131427887;
        public static int stream_error_text = 2131427888;
        public static int tutorial_big_icon = 2131427930;
        public static int tutorial_close_button = 2131427931;
        public static int tutorial_icon = 2131427932;
        public static int tutorial_next_button = 2131427933;
        public static int tutorial_previous_button = 2131427934;
        public static int tutorial_step_counter = 2131427935;
        public static int tutorial_step_description = 2131427936;
        public static int tutorial_step_indicators = 2131427937;
        public static int tutorial_step_title = 2131427938;
        public static int tutorial_title = 2131427939;
        public static int username_edit_text = 2131427944;
        public static int vod_audio_button = 2131427956;
        public static int vod_controls_overlay = 2131427957;
        public static int vod_current_time = 2131427958;
        public static int vod_forward_button = 2131427959;
        public static int vod_play_pause_button = 2131427960;
        public static int vod_rewind_button = 2131427961;
        public static int vod_seek_bar = 2131427962;
        public static int vod_subtitle_button = 2131427963;
        public static int vod_total_time = 2131427964;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131623964;
        public static int activity_main = 2131623965;
        public static int dialog_tutorial = 2131623969;
        public static int dialog_tutorial_mobile = 2131623970;
        public static int item_category_list = 2131623986;
        public static int item_channel_list = 2131623987;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_adaptive_back = 2131689473;
        public static int ic_launcher_adaptive_fore = 2131689474;
        public static int ic_launcher_background = 2131689475;
        public static int ic_launcher_foreground = 2131689476;
        public static int ic_launcher_monochrome = 2131689477;
        public static int ic_launcher_round = 2131689478;
        public static int logo_banner = 2131689479;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int channel_list_title = 2131886110;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886111;
        public static int com_google_firebase_crashlytics_version_control_info = 2131886112;
        public static int error_loading_stream = 2131886133;
        public static int gcm_defaultSenderId = 2131886194;
        public static int google_api_key = 2131886195;
        public static int google_app_id = 2131886196;
        public static int google_crash_reporting_api_key = 2131886197;
        public static int google_storage_bucket = 2131886198;
        public static int list_exit = 2131886237;
        public static int no_channels = 2131886238;
        public static int project_id = 2131886242;
        public static int update_button = 2131886246;
        public static int update_later = 2131886247;
        public static int update_message = 2131886248;
        public static int update_required_message = 2131886249;
        public static int update_title = 2131886250;

        private string() {}
    }

    public static final class style {
        public static int Theme_BTVPlayer = 2131951983;

        private style() {}
    }

    public static final class xml {
        public static int file_provider_paths = 2132148224;

        private xml() {}
    }
}

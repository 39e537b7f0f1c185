package com.solnelio.android.inputmethod;

public final class R {
    public static final class anim {
        public static final int fade_in_animation = 0x7f040001;
        public static final int fade_admination = 0x7f040000;
    }

    public static final class array {
        public static final int TransparentWingsBlacklist = 0x7f080002;
        public static final int keyapd_size_entries = 0x7f080000;
        public static final int keyapd_size_entry_values = 0x7f080001;
        public static final int language_entries = 0x7f080003;
        public static final int language_entry_values = 0x7f080004;
    }

    public static final class attr {
        public static final int labelMin = 0x7f010000;
        public static final int labelMax = 0x7f010001;
        public static final int valueMin = 0x7f010002;
        public static final int valueMax = 0x7f010003;
        public static final int showValue = 0x7f010004;
        public static final int valueSubLabel = 0x7f010005;
        public static final int icon = 0x7f010006;
    }

    public static final class bool {
        public static final int force_bold_font = 0x7f090002;
        public static final int im_is_default = 0x7f090000;
        public static final int set_help_dialog_font = 0x7f090001;
        public static final int show_three_buttons_in_help = 0x7f090003;
    }

    public static final class color {
        public static final int hwcl_light_plain_text = 0x7f0b0006;
        public static final int hwcl_green_highlight_nwp_word = 0x7f0b000d;
        public static final int hwcl_light_pressed_text = 0x7f0b0008;
        public static final int moveableKbOutlineColor = 0x7f0b0010;
        public static final int hwcl_dark_default_text = 0x7f0b0004;
        public static final int japanese_spelling_text_normal = 0x7f0b0011;
        public static final int hwcl_dark_nwp_word = 0x7f0b0005;
        public static final int helpBgColor = 0x7f0b000e;
        public static final int chinese_spelling_text_swypechoice = 0x7f0b0001;
        public static final int chinese_spelling_text_normal = 0x7f0b0000;
        public static final int hwcl_green_highlight_default_text = 0x7f0b000b;
        public static final int SwypeThemeWhiteSyleSeekbarTextColor = 0x7f0b0012;
        public static final int hwcl_green_highlight_pressed_text = 0x7f0b000c;
        public static final int hwcl_green_highlight_plain_text = 0x7f0b000a;
        public static final int hwcl_dark_plain_text = 0x7f0b0003;
        public static final int hwcl_light_nwp_word = 0x7f0b0009;
        public static final int SwypeThemeBlackTextOnSeekbarControlSeekbarTextColor = 0x7f0b0013;
        public static final int chinese_spelling_text_swypechoice_inverted = 0x7f0b0002;
        public static final int hwcl_light_default_text = 0x7f0b0007;
        public static final int tipsBgColor = 0x7f0b000f;
    }

    public static final class dimen {
        public static final int chinese_button_margin_bottom = 0x7f0a0005;
        public static final int chinese_button_margin_left = 0x7f0a0002;
        public static final int chinese_button_margin_right = 0x7f0a0003;
        public static final int chinese_button_margin_top = 0x7f0a0004;
        public static final int chinese_button_min_width = 0x7f0a0006;
        public static final int chinese_candidate_font_default = 0x7f0a0001;
        public static final int chinese_spelling_font_default = 0x7f0a0000;
        public static final int chinese_spelling_segment_spacing = 0x7f0a0007;
        public static final int choicewindow_font_big = 0x7f0a000a;
        public static final int choicewindow_font_default = 0x7f0a0009;
        public static final int height_margin = 0x7f0a0011;
        public static final int help_dialog_font_size = 0x7f0a000f;
        public static final int horizontal_wcw_height = 0x7f0a000d;
        public static final int inputwindow_font_default = 0x7f0a0008;
        public static final int japanese_candidate_font_default = 0x7f0a0012;
        public static final int landscape_popup_adjustment = 0x7f0a000e;
        public static final int tutorial_video_height = 0x7f0a000c;
        public static final int tutorial_video_width = 0x7f0a000b;
        public static final int width_margin = 0x7f0a0010;
    }

    public static final class drawable {
        public static final int hwcl_greenhighlight_background = 0x7f020007;
        public static final int hwcl_dark_background = 0x7f020001;
        public static final int hwcl_dark_pressed = 0x7f020005;
        public static final int ic_connect_logo = 0x7f020013;
        public static final int voice_cancel_button_states = 0x7f020038;
        public static final int udb_btn_delete = 0x7f020026;
        public static final int hwcl_greenhighlight_pressed = 0x7f020009;
        public static final int icon = 0x7f020019;
        public static final int ic_settings_dictionary = 0x7f020014;
        public static final int udb_ic_btn_done = 0x7f020030;
        public static final int next_ic_arrow_disabled = 0x7f02001d;
        public static final int hwcl_dark_lock_icon = 0x7f020004;
        public static final int udb_btn_add = 0x7f020024;
        public static final int udb_btn_remove = 0x7f020028;
        public static final int ic_settings_languages = 0x7f020017;
        public static final int hwcl_light_divider = 0x7f02000d;
        public static final int udb_btn_selectall = 0x7f020029;
        public static final int hwcl_light_add = 0x7f02000b;
        public static final int hwcl_light_background = 0x7f02000c;
        public static final int udb_ic_btn_delete = 0x7f02002e;
        public static final int voice_working_animation = 0x7f020041;
        public static final int next_arrow = 0x7f02001b;
        public static final int voice_button_background = 0x7f020036;
        public static final int prev_arrow = 0x7f02001e;
        public static final int voice_background = 0x7f020035;
        public static final int hwcl_swype_key_icon = 0x7f020012;
        public static final int voice_working_1 = 0x7f020040;
        public static final int ic_settings_inputmethod = 0x7f020016;
        public static final int ic_settings_help = 0x7f020015;
        public static final int voice_working_0 = 0x7f02003f;
        public static final int hwcl_greenhighlight_divider = 0x7f020008;
        public static final int voice_button_background_pressed = 0x7f020037;
        public static final int warning = 0x7f020042;
        public static final int hwcl_light_pressed = 0x7f020010;
        public static final int refresh_icon = 0x7f020022;
        public static final int ic_settings_preferences = 0x7f020018;
        public static final int udb_btn_cancel = 0x7f020025;
        public static final int message_body_background = 0x7f02001a;
        public static final int voice_listening_3 = 0x7f02003c;
        public static final int voice_listening_2 = 0x7f02003b;
        public static final int next_ic_arrow = 0x7f02001c;
        public static final int udb_ic_btn_cancel = 0x7f02002c;
        public static final int udb_ic_btn_selectall = 0x7f020034;
        public static final int hwcl_light_tapped = 0x7f020011;
        public static final int progress_bar = 0x7f020021;
        public static final int voice_listening_0 = 0x7f020039;
        public static final int udb_ic_btn_add = 0x7f02002a;
        public static final int hwcl_dark_lock = 0x7f020003;
        public static final int udb_ic_btn_remove = 0x7f020032;
        public static final int udb_btn_done = 0x7f020027;
        public static final int hwcl_dark_add = 0x7f020000;
        public static final int voice_listening_1 = 0x7f02003a;
        public static final int prev_ic_arrow = 0x7f02001f;
        public static final int voice_listening_animation = 0x7f02003d;
        public static final int hwcl_light_lock_icon = 0x7f02000f;
        public static final int udb_ic_btn_delete_disabled = 0x7f02002f;
        public static final int prev_ic_arrow_disabled = 0x7f020020;
        public static final int voice_not_ready = 0x7f02003e;
        public static final int udb_ic_btn_remove_disabled = 0x7f020033;
        public static final int udb_ic_btn_done_disabled = 0x7f020031;
        public static final int hwcl_dark_tapped = 0x7f020006;
        public static final int udb_ic_btn_cancel_disabled = 0x7f02002d;
        public static final int hwcl_greenhighlight_tapped = 0x7f02000a;
        public static final int hwcl_dark_divider = 0x7f020002;
        public static final int swypelogo = 0x7f020023;
        public static final int udb_ic_btn_add_disabled = 0x7f02002b;
        public static final int hwcl_light_lock = 0x7f02000e;
        public static final int lang_choice_menu_icon = 0x7f020043;
    }

    public static final class id {
        public static final int horizontal_choice_view = 0x7f0d0002;
        public static final int relativeLayout1 = 0x7f0d0014;
        public static final int leftLabel = 0x7f0d0019;
        public static final int voice_animation = 0x7f0d0022;
        public static final int copyright_text = 0x7f0d0021;
        public static final int image = 0x7f0d0009;
        public static final int video_view = 0x7f0d001b;
        public static final int version_title = 0x7f0d001c;
        public static final int message_body = 0x7f0d0012;
        public static final int progressbar = 0x7f0d000b;
        public static final int valueLabel = 0x7f0d0017;
        public static final int keyboard = 0x7f0d0003;
        public static final int choice = 0x7f0d0001;
        public static final int preference_progress_label = 0x7f0d0015;
        public static final int rightLabel = 0x7f0d001a;
        public static final int change_ime = 0x7f0d0006;
        public static final int seekbar = 0x7f0d0018;
        public static final int timestamp = 0x7f0d000e;
        public static final int video = 0x7f0d0005;
        public static final int subject = 0x7f0d000d;
        public static final int text = 0x7f0d000a;
        public static final int copyright_title = 0x7f0d0020;
        public static final int message_subject = 0x7f0d0010;
        public static final int version_number = 0x7f0d001d;
        public static final int preference_progress_bar = 0x7f0d0016;
        public static final int swib_title = 0x7f0d001e;
        public static final int layout = 0x7f0d0008;
        public static final int ml_header = 0x7f0d000c;
        public static final int nav_bar_buttons = 0x7f0d0000;
        public static final int message_container = 0x7f0d000f;
        public static final int swib_number = 0x7f0d001f;
        public static final int message_time = 0x7f0d0011;
        public static final int buttons = 0x7f0d0004;
        public static final int help = 0x7f0d0007;
        public static final int voice_button = 0x7f0d0024;
        public static final int voice_message = 0x7f0d0023;
        public static final int preference_super_container = 0x7f0d0013;
        public static final int parentPanel = 0x7f0d0025;
        public static final int help_webview = 0x7f0d0026;
        public static final int tutorial = 0x7f0d0027;
        public static final int tutorial_webview = 0x7f0d0028;
        public static final int message_search = 0x7f0d0029;
    }

    public static final class integer {
        public static final int landscape_popup_adjustment_no_fullscreen = 0x7f0c0001;
        public static final int portrait_popup_adjustment = 0x7f0c0000;
        public static final int max_tut_length = 0x7f0c0002;
        public static final int help_dialog_text_length_threshold_shrink = 0x7f0c0003;
        public static final int help_dialog_text_length_threshold_remove = 0x7f0c0004;
    }

    public static final class layout {
        public static final int progressbarpreference = 0x7f03000d;
        public static final int horizontalchoiceview = 0x7f030002;
        public static final int seekbarlayout = 0x7f03000e;
        public static final int message_list_item = 0x7f03000a;
        public static final int message_view = 0x7f03000b;
        public static final int voice_keyboard = 0x7f030015;
        public static final int languagemanager = 0x7f030007;
        public static final int intro = 0x7f030004;
        public static final int tutorialvideo = 0x7f03000f;
        public static final int choiceview = 0x7f030000;
        public static final int lang_error_notification = 0x7f030005;
        public static final int main = 0x7f030008;
        public static final int preference_icon = 0x7f03000c;
        public static final int connect_preference_icon = 0x7f030001;
        public static final int udb_list_item = 0x7f030012;
        public static final int versiondialog = 0x7f030014;
        public static final int language_item = 0x7f030006;
        public static final int message_list_header = 0x7f030009;
        public static final int udb_edit = 0x7f030011;
        public static final int udbmanager = 0x7f030013;
        public static final int inputview = 0x7f030003;
        public static final int udb_delete = 0x7f030010;
        public static final int helpdialog = 0x7f030016;
        public static final int tutorialdialog = 0x7f030017;
        public static final int udb_edit_top_buttons = 0x7f030018;
    }

    public static final class raw {
        public static final int beep = 0x7f060000;
        public static final int learn_more = 0x7f060001;
        public static final int privacy_policy = 0x7f060002;
        public static final int terms_use = 0x7f060003;
    }

    public static final class string {
        public static final int pref_active_languages_title = 0x7f0700af;
        public static final int youtube_header = 0x7f070074;
        public static final int msgbox_ok = 0x7f070075;
        public static final int pref_auto_spacing_desc = 0x7f070038;
        public static final int pref_no_available_languages_desc = 0x7f070022;
        public static final int pref_swyper_id = 0x7f070026;
        public static final int lang_select_dialog_cancel = 0x7f070068;
        public static final int connect_license_type_developer = 0x7f07002f;
        public static final int pref_display_trace = 0x7f070040;
        public static final int pref_auto_insert_label_right = 0x7f07004f;
        public static final int dictionary_settings_desc = 0x7f0700a2;
        public static final int pref_word_choice_window_label_max = 0x7f070047;
        public static final int dlg_delete_one_udb_word = 0x7f07009a;
        public static final int settings_title = 0x7f0700ab;
        public static final int tutorial_edit_hint = 0x7f070067;
        public static final int pref_auto_insert_desc = 0x7f07004d;
        public static final int settings_connect_install_desc = 0x7f0700b7;
        public static final int app_name = 0x7f070031;
        public static final int refresh = 0x7f070002;
        public static final int settings_connect_upgrade_started = 0x7f0700b3;
        public static final int dlg_confirm_erase_udb = 0x7f07009e;
        public static final int pref_udb_manager_title = 0x7f070096;
        public static final int pref_language_selection_error = 0x7f070088;
        public static final int pref_word_prediction = 0x7f070039;
        public static final int pref_help_swype_help_title = 0x7f070052;
        public static final int play_video = 0x7f070070;
        public static final int languages_settings_title = 0x7f0700a7;
        public static final int help_dont_show_again = 0x7f070063;
        public static final int pref_connect_title_desc = 0x7f070091;
        public static final int pref_auto_insert_label_left = 0x7f07004e;
        public static final int pref_trace_label_shorter = 0x7f070042;
        public static final int help_dlg_title_tip = 0x7f07005e;
        public static final int pref_trace_label_longer = 0x7f070043;
        public static final int notification_default_download_title = 0x7f07000e;
        public static final int pref_select_input_method = 0x7f070058;
        public static final int pref_keypad_size = 0x7f070077;
        public static final int pref_word_choice_window = 0x7f070044;
        public static final int help_settings_title = 0x7f0700a3;
        public static final int pref_word_completion = 0x7f07008f;
        public static final int voice_no_match = 0x7f070086;
        public static final int user_query_yes_button = 0x7f07005f;
        public static final int pref_response_time_desc = 0x7f070049;
        public static final int pref_word_completion_summary = 0x7f070090;
        public static final int settings_connect_install_started = 0x7f0700b5;
        public static final int connect_licence_expired_license = 0x7f070027;
        public static final int pref_preference_title = 0x7f070033;
        public static final int help_more_help = 0x7f070062;
        public static final int settings_connect_install = 0x7f0700b4;
        public static final int pref_erase_udb_desc = 0x7f07009d;
        public static final int pref_tutorial_title = 0x7f070056;
        public static final int dictionary_settings_title = 0x7f0700a1;
        public static final int pref_select_input_method_desc = 0x7f070059;
        public static final int pref_remove_languages_dialog_title = 0x7f070016;
        public static final int pref_word_suggestion_summary = 0x7f07008a;
        public static final int tutorial_title = 0x7f070066;
        public static final int pref_auto_correction_summary = 0x7f07008c;
        public static final int settings_connect_install_insertsd_desc = 0x7f0700b8;
        public static final int pref_auto_caps_desc = 0x7f07005b;
        public static final int intro_app_name = 0x7f070032;
        public static final int pref_tutorial_title_desc = 0x7f070057;
        public static final int pref_haptic_feedback = 0x7f07003d;
        public static final int permdesc_privatePermission = 0x7f07006f;
        public static final int pref_connect_messages = 0x7f070004;
        public static final int pref_enable_tip = 0x7f07003b;
        public static final int user_query_no_button = 0x7f070060;
        public static final int pref_remove_languages_dialog_desc = 0x7f070017;
        public static final int voice_error = 0x7f070087;
        public static final int preferences_settings_desc = 0x7f0700aa;
        public static final int pref_auto_caps = 0x7f07005a;
        public static final int pref_manage_languages_remove = 0x7f070015;
        public static final int error_msg_video_not_found = 0x7f07006d;
        public static final int settings_connect_cancel_install_title = 0x7f0700bd;
        public static final int settings_connect_third_party_message_title = 0x7f0700ba;
        public static final int pref_quiet = 0x7f07003e;
        public static final int pref_terms_use = 0x7f070025;
        public static final int languages_settings_desc = 0x7f0700a8;
        public static final int pref_manage_languages_remove_desc = 0x7f070013;
        public static final int pref_response_time = 0x7f070048;
        public static final int tutorial_video_path_prefix2 = 0x7f07006a;
        public static final int settings_connect_manage_languages_download_title = 0x7f0700c3;
        public static final int pref_word_choice_window_desc = 0x7f070045;
        public static final int connect_licence_terminated = 0x7f07002a;
        public static final int ime_name = 0x7f070030;
        public static final int help_text_swype_is_default = 0x7f07006e;
        public static final int pref_current_active_language_summary = 0x7f0700b0;
        public static final int settings_connect_nowifi_message_title = 0x7f0700c1;
        public static final int pref_word_suggestion = 0x7f070089;
        public static final int pref_describe_how_to_select_input_method = 0x7f07005c;
        public static final int tutorial_video_path_prefix1 = 0x7f070069;
        public static final int pref_show_navigation_bar = 0x7f0700ac;
        public static final int pref_operation_title = 0x7f070034;
        public static final int pref_enhance_swype_desc = 0x7f070020;
        public static final int voice_not_installed = 0x7f070080;
        public static final int video_url = 0x7f07006c;
        public static final int settings_connect_language_remove_inprogress = 0x7f0700c5;
        public static final int settings_connect_install_insufficientspace_desc = 0x7f0700b9;
        public static final int pref_udb_manager_desc = 0x7f070097;
        public static final int pref_connect_enable_data_connection_desc = 0x7f07000d;
        public static final int pref_learn_more = 0x7f070021;
        public static final int dlg_delete_udb_words_title = 0x7f070099;
        public static final int pref_manage_languages_install = 0x7f070014;
        public static final int pref_license_status = 0x7f070023;
        public static final int pref_show_toast_tips_desc = 0x7f0700a0;
        public static final int help_more_tips = 0x7f070061;
        public static final int pref_preference_advanced = 0x7f070076;
        public static final int pref_language_choice_list_title = 0x7f0700ae;
        public static final int dlg_delete_some_udb_words = 0x7f07009b;
        public static final int settings_connect_language_download_queued = 0x7f0700bf;
        public static final int pref_enhance_swype = 0x7f07001f;
        public static final int settings_connect_third_party_message_content = 0x7f0700bb;
        public static final int settings_connect_internet_required_install = 0x7f0700bc;
        public static final int pref_auto_correction = 0x7f07008b;
        public static final int settings_connect_upgrade_desc = 0x7f0700b6;
        public static final int notification_messages_download_status = 0x7f070010;
        public static final int pref_manage_languages_title = 0x7f070092;
        public static final int pref_download_languages_title = 0x7f070094;
        public static final int pref_udb_word_exists = 0x7f070098;
        public static final int pref_keypad_size_large = 0x7f07007a;
        public static final int connect_license_type_alpha = 0x7f07002b;
        public static final int pref_keypad_size_small = 0x7f070079;
        public static final int voice_working = 0x7f07007f;
        public static final int connect_licence_unlicensed = 0x7f070029;
        public static final int voice_network_error = 0x7f070081;
        public static final int voice_server_error = 0x7f070084;
        public static final int connect_licence_licenced = 0x7f070028;
        public static final int pref_enable_tip_desc = 0x7f07003c;
        public static final int pref_auto_spacing = 0x7f070037;
        public static final int pref_about_title = 0x7f070054;
        public static final int tutorial_video_path_prefix3 = 0x7f07006b;
        public static final int connect_license_type_commercial = 0x7f07002d;
        public static final int pref_show_suggested_word = 0x7f07008d;
        public static final int settings_connect_nowifi_message_content = 0x7f0700c2;
        public static final int pref_auto_insert_value_sublabel = 0x7f070050;
        public static final int defaultConnectServerUrl = 0x7f070000;
        public static final int pref_change_skin_desc = 0x7f07007c;
        public static final int pref_keypad_size_desc = 0x7f070078;
        public static final int pref_connect_enable_data_connection = 0x7f07000c;
        public static final int pref_word_prediction_desc = 0x7f07003a;
        public static final int pref_auto_insert = 0x7f07004c;
        public static final int pref_version_title = 0x7f070055;
        public static final int settings_connect_language_download_installing = 0x7f0700c0;
        public static final int notification_upgrade_insufficient_space = 0x7f07001a;
        public static final int connect_license_type_beta = 0x7f07002c;
        public static final int version = 0x7f070003;
        public static final int change_ime = 0x7f070071;
        public static final int pref_manage_languages_desc = 0x7f070093;
        public static final int pref_choose_language_dialog_title = 0x7f070035;
        public static final int run_tutorial = 0x7f070072;
        public static final int pref_manage_languages_cat_desc = 0x7f070011;
        public static final int pref_connect_tos = 0x7f070005;
        public static final int label_default = 0x7f07005d;
        public static final int pref_response_time_label_max = 0x7f07004b;
        public static final int inputmethod_settings_desc = 0x7f0700a6;
        public static final int pref_connect_title = 0x7f070007;
        public static final int pref_manage_languages_remove_title = 0x7f070012;
        public static final int pref_erase_udb_title = 0x7f07009c;
        public static final int pref_display_trace_desc = 0x7f070041;
        public static final int pref_show_tapped_word = 0x7f070064;
        public static final int pref_connect_version_desc = 0x7f070006;
        public static final int settings_connect_manage_languages_download_desc = 0x7f0700c4;
        public static final int notification_verifying_download_status = 0x7f07000f;
        public static final int pref_connect_privacy = 0x7f07001e;
        public static final int pref_connect_privacy_title = 0x7f07001c;
        public static final int voice_too_much_speech = 0x7f070082;
        public static final int pref_remove_languages_title = 0x7f070095;
        public static final int pref_choose_language_desc = 0x7f070036;
        public static final int pref_remove_languages_dialog_default_reset_desc = 0x7f070018;
        public static final int settings_connect_cancel_install_message = 0x7f0700be;
        public static final int pref_change_skin = 0x7f07007b;
        public static final int pref_connect_version_title = 0x7f07001d;
        public static final int voice_audio_error = 0x7f070083;
        public static final int pref_messages_title = 0x7f070008;
        public static final int voice_listening = 0x7f07007e;
        public static final int notification_lang_dl_fail = 0x7f070019;
        public static final int learn_more = 0x7f0700b1;
        public static final int notification_default_title = 0x7f070001;
        public static final int pref_show_toast_tips = 0x7f07009f;
        public static final int pref_messages_refresh = 0x7f07000b;
        public static final int pref_messages_dlg_title = 0x7f070009;
        public static final int pref_messages_dlg_delete = 0x7f07000a;
        public static final int pref_response_time_label_min = 0x7f07004a;
        public static final int pref_word_choice_window_label_min = 0x7f070046;
        public static final int preferences_settings_title = 0x7f0700a9;
        public static final int pref_show_suggested_word_summary = 0x7f07008e;
        public static final int pref_license_type = 0x7f070024;
        public static final int pref_help_swype_help_title_desc = 0x7f070053;
        public static final int settings_connect_upgrade = 0x7f0700b2;
        public static final int voice_speech_timeout = 0x7f070085;
        public static final int notification_insufficient_space = 0x7f07001b;
        public static final int connect_license_type_demo = 0x7f07002e;
        public static final int pref_quiet_desc = 0x7f07003f;
        public static final int pref_help_title = 0x7f070051;
        public static final int pref_show_tapped_word_desc = 0x7f070065;
        public static final int youtube_pattern = 0x7f070073;
        public static final int voice_not_ready = 0x7f07007d;
        public static final int help_settings_desc = 0x7f0700a4;
        public static final int inputmethod_settings_title = 0x7f0700a5;
        public static final int pref_show_navigation_bar_desc = 0x7f0700ad;
        public static final int ime_settings_menu_label = 0x7f0700c6;
        public static final int help_dlg_please_wait = 0x7f0700c7;
        public static final int help_dlg_loading = 0x7f0700c8;
        public static final int help_dlg_launch_options = 0x7f0700c9;
    }

    public static final class style {
        public static final int SwypeThemeWhiteSyle = 0x7f0e0001;
        public static final int Theme = 0x7f0e0000;
        public static final int SwypeThemeBlackTextOnSeekbarControl = 0x7f0e0002;
        public static final int Theme_Transparent = 0x7f0e0003;
    }

    public static final class xml {
        public static final int method = 0x7f050005;
        public static final int connectlicensepreferences = 0x7f050000;
        public static final int messagespreference = 0x7f050004;
        public static final int connectpreferences = 0x7f050001;
        public static final int selectlanguagepreference = 0x7f050007;
        public static final int wordsuggestionpreference = 0x7f050009;
        public static final int managelanguagespreferences = 0x7f050003;
        public static final int preferences = 0x7f050006;
        public static final int wordsuggestionpreference_mgd = 0x7f05000a;
        public static final int connectprivacypreferences = 0x7f050002;
        public static final int settings = 0x7f050008;
    }

    public static final class styleable {
        public static final int IconPreferenceScreen_icon = 0x00000000;
        public static final int SeekBarPreference_labelMax = 0x00000001;
        public static final int SeekBarPreference_labelMin = 0x00000000;
        public static final int SeekBarPreference_showValue = 0x00000004;
        public static final int SeekBarPreference_valueMax = 0x00000003;
        public static final int SeekBarPreference_valueMin = 0x00000002;
        public static final int SeekBarPreference_valueSubLabel = 0x00000005;
        public static final int[] IconPreferenceScreen;
        public static final int[] SeekBarPreference;
        
        static {
            IconPreferenceScreen = new int[] {0x7f010006};
            SeekBarPreference = new int[] {0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
                    0x7f010005};
        }
        
    }

}

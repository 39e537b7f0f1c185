package com.solnelio.android.inputmethod;

public final class R {
	public static final class drawable {
		public static final int icon=0x7f020012;
		public static final int swypelogo=0x7f02001a;
		public static final int hwcl_dark_add=0x7f020000;
		public static final int hwcl_dark_background=0x7f020001;
		public static final int hwcl_dark_divider=0x7f020002;
		public static final int hwcl_dark_lock=0x7f020003;
		public static final int hwcl_dark_lock_icon=0x7f020004;
		public static final int hwcl_dark_pressed=0x7f020005;
		public static final int hwcl_dark_tapped=0x7f020006;
		public static final int hwcl_greenhighlight_background=0x7f020007;
		public static final int hwcl_greenhighlight_divider=0x7f020008;
		public static final int hwcl_greenhighlight_pressed=0x7f020009;
		public static final int hwcl_greenhighlight_tapped=0x7f02000a;
		public static final int hwcl_light_add=0x7f02000b;
		public static final int hwcl_light_background=0x7f02000c;
		public static final int hwcl_light_divider=0x7f02000d;
		public static final int hwcl_light_lock=0x7f02000e;
		public static final int hwcl_light_lock_icon=0x7f02000f;
		public static final int hwcl_light_pressed=0x7f020010;
		public static final int hwcl_light_tapped=0x7f020011;
		public static final int lang_choice_menu_icon=0x7f020013;
		public static final int next_arrow=0x7f020014;
		public static final int next_ic_arrow=0x7f020015;
		public static final int next_ic_arrow_disabled=0x7f020016;
		public static final int prev_arrow=0x7f020017;
		public static final int prev_ic_arrow=0x7f020018;
		public static final int prev_ic_arrow_disabled=0x7f020019;
		public static final int udb_btn_add=0x7f02001b;
		public static final int udb_btn_cancel=0x7f02001c;
		public static final int udb_btn_delete=0x7f02001d;
		public static final int udb_btn_done=0x7f02001e;
		public static final int udb_btn_remove=0x7f02001f;
		public static final int udb_btn_selectall=0x7f020020;
		public static final int udb_ic_btn_add=0x7f020021;
		public static final int udb_ic_btn_add_disabled=0x7f020022;
		public static final int udb_ic_btn_cancel=0x7f020023;
		public static final int udb_ic_btn_cancel_disabled=0x7f020024;
		public static final int udb_ic_btn_delete=0x7f020025;
		public static final int udb_ic_btn_delete_disabled=0x7f020026;
		public static final int udb_ic_btn_done=0x7f020027;
		public static final int udb_ic_btn_done_disabled=0x7f020028;
		public static final int udb_ic_btn_remove=0x7f020029;
		public static final int udb_ic_btn_remove_disabled=0x7f02002a;
		public static final int udb_ic_btn_selectall=0x7f02002b;
		public static final int voice_background=0x7f02002c;
		public static final int voice_button_background=0x7f02002d;
		public static final int voice_button_background_pressed=0x7f02002e;
		public static final int voice_cancel_button_states=0x7f02002f;
		public static final int voice_listening_0=0x7f020030;
		public static final int voice_listening_1=0x7f020031;
		public static final int voice_listening_2=0x7f020032;
		public static final int voice_listening_3=0x7f020033;
		public static final int voice_listening_animation=0x7f020034;
		public static final int voice_not_ready=0x7f020035;
		public static final int voice_working_0=0x7f020036;
		public static final int voice_working_1=0x7f020037;
		public static final int voice_working_animation=0x7f020038;
	}
	public static final class layout {
		public static final int tutorialvideo=0x7f030007;
		public static final int intro=0x7f030004;
		public static final int choiceview=0x7f030000;
		public static final int helpdialog=0x7f030001;
		public static final int horizontalchoiceview=0x7f030002;
		public static final int inputview=0x7f030003;
		public static final int seekbarlayout=0x7f030005;
		public static final int tutorialdialog=0x7f030006;
		public static final int udb_delete=0x7f030008;
		public static final int udb_edit=0x7f030009;
		public static final int udb_edit_top_buttons=0x7f03000a;
		public static final int udb_list_item=0x7f03000b;
		public static final int udbmanager=0x7f03000c;
		public static final int versiondialog=0x7f03000d;
		public static final int voice_keyboard=0x7f03000e;
	}
	public static final class id {
		public static final int copyright_text=0x7f0e0012;
		public static final int copyright_title=0x7f0e0011;
		public static final int tutorial_webview=0x7f0e000d;
		public static final int video_view=0x7f0e000e;
		public static final int version_number=0x7f0e0010;
		public static final int version_title=0x7f0e000f;
		public static final int choice=0x7f0e0000;
		public static final int parentPanel=0x7f0e0001;
		public static final int help_webview=0x7f0e0002;
		public static final int horizontal_choice_view=0x7f0e0003;
		public static final int keyboard=0x7f0e0004;
		public static final int buttons=0x7f0e0005;
		public static final int video=0x7f0e0006;
		public static final int change_ime=0x7f0e0007;
		public static final int tutorial=0x7f0e0008;
		public static final int valueLabel=0x7f0e0009;
		public static final int seekbar=0x7f0e000a;
		public static final int leftLabel=0x7f0e000b;
		public static final int rightLabel=0x7f0e000c;
		public static final int voice_animation=0x7f0e0013;
		public static final int voice_message=0x7f0e0014;
		public static final int voice_button=0x7f0e0015;
	}
	public static final class string {
		public static final int dlg_delete_one_udb_word=0x7f0c0069;
		public static final int dlg_delete_some_udb_words=0x7f0c006a;
		public static final int dlg_delete_udb_words_title=0x7f0c0068;
		public static final int dlg_confirm_erase_udb=0x7f0c006d;
		public static final int pref_erase_udb_desc=0x7f0c006c;
		public static final int pref_erase_udb_title=0x7f0c006b;
		public static final int pref_show_toast_tips=0x7f0c006e;
		public static final int pref_show_toast_tips_desc=0x7f0c006f;
		public static final int app_name=0x7f0c0001;
		public static final int intro_app_name=0x7f0c0002;
		public static final int ime_name=0x7f0c0000;
		public static final int ime_settings_menu_label=0x7f0c0003;
		public static final int pref_preference_title=0x7f0c0004;
		public static final int pref_operation_title=0x7f0c0005;
		public static final int pref_choose_language_dialog_title=0x7f0c0006;
		public static final int pref_choose_language_desc=0x7f0c0007;
		public static final int pref_auto_spacing=0x7f0c0008;
		public static final int pref_auto_spacing_desc=0x7f0c0009;
		public static final int pref_about_title=0x7f0c0025;
		public static final int pref_word_prediction=0x7f0c000a;
		public static final int pref_word_prediction_desc=0x7f0c000b;
		public static final int pref_enable_tip=0x7f0c000c;
		public static final int pref_enable_tip_desc=0x7f0c000d;
		public static final int pref_haptic_feedback=0x7f0c000e;
		public static final int pref_quiet=0x7f0c000f;
		public static final int pref_quiet_desc=0x7f0c0010;
		public static final int pref_display_trace=0x7f0c0011;
		public static final int pref_display_trace_desc=0x7f0c0012;
		public static final int pref_trace_label_shorter=0x7f0c0013;
		public static final int pref_trace_label_longer=0x7f0c0014;
		public static final int pref_word_choice_window=0x7f0c0015;
		public static final int pref_word_choice_window_desc=0x7f0c0016;
		public static final int pref_word_choice_window_label_min=0x7f0c0017;
		public static final int pref_word_choice_window_label_max=0x7f0c0018;
		public static final int pref_response_time=0x7f0c0019;
		public static final int pref_response_time_desc=0x7f0c001a;
		public static final int pref_response_time_label_min=0x7f0c001b;
		public static final int pref_response_time_label_max=0x7f0c001c;
		public static final int pref_auto_insert=0x7f0c001d;
		public static final int pref_auto_insert_desc=0x7f0c001e;
		public static final int pref_auto_insert_label_left=0x7f0c001f;
		public static final int pref_auto_insert_label_right=0x7f0c0020;
		public static final int pref_auto_insert_value_sublabel=0x7f0c0021;
		public static final int pref_help_title=0x7f0c0022;
		public static final int pref_help_swype_help_title=0x7f0c0023;
		public static final int pref_help_swype_help_title_desc=0x7f0c0024;
		public static final int pref_version_title=0x7f0c0026;
		public static final int pref_tutorial_title=0x7f0c0027;
		public static final int pref_tutorial_title_desc=0x7f0c0028;
		public static final int pref_select_input_method=0x7f0c0029;
		public static final int pref_select_input_method_desc=0x7f0c002a;
		public static final int pref_auto_caps=0x7f0c002b;
		public static final int pref_auto_caps_desc=0x7f0c002c;
		public static final int pref_describe_how_to_select_input_method=0x7f0c002d;
		public static final int label_default=0x7f0c002e;
		public static final int help_dlg_please_wait=0x7f0c002f;
		public static final int help_dlg_loading=0x7f0c0030;
		public static final int help_dlg_title_tip=0x7f0c0031;
		public static final int help_dlg_launch_options=0x7f0c0032;
		public static final int user_query_yes_button=0x7f0c0033;
		public static final int user_query_no_button=0x7f0c0034;
		public static final int help_more_tips=0x7f0c0035;
		public static final int help_more_help=0x7f0c0036;
		public static final int help_dont_show_again=0x7f0c0037;
		public static final int pref_show_tapped_word=0x7f0c0038;
		public static final int pref_show_tapped_word_desc=0x7f0c0039;
		public static final int tutorial_title=0x7f0c003a;
		public static final int tutorial_edit_hint=0x7f0c003b;
		public static final int lang_select_dialog_cancel=0x7f0c003c;
		public static final int tutorial_video_path_prefix1=0x7f0c003d;
		public static final int tutorial_video_path_prefix2=0x7f0c003e;
		public static final int tutorial_video_path_prefix3=0x7f0c003f;
		public static final int video_url=0x7f0c0040;
		public static final int error_msg_video_not_found=0x7f0c0041;
		public static final int help_text_swype_is_default=0x7f0c0042;
		public static final int permdesc_privatePermission=0x7f0c0043;
		public static final int play_video=0x7f0c0044;
		public static final int change_ime=0x7f0c0045;
		public static final int run_tutorial=0x7f0c0046;
		public static final int youtube_pattern=0x7f0c0047;
		public static final int youtube_header=0x7f0c0048;
		public static final int msgbox_ok=0x7f0c0049;
		public static final int pref_preference_advanced=0x7f0c004a;
		public static final int pref_keypad_size=0x7f0c004b;
		public static final int pref_keypad_size_desc=0x7f0c004c;
		public static final int pref_keypad_size_small=0x7f0c004d;
		public static final int pref_keypad_size_large=0x7f0c004e;
		public static final int pref_change_skin=0x7f0c004f;
		public static final int pref_change_skin_desc=0x7f0c0050;
		public static final int voice_not_ready=0x7f0c0051;
		public static final int voice_listening=0x7f0c0052;
		public static final int voice_working=0x7f0c0053;
		public static final int voice_not_installed=0x7f0c0054;
		public static final int voice_network_error=0x7f0c0055;
		public static final int voice_too_much_speech=0x7f0c0056;
		public static final int voice_audio_error=0x7f0c0057;
		public static final int voice_server_error=0x7f0c0058;
		public static final int voice_speech_timeout=0x7f0c0059;
		public static final int voice_no_match=0x7f0c005a;
		public static final int voice_error=0x7f0c005b;
		public static final int pref_language_selection_error=0x7f0c005c;
		public static final int pref_word_suggestion=0x7f0c005d;
		public static final int pref_word_suggestion_summary=0x7f0c005e;
		public static final int pref_auto_correction=0x7f0c005f;
		public static final int pref_auto_correction_summary=0x7f0c0060;
		public static final int pref_show_suggested_word=0x7f0c0061;
		public static final int pref_show_suggested_word_summary=0x7f0c0062;
		public static final int pref_word_completion=0x7f0c0063;
		public static final int pref_word_completion_summary=0x7f0c0064;
		public static final int pref_udb_manager_title=0x7f0c0065;
		public static final int pref_udb_manager_desc=0x7f0c0066;
		public static final int pref_udb_word_exists=0x7f0c0067;
	}
	public static final class raw {
		public static final int beep=0x7f060000;
	}
	public static final class array {
		public static final int TransparentWingsBlacklist=0x7f070004;
		public static final int keyapd_size_entries=0x7f070002;
		public static final int keyapd_size_entry_values=0x7f070003;
		public static final int language_entries=0x7f070000;
		public static final int language_entry_values=0x7f070001;
	}
	public static final class anim {
		public static final int fade_in_animation=0x7f040001;
		public static final int fade_admination=0x7f040000;
	}
	public static final class style {
		public static final int Theme=0x7f0d0000;
		public static final int Theme_Transparent=0x7f0d0001;
		public static final int SwypeThemeWhiteSyle=0x7f0d0002;
		public static final int SwypeThemeBlackTextOnSeekbarControl=0x7f0d0003;
	}
	public static final class color {
		public static final int tipsBgColor = 0x7f0a000c;
		public static final int moveableKbOutlineColor = 0x7f0a000d;
		public static final int chinese_spelling_text_normal = 0x7f0a0000;
		public static final int japanese_spelling_text_normal = 0x7f0a000e;
		public static final int chinese_spelling_text_swypechoice = 0x7f0a0001;
		public static final int chinese_spelling_text_swypechoice_inverted = 0x7f0a0002;
		public static final int hwcl_dark_plain_text = 0x7f0a0003;
		public static final int hwcl_dark_default_text = 0x7f0a0004;
		public static final int hwcl_light_plain_text = 0x7f0a0005;
		public static final int hwcl_light_default_text = 0x7f0a0006;
		public static final int hwcl_light_pressed_text = 0x7f0a0007;
		public static final int hwcl_green_highlight_plain_text = 0x7f0a0008;
		public static final int hwcl_green_highlight_default_text = 0x7f0a0009;
		public static final int hwcl_green_highlight_pressed_text = 0x7f0a000a;
		public static final int helpBgColor = 0x7f0a000b;
		public static final int SwypeThemeWhiteSyleSeekbarTextColor = 0x7f0a000f;
		public static final int SwypeThemeBlackTextOnSeekbarControlSeekbarTextColor = 0x7f0a0010;
	}
	public static final class dimen {		
		public static final int chinese_candidate_font_default=0x7f090001;
		public static final int chinese_spelling_font_default=0x7f090000;
		public static final int inputwindow_font_default=0x7f090008;
		public static final int chinese_button_margin_left=0x7f090002;
		public static final int chinese_button_margin_right=0x7f090003;
		public static final int chinese_button_margin_top=0x7f090004;
		public static final int chinese_button_margin_bottom=0x7f090005;
		public static final int chinese_button_min_width=0x7f090006;
		public static final int chinese_spelling_segment_spacing=0x7f090007;
		public static final int choicewindow_font_default=0x7f090009;
		public static final int choicewindow_font_big=0x7f09000a;
		public static final int tutorial_video_width=0x7f09000b;
		public static final int tutorial_video_height=0x7f09000c;
		public static final int landscape_popup_adjustment=0x7f09000e;
		public static final int help_dialog_font_size=0x7f09000f;
		public static final int height_margin=0x7f090011;
		public static final int width_margin=0x7f090010;
		public static final int japanese_candidate_font_default=0x7f090012;
		public static final int horizontal_wcw_height=0x7f09000d;
	}
	public static final class integer {
		public static final int portrait_popup_adjustment=0x7f0b0000;
		public static final int landscape_popup_adjustment_no_fullscreen=0x7f0b0001;
		public static final int max_tut_length=0x7f0b0002;
		public static final int help_dialog_text_length_threshold_shrink=0x7f0b0003;
		public static final int help_dialog_text_length_threshold_remove=0x7f0b0004;
	}
	public static final class bool {
		public static final int im_is_default=0x7f080000;
		public static final int set_help_dialog_font=0x7f080001;
		public static final int force_bold_font=0x7f080002;
		public static final int show_three_buttons_in_help=0x7f080003;
	}
	public static final class attr {
		public static final int labelMin=0x7f010000;
		public static final int labelMax=0x7f010001;
		public static final int valueMin=0x7f010002;
		public static final int valueMax=0x7f010003;
		public static final int showValue=0x7f010004;
		public static final int valueSubLabel=0x7f010005;
	}
	public static final class styleable {
		public static final int[] SeekBarPreference = {0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
				0x7f010004, 0x7f010005};
		public static final int SeekBarPreference_labelMin=0;
		public static final int SeekBarPreference_labelMax=1;
		public static final int SeekBarPreference_valueMin=2;
		public static final int SeekBarPreference_valueMax=3;
		public static final int SeekBarPreference_showValue=4;
		public static final int SeekBarPreference_valueSubLabel=5;
	}
	public static final class xml {
		public static final int method=0x7f050000;
		public static final int preferences=0x7f050001;
		public static final int selectlanguagepreference=0x7f050002;
		public static final int wordsuggestionpreference=0x7f050003;
	}
}

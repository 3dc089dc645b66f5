package fi.selbenix.maggio;

public final class R {

    public static final class string {
        public static final int accessibility_date_picker_month = 0x7F060016;
        public static final int accessibility_date_picker_week = 0x7F060017;
        public static final int accessibility_date_picker_year = 0x7F060018;
        public static final int accessibility_datetime_picker_date = 0x7F060019;
        public static final int accessibility_datetime_picker_time = 0x7F06001A;
        public static final int accessibility_time_picker_ampm = 0x7F06001B;
        public static final int accessibility_time_picker_hour = 0x7F06001C;
        public static final int accessibility_time_picker_milli = 0x7F06001D;
        public static final int accessibility_time_picker_minute = 0x7F06001E;
        public static final int accessibility_time_picker_second = 0x7F06001F;
        public static final int actionbar_share = 0x7F060020;
        public static final int actionbar_textselection_title = 0x7F060021;
        public static final int actionbar_web_search = 0x7F060022;
        public static final int autofill_keyboard_accessory_content_description = 0x7F060023;
        public static final int autofill_popup_content_description = 0x7F060024;
        public static final int color_picker_button_black = 0x7F060025;
        public static final int color_picker_button_blue = 0x7F060026;
        public static final int color_picker_button_cancel = 0x7F060027;
        public static final int color_picker_button_cyan = 0x7F060028;
        public static final int color_picker_button_green = 0x7F060029;
        public static final int color_picker_button_magenta = 0x7F06002A;
        public static final int color_picker_button_more = 0x7F06002B;
        public static final int color_picker_button_red = 0x7F06002C;
        public static final int color_picker_button_set = 0x7F06002D;
        public static final int color_picker_button_white = 0x7F06002E;
        public static final int color_picker_button_yellow = 0x7F06002F;
        public static final int color_picker_dialog_title = 0x7F060030;
        public static final int color_picker_hue = 0x7F060031;
        public static final int color_picker_saturation = 0x7F060032;
        public static final int color_picker_value = 0x7F060033;
        public static final int copy_to_clipboard_failure_message = 0x7F060034;
        public static final int crosswalk_install_title = 0x7F0600F3;
        public static final int date_picker_dialog_clear = 0x7F060035;
        public static final int date_picker_dialog_other_button_label = 0x7F060036;
        public static final int date_picker_dialog_set = 0x7F060037;
        public static final int date_picker_dialog_title = 0x7F060038;
        public static final int date_time_picker_dialog_title = 0x7F060039;
        public static final int decompression_progress_message = 0x7F0600F4;
        public static final int download_already_exists_toast = 0x7F0600F6;
        public static final int download_failed_message = 0x7F0600F7;
        public static final int download_failed_toast = 0x7F0600F8;
        public static final int download_finished_toast = 0x7F0600F9;
        public static final int download_no_permission_toast = 0x7F0600FA;
        public static final int download_progress_message = 0x7F0600FB;
        public static final int download_start_toast = 0x7F0600FC;
        public static final int fragment_pages_grid_toc = 0x7F0600FE;
        public static final int google_play_store = 0x7F060103;
        public static final int http_auth_log_in = 0x7F060106;
        public static final int http_auth_password = 0x7F060107;
        public static final int http_auth_title = 0x7F060108;
        public static final int http_auth_user_name = 0x7F060109;
        public static final int js_alert_title = 0x7F06010A;
        public static final int js_confirm_title = 0x7F06010B;
        public static final int js_prompt_title = 0x7F06010C;
        public static final int low_memory_error = 0x7F06003A;
        public static final int media_player_error_button = 0x7F06003B;
        public static final int media_player_error_text_invalid_progressive_playback = 0x7F06003C;
        public static final int media_player_error_text_unknown = 0x7F06003D;
        public static final int media_player_error_title = 0x7F06003E;
        public static final int media_player_loading_video = 0x7F06003F;
        public static final int month_picker_dialog_title = 0x7F060040;
        public static final int opening_file_error = 0x7F060041;
        public static final int password_generation_popup_content_description = 0x7F060042;
        public static final int profiler_error_toast = 0x7F060043;
        public static final int profiler_no_storage_toast = 0x7F060044;
        public static final int profiler_started_toast = 0x7F060045;
        public static final int profiler_stopped_toast = 0x7F060046;
        public static final int select_store_message = 0x7F060115;
        public static final int ssl_alert_title = 0x7F060116;
        public static final int ssl_error_deny_request = 0x7F060117;
        public static final int startup_architecture_mismatch_message = 0x7F060118;
        public static final int startup_architecture_mismatch_title = 0x7F060119;
        public static final int startup_newer_version_message = 0x7F06011A;
        public static final int startup_newer_version_title = 0x7F06011B;
        public static final int startup_not_found_message = 0x7F06011C;
        public static final int startup_not_found_title = 0x7F06011D;
        public static final int startup_older_version_message = 0x7F06011E;
        public static final int startup_older_version_title = 0x7F06011F;
        public static final int startup_signature_check_error_message = 0x7F060120;
        public static final int startup_signature_check_error_title = 0x7F060121;
        public static final int time_picker_dialog_am = 0x7F060047;
        public static final int time_picker_dialog_hour_minute_separator = 0x7F060048;
        public static final int time_picker_dialog_minute_second_separator = 0x7F060049;
        public static final int time_picker_dialog_pm = 0x7F06004A;
        public static final int time_picker_dialog_second_subsecond_separator = 0x7F06004B;
        public static final int time_picker_dialog_title = 0x7F06004C;
        public static final int unsupported_store_message = 0x7F060122;
        public static final int updating_chrome = 0x7F06004D;
        public static final int week_picker_dialog_title = 0x7F06004E;
        public static final int xwalk_cancel = 0x7F060123;
        public static final int xwalk_close = 0x7F060124;
        public static final int xwalk_continue = 0x7F060125;
        public static final int xwalk_get_crosswalk = 0x7F060126;
        public static final int xwalk_retry = 0x7F060127;
    }

    public static final class id {
        public static final int arrow_image = 0x7F0E00E1;
        public static final int autofill_keyboard_accessory_item_label = 0x7F0E005A;
        public static final int autofill_keyboard_accessory_item_sublabel = 0x7F0E005B;
        public static final int color_button_swatch = 0x7F0E00E4;
        public static final int color_picker_advanced = 0x7F0E0060;
        public static final int color_picker_simple = 0x7F0E0061;
        public static final int date_picker = 0x7F0E0066;
        public static final int date_time_suggestion = 0x7F0E0068;
        public static final int date_time_suggestion_label = 0x7F0E006A;
        public static final int date_time_suggestion_value = 0x7F0E0069;
        public static final int download_service_notification = 0x7F0E0004;
        public static final int dropdown_icon = 0x7F0E006E;
        public static final int dropdown_label = 0x7F0E006C;
        public static final int dropdown_label_wrapper = 0x7F0E006B;
        public static final int dropdown_popup_window = 0x7F0E0005;
        public static final int dropdown_sublabel = 0x7F0E006D;
        public static final int gradient = 0x7F0E005E;
        public static final int gradient_border = 0x7F0E005D;
        public static final int hour = 0x7F0E00C8;
        public static final int minute = 0x7F0E00C9;
        public static final int second = 0x7F0E00CB;
        public static final int second_colon = 0x7F0E00CA;
        public static final int second_dot = 0x7F0E00CC;
        public static final int milli = 0x7F0E00CD;
        public static final int ampm = 0x7F0E00CE;
        public static final int icon_view = 0x7F0E00DF;
        public static final int maggioReaderIssueReadingActivityLayout;
        public static final int maggioReaderSpreadsPager;
        public static final int main_text = 0x7F0E00E2;
        public static final int more_colors_button = 0x7F0E0063;
        public static final int more_colors_button_border = 0x7F0E0062;
        public static final int pickers = 0x7F0E00DB;
        public static final int position_in_year = 0x7F0E00DC;
        public static final int seek_bar = 0x7F0E005F;
        public static final int select_action_menu_copy = 0x7F0E00E6;
        public static final int select_action_menu_cut = 0x7F0E00E5;
        public static final int select_action_menu_paste = 0x7F0E00E7;
        public static final int select_action_menu_select_all = 0x7F0E00E9;
        public static final int select_action_menu_share = 0x7F0E00E8;
        public static final int select_action_menu_text_processing_menus = 0x7F0E00EA;
        public static final int select_action_menu_web_search = 0x7F0E00EB;
        public static final int sub_text = 0x7F0E00E3;
        public static final int text = 0x7F0E005C;
        public static final int text_wrapper = 0x7F0E00E0;
        public static final int time_picker = 0x7F0E0067;
        public static final int title = 0x7F0E0032;
        public static final int top_view = 0x7F0E00DE;
        public static final int year = 0x7F0E00DD;
        public static final int selected_color_view = 0x7F0E0065;
        public static final int selected_color_view_border = 0x7F0E0064;

        // Assigned here rather than inline, so these values are not compile-time constants.
        static {
            maggioReaderIssueReadingActivityLayout = 0x7F0E0059;
            maggioReaderSpreadsPager = 0x7F0E006F;
        }
    }

    public static final class styleable {
        public static final int[] ButtonCompat = {2130772127, 2130772128};
        public static final int ButtonCompat_buttonColor = 0;
        public static final int ButtonCompat_buttonRaised = 1;
    }

    public static final class attr {
        public static final int buttonColor = 2130772127;
        public static final int buttonRaised = 2130772128;
        public static final int select_dialog_multichoice = 2130771971;
        public static final int select_dialog_singlechoice = 2130771972;
    }

    public static final class drawable {
        public static final int autofill_chip_inset = 0x7F020053;
        public static final int bubble = 0x7F020054;
        public static final int bubble_arrow_up = 0x7F020055;
        public static final int button_borderless_compat = 0x7F020056;
        public static final int button_compat = 0x7F020057;
        public static final int button_compat_shape = 0x7F020058;
        public static final int color_button_background = 0x7F020059;
        public static final int color_picker_advanced_select_handle = 0x7F02005A;
        public static final int color_picker_border = 0x7F02005B;
        public static final int dropdown_label_color = 0x7F02005C;
        public static final int dropdown_popup_background = 0x7F02005D;
        public static final int dropdown_popup_background_down = 0x7F02005E;
        public static final int dropdown_popup_background_up = 0x7F02005F;
        public static final int ic_menu_share_holo_light = 0x7F020065;
        public static final int ic_search = 0x7F020066;
        public static final int ic_warning = 0x7F020068;
        public static final int ondemand_overlay = 0x7F020071;
        public static final int verify_checkmark = 0x7F020072;
    }

    public static final class dimen {
        public static final int color_button_height = 0x7F08004D;
        public static final int color_picker_gradient_margin = 0x7F08004E;
        public static final int config_min_scaling_span = 0x7F08004F;
        public static final int config_min_scaling_touch_major = 0x7F080050;
        public static final int dropdown_item_divider_height = 0x7F080053;
        public static final int dropdown_item_height = 0x7F080054;
        public static final int keyboard_accessory_chip_height = 0x7F08005B;
        public static final int keyboard_accessory_half_padding = 0x7F08005C;
        public static final int keyboard_accessory_height = 0x7F08005D;
        public static final int keyboard_accessory_padding = 0x7F08005E;
        public static final int keyboard_accessory_text_size = 0x7F08005F;
        public static final int link_preview_overlay_radius = 0x7F080060;
        public static final int maggio_reader_navigation_bar_thickness = 0x7F080076;
    }

    public static final class color {
        public static final int color_picker_background_color = 0x7F0D0016;
        public static final int color_picker_border_color = 0x7F0D0017;
        public static final int dropdown_dark_divider_color = 0x7F0D001C;
        public static final int dropdown_divider_color = 0x7F0D001D;
        public static final int m_window_reader_bg_color = 0x7F0D004A;
    }

    public static final class array {
        public static final int xwalk_resources_list = 0x7F0C0004;
    }

    public static final class layout {
        public static final int activity_issue_reading;
        public static final int autofill_keyboard_accessory_icon = 0x7F03001B;
        public static final int autofill_keyboard_accessory_item = 0x7F03001C;
        public static final int color_picker_advanced_component = 0x7F03001D;
        public static final int color_picker_dialog_content = 0x7F03001E;
        public static final int color_picker_dialog_title = 0x7F03001F;
        public static final int date_time_picker_dialog = 0x7F030020;
        public static final int date_time_suggestion = 0x7F030021;
        public static final int dropdown_item = 0x7F030022;
        public static final int fragment_pages;
        public static final int multi_field_time_picker_dialog = 0x7F03003A;
        public static final int two_field_date_picker = 0x7F030047;
        public static final int validation_message_bubble = 0x7F030048;

        // Assigned here rather than inline, so these values are not compile-time constants.
        static {
            activity_issue_reading = 0x7F03001A;
            fragment_pages = 0x7F030023;
        }
    }

    public static final class style {
        public static final int ButtonCompat = 0x7F09002E;
        public static final int ButtonCompatBase = 0x7F09002F;
        public static final int ButtonCompatBorderless = 0x7F090030;
        public static final int ButtonCompatBorderlessOverlay = 0x7F090031;
        public static final int ButtonCompatOverlay = 0x7F090032;
        public static final int DropdownPopupWindow = 0x7F090033;
        public static final int SelectActionMenuShare = 0x7F090042;
        public static final int SelectActionMenuWebSearch = 0x7F090043;
        public static final int SelectPopupDialog = 0x7F090044;
        public static final int Theme_Maggio_Reader = 0x7F09011B;
    }

    public static final class raw {
        public static final int empty = 0x7F050000;
        public static final int icudtl = 0x7F050001;
        public static final int launch_screen_api = 0x7F050002;
        public static final int wifidirect_api = 0x7F050003;
        public static final int xwalk = 0x7F050004;
        public static final int xwalk_100_percent = 0x7F050005;
    }

    public static final class menu {
        public static final int select_action_menu = 0x7F0F0000;
    }
}

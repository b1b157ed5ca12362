package com.evdabex.config;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_ios_button_bottom_left = 2131165308;
        public static int bg_ios_button_bottom_right = 2131165309;
        public static int bg_ios_button_single = 2131165310;
        public static int bg_ios_dialog_dark = 2131165311;
        public static int bg_ios_dialog_light = 2131165312;
        public static int ic_pdf_bookmark = 2131165503;
        public static int ic_pdf_bookmark_filled = 2131165502;
        public static int ic_pdf_more = 2131165506;
        public static int ic_pdf_next = 2131165505;
        public static int ic_pdf_previous = 2131165504;

        private drawable() {}
    }

    public static final class font {
        public static int watermark_font = 2131230720;

        private font() {}
    }

    public static final class id {
        public static int ios_button_cancel = 2131296509;
        public static int ios_button_confirm = 2131296510;
        public static int ios_button_single = 2131296511;
        public static int ios_dialog_message = 2131296512;
        public static int ios_dialog_title = 2131296513;
        public static int ios_divider_horizontal = 2131296514;
        public static int ios_divider_vertical = 2131296515;
        public static int ios_two_buttons_container = 2131296516;
        public static int main_content_container = 2131296534;
        public static int nav_bar_scrim = 2131296598;
        public static int preview_view = 2131296665;
        public static int progress_bar = 2131296666;
        public static int root_layout = 2131296680;
        public static int splash_container = 2131296723;
        public static int splash_content = 2131296724;
        public static int splash_icon_view = 2131296725;
        public static int splash_loader_bar = 2131296726;
        public static int splash_loader_circle = 2131296727;
        public static int splash_spacing_view = 2131296728;
        public static int splash_view = 2131296729;
        public static int status_bar_scrim = 2131296747;
        public static int swipe_refresh = 2131296753;
        public static int toolbar = 2131296791;
        public static int toolbar_title = 2131296792;
        public static int watermark_view = 2131296824;
        public static int webview = 2131296825;

        private id() {}
    }

    public static final class layout {
        public static int activity_webview = 2131492892;
        public static int dialog_ios_alert = 2131492912;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {}
    }

    public static final class string {
        public static int ads_privacy_options = 2131755035;
        public static int app_name = 2131755037;
        public static int download_completed = 2131755080;
        public static int download_failed = 2131755081;
        public static int download_started = 2131755082;
        public static int error_page_load = 2131755085;
        public static int error_server = 2131755086;
        public static int ios_dialog_cancel = 2131755095;
        public static int ios_dialog_exit = 2131755096;
        public static int ios_dialog_exit_message = 2131755097;
        public static int ios_dialog_exit_title = 2131755098;
        public static int ios_dialog_no_internet_message = 2131755099;
        public static int ios_dialog_no_internet_title = 2131755100;
        public static int ios_dialog_retry = 2131755101;
        public static int page_load_timeout = 2131755237;
        public static int pdf_bookmark_add = 2131755244;
        public static int pdf_bookmark_added = 2131755245;
        public static int pdf_bookmark_remove = 2131755246;
        public static int pdf_bookmark_removed = 2131755247;
        public static int pdf_cancel = 2131755249;
        public static int pdf_close = 2131755243;
        public static int pdf_go = 2131755254;
        public static int pdf_go_to_page = 2131755255;
        public static int pdf_invalid_page = 2131755257;
        public static int pdf_load_failed = 2131755248;
        public static int pdf_loading = 2131755273;
        public static int pdf_loading_document = 2131755258;
        public static int pdf_more = 2131755259;
        public static int pdf_next_page = 2131755260;
        public static int pdf_night_mode = 2131755250;
        public static int pdf_page_description = 2131755263;
        public static int pdf_page_indicator = 2131755265;
        public static int pdf_previous_page = 2131755266;
        public static int pdf_print = 2131755251;
        public static int pdf_save = 2131755253;
        public static int pdf_save_failed = 2131755252;
        public static int pdf_saved = 2131755270;
        public static int pdf_share = 2131755256;
        public static int print_in_progress = 2131755274;
        public static int print_launch_failed = 2131755275;

        private string() {}
    }

    public static final class style {
        public static int Theme_HTMLTemplate = 2131821229;
        public static int Theme_HTMLTemplate_Dark = 2131821230;
        public static int Theme_HTMLTemplate_Light = 2131821231;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951624;

        private xml() {}
    }
}

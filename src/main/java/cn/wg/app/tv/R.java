package cn.wg.app.tv;

public final class R {
    private R() {}
    public static final class color {
        public static final int accent = 0x7f050019;
        public static final int accent_bright = 0x7f05001a;
        public static final int badge_bg = 0x7f050023;
        public static final int bg_card = 0x7f050024;
        public static final int bg_dark = 0x7f050025;
        public static final int bg_panel = 0x7f050026;
        public static final int divider = 0x7f05005e;
        public static final int focus_border = 0x7f050061;
        public static final int progress_bg = 0x7f0500c5;
        public static final int progress_buffered = 0x7f0500c6;
        public static final int progress_played = 0x7f0500c7;
        public static final int text_primary = 0x7f0500d7;
        public static final int text_secondary = 0x7f0500d8;
        private color() {}
    }

    public static final class dimen {
        public static final int card_poster_h = 0x7f060050;
        public static final int card_poster_w = 0x7f060051;
        public static final int detail_poster_h = 0x7f06008d;
        public static final int detail_poster_w = 0x7f06008e;
        public static final int ep_size = 0x7f060091;
        public static final int ep_size_large = 0x7f060092;
        public static final int nav_height = 0x7f060174;
        public static final int spacing_lg = 0x7f060184;
        public static final int spacing_md = 0x7f060185;
        public static final int spacing_sm = 0x7f060186;
        public static final int spacing_xl = 0x7f060187;
        public static final int text_body = 0x7f060189;
        public static final int text_h1 = 0x7f06018a;
        public static final int text_h2 = 0x7f06018b;
        public static final int text_h3 = 0x7f06018c;
        public static final int text_small = 0x7f06018d;
        private dimen() {}
    }

    public static final class drawable {
        public static final int bg_badge = 0x7f07005e;
        public static final int bg_ep_btn = 0x7f07005f;
        public static final int bg_progress = 0x7f070060;
        public static final int bg_tab = 0x7f070061;
        public static final int bg_vod_card = 0x7f070062;
        public static final int ic_banner = 0x7f070071;
        public static final int ic_launcher = 0x7f070074;
        private drawable() {}
    }

    public static final class id {
        public static final int ban_panel = 0x7f080050;
        public static final int big_play = 0x7f080055;
        public static final int bottom_controls = 0x7f080058;
        public static final int breadcrumb = 0x7f08005a;
        public static final int btn_alipay = 0x7f08005b;
        public static final int btn_back = 0x7f08005c;
        public static final int btn_clear = 0x7f08005d;
        public static final int btn_go = 0x7f08005e;
        public static final int btn_history = 0x7f08005f;
        public static final int btn_live = 0x7f080060;
        public static final int btn_next = 0x7f080061;
        public static final int btn_next_ep = 0x7f080062;
        public static final int btn_play = 0x7f080063;
        public static final int btn_prev = 0x7f080064;
        public static final int btn_prev_ep = 0x7f080065;
        public static final int btn_remote = 0x7f080066;
        public static final int btn_search = 0x7f080067;
        public static final int btn_toggle = 0x7f080068;
        public static final int btn_update = 0x7f080069;
        public static final int btn_wxpay = 0x7f08006a;
        public static final int center_loading = 0x7f080070;
        public static final int channel_list = 0x7f080074;
        public static final int channel_name = 0x7f080075;
        public static final int channel_title = 0x7f080076;
        public static final int empty_view = 0x7f0800af;
        public static final int ep_grid = 0x7f0800b4;
        public static final int error_view = 0x7f0800b5;
        public static final int grid = 0x7f0800c9;
        public static final int group_title = 0x7f0800cb;
        public static final int keyword = 0x7f0800e1;
        public static final int loading_view = 0x7f0800ed;
        public static final int meta = 0x7f080103;
        public static final int meta_grid = 0x7f080104;
        public static final int name = 0x7f080126;
        public static final int nav_bar = 0x7f080127;
        public static final int pack_container = 0x7f080134;
        public static final int page_info = 0x7f080136;
        public static final int pay_body = 0x7f08013f;
        public static final int player_frame = 0x7f080143;
        public static final int poster = 0x7f080146;
        public static final int progress = 0x7f080147;
        public static final int qr_image = 0x7f08014a;
        public static final int related_grid = 0x7f08014e;
        public static final int related_title = 0x7f08014f;
        public static final int remarks = 0x7f080150;
        public static final int sections_container = 0x7f08016c;
        public static final int side_divider = 0x7f080174;
        public static final int side_panel = 0x7f080175;
        public static final int stats = 0x7f08018e;
        public static final int sub_filter = 0x7f080191;
        public static final int subtitle = 0x7f080194;
        public static final int surface = 0x7f080195;
        public static final int synopsis = 0x7f080196;
        public static final int tab_container = 0x7f080198;
        public static final int tags_bar = 0x7f0801a1;
        public static final int time_view = 0x7f0801b7;
        public static final int title = 0x7f0801b8;
        public static final int title_bar = 0x7f0801ba;
        public static final int top_bar = 0x7f0801bf;
        public static final int tv_ban_device = 0x7f0801c9;
        public static final int tv_device = 0x7f0801ca;
        public static final int tv_expire = 0x7f0801cb;
        public static final int tv_order_no = 0x7f0801cc;
        public static final int tv_qr_tip = 0x7f0801cd;
        private id() {}
    }

    public static final class layout {
        public static final int activity_detail = 0x7f0b001c;
        public static final int activity_history = 0x7f0b001d;
        public static final int activity_list = 0x7f0b001e;
        public static final int activity_live = 0x7f0b001f;
        public static final int activity_main = 0x7f0b0020;
        public static final int activity_pay = 0x7f0b0021;
        public static final int activity_play = 0x7f0b0022;
        public static final int activity_search = 0x7f0b0023;
        public static final int item_episode = 0x7f0b0034;
        public static final int item_live_channel = 0x7f0b0035;
        public static final int item_live_group = 0x7f0b0036;
        public static final int item_vod_card = 0x7f0b0037;
        private layout() {}
    }

    public static final class mipmap {
        public static final int app_logo = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0e001b;
        public static final int btn_continue_play = 0x7f0e001f;
        public static final int btn_play = 0x7f0e0020;
        public static final int btn_remote = 0x7f0e0021;
        public static final int btn_update = 0x7f0e0022;
        public static final int ep_name_fmt = 0x7f0e0028;
        public static final int episodes_title = 0x7f0e0029;
        public static final int history_clear = 0x7f0e002f;
        public static final int history_delete = 0x7f0e0030;
        public static final int history_empty = 0x7f0e0031;
        public static final int history_title = 0x7f0e0032;
        public static final int home_header_hint = 0x7f0e0033;
        public static final int load_error = 0x7f0e0036;
        public static final int loading = 0x7f0e0037;
        public static final int next_ep = 0x7f0e006a;
        public static final int prev_ep = 0x7f0e0070;
        public static final int related_title = 0x7f0e0071;
        public static final int remote_hint = 0x7f0e0072;
        public static final int remote_title = 0x7f0e0073;
        public static final int resume_continue = 0x7f0e0074;
        public static final int resume_restart = 0x7f0e0075;
        public static final int resume_title = 0x7f0e0076;
        public static final int search_empty = 0x7f0e0077;
        public static final int search_hint = 0x7f0e0078;
        public static final int search_result_fmt = 0x7f0e007a;
        public static final int synopsis_title = 0x7f0e007c;
        public static final int tab_anime = 0x7f0e007d;
        public static final int tab_history = 0x7f0e007e;
        public static final int tab_live = 0x7f0e007f;
        public static final int tab_movies = 0x7f0e0080;
        public static final int tab_recommend = 0x7f0e0081;
        public static final int tab_search = 0x7f0e0082;
        public static final int tab_series = 0x7f0e0083;
        public static final int tab_variety = 0x7f0e0084;
        public static final int trending_title = 0x7f0e0085;
        public static final int view_more = 0x7f0e0086;
        private string() {}
    }

    public static final class style {
        public static final int Theme_WGTV = 0x7f0f01d0;
        public static final int Theme_WGTV_Fullscreen = 0x7f0f01d1;
        private style() {}
    }

    public static final class xml {
        public static final int file_paths = 0x7f110000;
        public static final int network_security_config = 0x7f110001;
        private xml() {}
    }

}

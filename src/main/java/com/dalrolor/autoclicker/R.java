package com.dalrolor.autoclicker;

public final class R {

    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int bg_btn_ghost = 0x7f010001;

        public static int bg_btn_primary = 0x7f010002;

        public static int bg_btn_red = 0x7f010003;

        public static int bg_card = 0x7f010004;

        public static int bg_chip_off = 0x7f010005;

        public static int bg_chip_on = 0x7f010006;

        public static int bg_dialog = 0x7f010007;

        public static int bg_dot_off = 0x7f010008;

        public static int bg_dot_on = 0x7f010009;

        public static int bg_input = 0x7f01000a;

        public static int ic_header = 0x7f01000b;

        public static int ic_launcher_bg = 0x7f01000c;

        public static int ic_stat_click = 0x7f01000d;
    }

    public static final class id {
        private id() { }

        public static int btn_acc = 0x7f020000;

        public static int btn_keep = 0x7f020001;

        public static int btn_ov = 0x7f020002;

        public static int btn_record = 0x7f020003;

        public static int btn_stop_run = 0x7f020004;

        public static int dot_acc = 0x7f020005;

        public static int dot_keep = 0x7f020006;

        public static int dot_ov = 0x7f020007;

        public static int empty = 0x7f020008;

        public static int logo = 0x7f020009;

        public static int tasks = 0x7f02000a;

        public static int txt_acc = 0x7f02000b;

        public static int txt_footer = 0x7f02000c;

        public static int txt_keep = 0x7f02000d;

        public static int txt_ov = 0x7f02000e;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f040000;

        public static int ic_launcher_fg = 0x7f040001;

        public static int ic_launcher_round = 0x7f040002;
    }

    public static final class string {
        private string() { }

        public static int acc_off = 0x7f050000;

        public static int acc_on = 0x7f050001;

        public static int app_name = 0x7f050002;

        public static int auto_restore_ok = 0x7f050003;

        public static int btn_acc_off = 0x7f050004;

        public static int btn_acc_on = 0x7f050005;

        public static int btn_keep_off = 0x7f050006;

        public static int btn_keep_on = 0x7f050007;

        public static int btn_ov_off = 0x7f050008;

        public static int btn_ov_on = 0x7f050009;

        public static int btn_record = 0x7f05000a;

        public static int btn_stop_run = 0x7f05000b;

        public static int footer_credit = 0x7f05000c;

        public static int guide_body = 0x7f05000d;

        public static int guide_title = 0x7f05000e;

        public static int header_sub = 0x7f05000f;

        public static int keep_title = 0x7f050010;

        public static int notif_channel = 0x7f050011;

        public static int notif_text = 0x7f050012;

        public static int notif_title = 0x7f050013;

        public static int ov_off = 0x7f050014;

        public static int ov_on = 0x7f050015;

        public static int rounds_hint = 0x7f050016;

        public static int rounds_title = 0x7f050017;

        public static int service_desc = 0x7f050018;

        public static int service_label = 0x7f050019;

        public static int status_title = 0x7f05001a;

        public static int svc_off_go = 0x7f05001b;

        public static int svc_off_later = 0x7f05001c;

        public static int svc_off_msg = 0x7f05001d;

        public static int svc_off_title = 0x7f05001e;

        public static int tasks_empty = 0x7f05001f;

        public static int tasks_title = 0x7f050020;

        public static int toast_no_point = 0x7f050021;

        public static int toast_no_service = 0x7f050022;

        public static int toast_no_task = 0x7f050023;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 0x7f060000;

        public static int DialogTheme = 0x7f060001;
    }

    public static final class xml {
        private xml() { }

        public static int accessibility_service_config = 0x7f070000;
    }
}

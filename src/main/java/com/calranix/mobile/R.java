package com.calranix.mobile;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int shell_root = 2131361955;
        public static int web_host = 2131362018;
        public static int splash = 2131361962;
        public static int splash_progress = 2131361963;
        public static int splash_text = 2131361964;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689507;
        public static int sign_out_title = 2131689670;
        public static int sign_out_message = 2131689669;
        public static int action_cancel = 2131689499;
        public static int sign_out_confirm = 2131689668;
        public static int exit_title = 2131689537;
        public static int exit_message = 2131689534;
        public static int exit_stay = 2131689536;
        public static int exit_settings = 2131689535;
        public static int external_title = 2131689541;
        public static int external_message = 2131689540;
        public static int action_later = 2131689501;
        public static int external_confirm = 2131689538;
        public static int external_failed = 2131689539;
        public static int lock_title = 2131689563;
        public static int lock_body = 2131689554;
        public static int lock_prompt_title = 2131689561;
        public static int lock_prompt_subtitle = 2131689560;
        public static int lock_phone_settings = 2131689559;
        public static int lock_unlock = 2131689565;
        public static int lock_failed = 2131689555;
        public static int lock_unavailable = 2131689564;
        public static int lock_sign_out = 2131689562;
        public static int lock_offer_title = 2131689558;
        public static int lock_offer_message = 2131689557;
        public static int action_close = 2131689500;
        public static int lock_offer_confirm = 2131689556;
        public static int security_title = 2131689652;
        public static int security_body = 2131689651;
        public static int notifications_offer_title = 2131689638;
        public static int notifications_offer_message = 2131689637;
        public static int notifications_offer_confirm = 2131689636;
        public static int notifications_revoked = 2131689639;
        public static int download_title = 2131689528;
        public static int download_message = 2131689526;
        public static int download_blocked = 2131689523;
        public static int action_retry = 2131689503;
        public static int download_confirm = 2131689524;
        public static int download_started = 2131689527;
        public static int download_failed = 2131689525;
        public static int download_unsupported = 2131689529;
        public static int picker_title = 2131689642;
        public static int mic_denied_title = 2131689633;
        public static int mic_denied_message = 2131689632;
        public static int action_open_settings = 2131689502;
        public static int splash_loading = 2131689672;
        public static int splash_slow = 2131689673;
        public static int error_title = 2131689532;
        public static int error_body = 2131689531;
        public static int offline_title = 2131689641;
        public static int offline_body = 2131689640;
        public static int settings_title = 2131689664;
        public static int settings_lock = 2131689654;
        public static int settings_lock_on = 2131689658;
        public static int settings_lock_off = 2131689657;
        public static int settings_lock_enable = 2131689656;
        public static int settings_lock_disable = 2131689655;
        public static int settings_notifications = 2131689659;
        public static int settings_notifications_on = 2131689662;
        public static int settings_notifications_off = 2131689661;
        public static int settings_notifications_enable = 2131689660;
        public static int settings_notifications_unavailable = 2131689663;
        public static int settings_version = 2131689665;
        public static int channel_name = 2131689516;
        public static int channel_description = 2131689515;
        public static int push_contact = 2131689644;
        public static int push_assigned = 2131689643;
        public static int push_inbox = 2131689646;
        public static int push_world = 2131689647;
        public static int push_generic = 2131689645;
        public static int shortcut_settings_short = 2131689667;
        public static int shortcut_settings_long = 2131689666;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 2131886083;
        public static int network_security_config = 2131886082;
        public static int data_extraction_rules = 2131886080;
        public static int file_paths = 2131886081;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099702;
        public static int mq_bg = 2131099716;
        public static int mq_text = 2131099718;
        public static int mq_text2 = 2131099719;
        public static int mq_accent = 2131099715;
        public static int mq_brand = 2131099717;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_window = 2131230833;
        public static int ic_launcher_foreground = 2131230816;
        public static int ic_launcher_monochrome = 2131230817;
        public static int ic_brand_mark = 2131230809;
        public static int ic_shortcut_settings = 2131230818;
        public static int ic_stat_calranix = 2131230819;
    }

    public static final class font {
        private font() {}
        public static int readex_pro = 2131296256;
        public static int readex_pro_arabic = 2131296257;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class style {
        private style() {}
        public static int Theme_Calranix = 2131755278;
    }
}

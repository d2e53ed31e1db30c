package com.ralterel.sdk;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int DEBUG = 2131034112;

        private bool() {
        }
    }

    public static final class color {
        public static int ralterel = 2131100439;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification_icon = 2131230912;
        public static int ralterel_notification_icon = 2131230975;
        public static int notif_btn_icon_1 = 2131230978;
        public static int notif_btn_icon_10 = 2131230979;
        public static int notif_btn_icon_11 = 2131230980;
        public static int notif_btn_icon_2 = 2131230981;
        public static int notif_btn_icon_3 = 2131230982;
        public static int notif_btn_icon_4 = 2131230983;
        public static int notif_btn_icon_5 = 2131230984;
        public static int notif_btn_icon_6 = 2131230985;
        public static int notif_btn_icon_7 = 2131230986;
        public static int notif_btn_icon_8 = 2131230987;
        public static int notif_btn_icon_9 = 2131230988;
        public static int notif_btn_icon_default = 2131230989;

        private drawable() {
        }
    }

    public static final class id {
        public static int copy = 2131361933;
        public static int text_token = 2131362285;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_token = 2131558432;

        private layout() {
        }
    }

    public static final class string {
        public static int default_notification_channel_id = 2131886150;
        public static int token_not_availale = 2131886276;

        private string() {
        }
    }

    public static final class xml {
        public static int ralterel_backup_rules = 2132082690;

        private xml() {
        }
    }
}

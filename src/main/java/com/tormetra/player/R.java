package com.tormetra.player;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int roku_access_bg = 2131034205;
        public static int roku_account_bg = 2131034206;
        public static int roku_account_icon = 2131034207;
        public static int roku_bg = 2131034208;
        public static int roku_header_logo = 2131034209;
        public static int roku_live_bg = 2131034210;
        public static int roku_live_icon = 2131034211;
        public static int roku_movies_bg = 2131034212;
        public static int roku_movies_icon = 2131034213;
        public static int roku_refresh_bg = 2131034214;
        public static int roku_refresh_icon = 2131034215;
        public static int roku_series_bg = 2131034216;
        public static int roku_series_icon = 2131034217;
        public static int zyx_background = 2131034218;
        public static int zyx_icon = 2131034219;
        public static int zyx_logo = 2131034220;
        public static int zyx_tv_banner = 2131034221;
        private drawable() {
        }
    }

    public static final class style {
        public static int ZYXTheme = 2131492908;
        private style() {
        }
    }
}

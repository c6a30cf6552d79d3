package com.zaldavio.nativesoundpool;

public final class R {
    private R() {
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2131034187;
        public static final int activity_vertical_margin = 2131034188;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher = 2131099736;
    }

    public static final class id {
        private id() {
        }

        public static final int actionButton1 = 2131165194;
        public static final int actionButton2 = 2131165195;
        public static final int actionButton3 = 2131165196;
        public static final int actionButton4 = 2131165197;
        public static final int actionButton5 = 2131165198;
        public static final int actionButton6 = 2131165199;
        public static final int action_settings = 2131165216;
        public static final int btnShowAds = 2131165234;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 2131296285;
    }

    public static final class menu {
        private menu() {
        }

        public static final int main = 2131361792;
    }

    public static final class raw {
        private raw() {
        }

        public static final int clean1_e4 = 2131492864;
        public static final int grand1_c4 = 2131492865;
        public static final int hiphop1_closehh = 2131492866;
        public static final int mbc4 = 2131492868;
        public static final int mbf5 = 2131492869;
        public static final int steel1_e4 = 2131492870;
    }

    public static final class string {
        private string() {
        }

        public static final int action_settings = 2131558449;
        public static final int app_name = 2131558450;
        public static final int hello_world = 2131558452;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 2131623942;
        public static final int AppTheme = 2131623943;
    }
}

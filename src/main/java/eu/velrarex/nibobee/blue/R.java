package eu.velrarex.nibobee.blue;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int text_size=0x7f050000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int nibobeeshape=0x7f020001;
    }
    public static final class id {
        public static final int imageView1=0x7f090002;
        public static final int menu_connect=0x7f090004;
        public static final int menu_settings=0x7f090003;
        public static final int nibobee=0x7f090001;
        public static final int relativeLayout1=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int nibobee=0x7f030001;
    }
    public static final class menu {
        public static final int optionsmenu=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int floor_text=0x7f060007;
        public static final int menu_connect=0x7f060002;
        public static final int menu_settings=0x7f060001;
        public static final int odometry_text=0x7f060005;
        public static final int speed_text=0x7f060008;
        public static final int supply_text=0x7f060004;
        public static final int text_not_connected=0x7f060006;
        public static final int title_activity_main=0x7f060003;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}

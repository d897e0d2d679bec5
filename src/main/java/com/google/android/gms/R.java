package com.google.android.gms;

public final class R {
    /**
     * Drawable resource IDs written in decimal. Each equals the hex ID of the same name in the base,
     * gcm and location classes; for example, 2130837832 is 0x7f020148. All four classes name the same
     * drawables, so a changed value must change in all of them.
     */
    public static final class drawable {
        /**
         * Fields with no initializer are blank finals set in the static block, so they are not
         * compile-time constants. Callers read them at run time, and they cannot be switch case
         * labels. Fields with an initializer are constants and are copied into calling classes when
         * those compile.
         */
        public static final int common_full_open_on_phone;
        public static final int common_google_signin_btn_icon_dark;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837834;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837835;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837836;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837837;
        public static final int common_google_signin_btn_icon_light;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837839;
        public static final int common_google_signin_btn_icon_light_focused = 2130837840;
        public static final int common_google_signin_btn_icon_light_normal = 2130837841;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837842;
        public static final int common_google_signin_btn_text_dark;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837844;
        public static final int common_google_signin_btn_text_dark_focused = 2130837845;
        public static final int common_google_signin_btn_text_dark_normal = 2130837846;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837847;
        public static final int common_google_signin_btn_text_light;
        public static final int common_google_signin_btn_text_light_disabled = 2130837849;
        public static final int common_google_signin_btn_text_light_focused = 2130837850;
        public static final int common_google_signin_btn_text_light_normal = 2130837851;
        public static final int common_google_signin_btn_text_light_pressed = 2130837852;
        public static final int common_ic_googleplayservices;
        public static final int common_plus_signin_btn_icon_dark;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837855;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837856;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837857;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837858;
        public static final int common_plus_signin_btn_icon_light;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837860;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837861;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837862;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837863;
        public static final int common_plus_signin_btn_text_dark;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837865;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837866;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837867;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837868;
        public static final int common_plus_signin_btn_text_light;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837870;
        public static final int common_plus_signin_btn_text_light_focused = 2130837871;
        public static final int common_plus_signin_btn_text_light_normal = 2130837872;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837873;
        /**
         * The IDs jump from 2130837873 to 2130838380 (0x7f020171 to 0x7f02036c). No name here uses the
         * values in between.
         */
        public static final int powered_by_google_dark = 2130838380;
        public static final int powered_by_google_light = 2130838381;

        static {
            // The order matches the IDs. Each base name sits just before its four state variants:
            // icon_dark is 2130837833, and 2130837834 to 2130837837 follow.
            common_full_open_on_phone = 2130837832;
            common_google_signin_btn_icon_dark = 2130837833;
            common_google_signin_btn_icon_light = 2130837838;
            common_google_signin_btn_text_dark = 2130837843;
            common_google_signin_btn_text_light = 2130837848;
            common_ic_googleplayservices = 2130837853;
            common_plus_signin_btn_icon_dark = 2130837854;
            common_plus_signin_btn_icon_light = 2130837859;
            common_plus_signin_btn_text_dark = 2130837864;
            common_plus_signin_btn_text_light = 2130837869;
        }
    }
}

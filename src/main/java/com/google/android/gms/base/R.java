package com.google.android.gms.base;

public final class R
{
    /**
     * Android resource IDs use the 0xPPTTEEEE layout, so 0x7f is the package and 0x02 the drawable
     * type. Every field is a compile-time constant and is inlined into classes compiled against it. A
     * changed ID therefore reaches those classes only after they are rebuilt.
     */
    public static final class drawable
    {

        public static final int common_full_open_on_phone = 0x7f020148;
        /**
         * Each button base name is followed by its _disabled, _focused, _normal and _pressed variants
         * at +1 to +4. Here 0x149 is followed by 0x14a to 0x14d, and the next base name starts at
         * 0x14e.
         */
        public static final int common_google_signin_btn_icon_dark = 0x7f020149;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f02014a;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f02014b;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f02014c;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f02014d;
        public static final int common_google_signin_btn_icon_light = 0x7f02014e;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f02014f;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f020150;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f020151;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f020152;
        public static final int common_google_signin_btn_text_dark = 0x7f020153;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f020154;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020155;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f020156;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f020157;
        public static final int common_google_signin_btn_text_light = 0x7f020158;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f020159;
        public static final int common_google_signin_btn_text_light_focused = 0x7f02015a;
        public static final int common_google_signin_btn_text_light_normal = 0x7f02015b;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f02015c;
        public static final int common_ic_googleplayservices = 0x7f02015d;
        public static final int common_plus_signin_btn_icon_dark = 0x7f02015e;
        public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f02015f;
        public static final int common_plus_signin_btn_icon_dark_focused = 0x7f020160;
        public static final int common_plus_signin_btn_icon_dark_normal = 0x7f020161;
        public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f020162;
        public static final int common_plus_signin_btn_icon_light = 0x7f020163;
        public static final int common_plus_signin_btn_icon_light_disabled = 0x7f020164;
        public static final int common_plus_signin_btn_icon_light_focused = 0x7f020165;
        public static final int common_plus_signin_btn_icon_light_normal = 0x7f020166;
        public static final int common_plus_signin_btn_icon_light_pressed = 0x7f020167;
        public static final int common_plus_signin_btn_text_dark = 0x7f020168;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f020169;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f02016a;
        public static final int common_plus_signin_btn_text_dark_normal = 0x7f02016b;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f02016c;
        public static final int common_plus_signin_btn_text_light = 0x7f02016d;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f02016e;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f02016f;
        public static final int common_plus_signin_btn_text_light_normal = 0x7f020170;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f020171;
        /**
         * The entry jumps from 0x171 to 0x36c, so the entries in between are not named in this class.
         * The values match the decimal ones in com.google.android.gms.R.drawable, for example
         * 0x7f02036c = 2130838380.
         */
        public static final int powered_by_google_dark = 0x7f02036c;
        public static final int powered_by_google_light = 0x7f02036d;

        /**
         * The class holds only static constants, so an instance carries no state.
         */
        public drawable()
        {
        }

    }
}

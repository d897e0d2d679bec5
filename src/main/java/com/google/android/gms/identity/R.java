package com.google.android.gms.identity;

public final class R {
  /**
   * Drawable resource IDs as seen from this library package. Each value must equal the ID the app's
   * resource table gives the same name, since lookups go by number. The measurement package holds
   * the same numbers for the same names.
   */
  public static final class drawable {
    /**
     * IDs follow the Android 0xPPTTEEEE layout: 0x7f is the app package, 0x02 the type slot these
     * drawables share, and the low 16 bits the entry index. So 0x7f020148 is entry 0x0148, or 328.
     */
    public static final int common_full_open_on_phone = 0x7f020148;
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
     * The jump from 0x7f020171 to 0x7f02036c means other drawables of the app hold the entries in
     * between. An ID cannot be worked out from its neighbours here.
     */
    public static final int powered_by_google_dark = 0x7f02036c;
    public static final int powered_by_google_light = 0x7f02036d;
  }
}

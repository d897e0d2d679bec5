package com.google.android.gms.measurement;

public final class R {
  /**
   * Same names and numbers as the identity package's drawable class. Both are views of one app
   * resource table, so a value changed in one place and not the other would point the two packages
   * at different drawables.
   */
  public static final class drawable {
    /**
     * The low 16 bits are the entry index within type 0x02 of package 0x7f. 0x7f020148 gives 0x0148,
     * or 328, and the next line's 0x7f020149 gives 329. The resource build assigns these values;
     * this class does not choose them.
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
     * 0x7f02036c minus 0x7f020171 is 0x1fb, or 507, so 506 entries of this type lie between the two
     * names and are not listed in this class.
     */
    public static final int powered_by_google_dark = 0x7f02036c;
    public static final int powered_by_google_light = 0x7f02036d;
  }
}

/*
 * Declares named int constants, all static and final, each starting with 0x7f02 and distinct from
 * one another and from the 0x7f09 values of the color constants. As compile-time constants, their
 * values are copied into referencing classes when those classes are compiled, so editing one here
 * does not change callers that are already compiled. The class has no behavior beyond its public
 * no-argument constructor, which builds an object with no instance fields.
 */
package com.google.android.gms;

public final class R$drawable {

	/**
	 * The five cast_ic_notification values run consecutively from 0x7f020002 to 0x7f020006, and
	 * 0x7f020007 is skipped before common_full_open_on_phone at 0x7f020008.
	 */
	public static final int cast_ic_notification_0=0x7f020002;

	public static final int cast_ic_notification_1=0x7f020003;

	public static final int cast_ic_notification_2=0x7f020004;

	public static final int cast_ic_notification_connecting=0x7f020005;

	public static final int cast_ic_notification_on=0x7f020006;

	public static final int common_full_open_on_phone=0x7f020008;

	public static final int common_ic_googleplayservices=0x7f020009;

	public static final int common_signin_btn_icon_dark=0x7f02000a;

	public static final int common_signin_btn_icon_disabled_dark=0x7f02000b;

	public static final int common_signin_btn_icon_disabled_focus_dark=0x7f02000c;

	public static final int common_signin_btn_icon_disabled_focus_light=0x7f02000d;

	public static final int common_signin_btn_icon_disabled_light=0x7f02000e;

	public static final int common_signin_btn_icon_focus_dark=0x7f02000f;

	public static final int common_signin_btn_icon_focus_light=0x7f020010;

	public static final int common_signin_btn_icon_light=0x7f020011;

	public static final int common_signin_btn_icon_normal_dark=0x7f020012;

	public static final int common_signin_btn_icon_normal_light=0x7f020013;

	public static final int common_signin_btn_icon_pressed_dark=0x7f020014;

	public static final int common_signin_btn_icon_pressed_light=0x7f020015;

	public static final int common_signin_btn_text_dark=0x7f020016;

	public static final int common_signin_btn_text_disabled_dark=0x7f020017;

	public static final int common_signin_btn_text_disabled_focus_dark=0x7f020018;

	public static final int common_signin_btn_text_disabled_focus_light=0x7f020019;

	public static final int common_signin_btn_text_disabled_light=0x7f02001a;

	public static final int common_signin_btn_text_focus_dark=0x7f02001b;

	public static final int common_signin_btn_text_focus_light=0x7f02001c;

	public static final int common_signin_btn_text_light=0x7f02001d;

	public static final int common_signin_btn_text_normal_dark=0x7f02001e;

	public static final int common_signin_btn_text_normal_light=0x7f02001f;

	public static final int common_signin_btn_text_pressed_dark=0x7f020020;

	public static final int common_signin_btn_text_pressed_light=0x7f020021;

	/**
	 * Values jump here from 0x7f020021 to 0x7f020026, so the numbering has gaps and no field's
	 * value can be computed from its neighbours.
	 */
	public static final int ic_plusone_medium_off_client=0x7f020026;

	public static final int ic_plusone_small_off_client=0x7f020027;

	public static final int ic_plusone_standard_off_client=0x7f020028;

	public static final int ic_plusone_tall_off_client=0x7f020029;

	/**
	 * These two follow another gap, taking 0x7f02002c and 0x7f02002d after 0x7f020029.
	 */
	public static final int powered_by_google_dark=0x7f02002c;

	public static final int powered_by_google_light=0x7f02002d;

	public R$drawable() {}
}

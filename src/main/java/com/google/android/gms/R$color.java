/*
 * Declares named int constants, all static and final, each starting with 0x7f09 and each distinct
 * from the others, with no instance state or methods that read them. Because every field is a
 * compile-time constant, javac copies its value into each class that uses it, so a changed value
 * reaches those classes only when they are recompiled.
 */
package com.google.android.gms;

public final class R$color {

	public static final int common_signin_btn_dark_text_default=0x7f090000;

	public static final int common_signin_btn_dark_text_disabled=0x7f090002;

	public static final int common_signin_btn_dark_text_focused=0x7f090003;

	/**
	 * Values do not follow declaration order: pressed is 0x7f090001, while disabled and focused,
	 * declared above it, are 0x7f090002 and 0x7f090003, so a field's value cannot be inferred from
	 * its position.
	 */
	public static final int common_signin_btn_dark_text_pressed=0x7f090001;

	public static final int common_signin_btn_default_background=0x7f090008;

	public static final int common_signin_btn_light_text_default=0x7f090004;

	public static final int common_signin_btn_light_text_disabled=0x7f090006;

	public static final int common_signin_btn_light_text_focused=0x7f090007;

	public static final int common_signin_btn_light_text_pressed=0x7f090005;

	public static final int common_action_bar_splitter=0x7f090009;

	public static final int wallet_bright_foreground_holo_dark=0x7f09000a;

	public static final int wallet_dim_foreground_holo_dark=0x7f09000b;

	public static final int wallet_dim_foreground_disabled_holo_dark=0x7f09000c;

	public static final int wallet_dim_foreground_inverse_holo_dark=0x7f09000d;

	public static final int wallet_dim_foreground_inverse_disabled_holo_dark=0x7f09000e;

	public static final int wallet_bright_foreground_disabled_holo_light=0x7f09000f;

	public static final int wallet_bright_foreground_holo_light=0x7f090010;

	public static final int wallet_hint_foreground_holo_light=0x7f090011;

	public static final int wallet_hint_foreground_holo_dark=0x7f090012;

	public static final int wallet_highlighted_text_holo_light=0x7f090013;

	public static final int wallet_highlighted_text_holo_dark=0x7f090014;

	public static final int wallet_holo_blue_light=0x7f090015;

	public static final int wallet_link_text_light=0x7f090016;

	/**
	 * Numbering jumps here from 0x7f090016 to 0x7f0900b5, and the last four values continue upward
	 * from that point.
	 */
	public static final int common_signin_btn_text_dark=0x7f0900b5;

	public static final int common_signin_btn_text_light=0x7f0900b6;

	public static final int wallet_primary_text_holo_light=0x7f0900b7;

	public static final int wallet_secondary_text_holo_dark=0x7f0900b8;

	public R$color() {}
}

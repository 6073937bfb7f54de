/*
 * Maps an integer index to Android resource ids and to a text color. The four lookups getColor,
 * getDrawable, getPlanView and getSelected share one pattern: indices 0 to 39 return the resource
 * with the same number, and any other value, negative or 40 and above, returns a fixed fallback.
 * getTextColor instead returns a Color value, white for a fixed set of indices and black
 * otherwise, and setTextColor applies it to a TextView. Every method is static and keeps no state.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.graphics.Color;
import android.widget.TextView;

public class ColorResource {

	/**
	 * Goes through getTextColor, so index 6 makes the text white and index 1 makes it black.
	 */
	public static void setTextColor(TextView text_view, int color_index) {
		text_view.setTextColor(ColorResource.getTextColor(color_index));
	}


	/**
	 * Returns a color resource id, not a color value, so it has to be resolved through Resources
	 * before use, unlike getTextColor; getColor(12) gives R.color.color12.
	 */
	public static int getColor(int color_index) {
		// The 0 start value is always replaced, because the default branch covers every index
		// outside 0 to 39.
		int resource = 0;
		switch (color_index) {
			case 0: {
				// Labels and resource suffixes match one to one; adding index 40 needs a case here
				// and in the other three lookups, plus the resources.
				resource = R.color.color0;
				break;
			}
			case 1: {
				resource = R.color.color1;
				break;
			}
			case 2: {
				resource = R.color.color2;
				break;
			}
			case 3: {
				resource = R.color.color3;
				break;
			}
			case 4: {
				resource = R.color.color4;
				break;
			}
			case 5: {
				resource = R.color.color5;
				break;
			}
			case 6: {
				resource = R.color.color6;
				break;
			}
			case 7: {
				resource = R.color.color7;
				break;
			}
			case 8: {
				resource = R.color.color8;
				break;
			}
			case 9: {
				resource = R.color.color9;
				break;
			}
			case 10: {
				resource = R.color.color10;
				break;
			}
			case 11: {
				resource = R.color.color11;
				break;
			}
			case 12: {
				resource = R.color.color12;
				break;
			}
			case 13: {
				resource = R.color.color13;
				break;
			}
			case 14: {
				resource = R.color.color14;
				break;
			}
			case 15: {
				resource = R.color.color15;
				break;
			}
			case 16: {
				resource = R.color.color16;
				break;
			}
			case 17: {
				resource = R.color.color17;
				break;
			}
			case 18: {
				resource = R.color.color18;
				break;
			}
			case 19: {
				resource = R.color.color19;
				break;
			}
			case 20: {
				resource = R.color.color20;
				break;
			}
			case 21: {
				resource = R.color.color21;
				break;
			}
			case 22: {
				resource = R.color.color22;
				break;
			}
			case 23: {
				resource = R.color.color23;
				break;
			}
			case 24: {
				resource = R.color.color24;
				break;
			}
			case 25: {
				resource = R.color.color25;
				break;
			}
			case 26: {
				resource = R.color.color26;
				break;
			}
			case 27: {
				resource = R.color.color27;
				break;
			}
			case 28: {
				resource = R.color.color28;
				break;
			}
			case 29: {
				resource = R.color.color29;
				break;
			}
			case 30: {
				resource = R.color.color30;
				break;
			}
			case 31: {
				resource = R.color.color31;
				break;
			}
			case 32: {
				resource = R.color.color32;
				break;
			}
			case 33: {
				resource = R.color.color33;
				break;
			}
			case 34: {
				resource = R.color.color34;
				break;
			}
			case 35: {
				resource = R.color.color35;
				break;
			}
			case 36: {
				resource = R.color.color36;
				break;
			}
			case 37: {
				resource = R.color.color37;
				break;
			}
			case 38: {
				resource = R.color.color38;
				break;
			}
			case 39: {
				resource = R.color.color39;
				break;
			}
			// Example: getColor(40) or getColor(-1) gives R.color.black rather than failing.
			default: {
				resource = R.color.black;
				break;
			}
		}
		return resource;
	}

	/**
	 * Same index scheme as getColor but returns drawable ids; getDrawable(3) gives
	 * R.drawable.color3.
	 */
	public static int getDrawable(int color_index) {
		int resource = 0;
		switch (color_index) {
			case 0: {
				resource = R.drawable.color0;
				break;
			}
			case 1: {
				resource = R.drawable.color1;
				break;
			}
			case 2: {
				resource = R.drawable.color2;
				break;
			}
			case 3: {
				resource = R.drawable.color3;
				break;
			}
			case 4: {
				resource = R.drawable.color4;
				break;
			}
			case 5: {
				resource = R.drawable.color5;
				break;
			}
			case 6: {
				resource = R.drawable.color6;
				break;
			}
			case 7: {
				resource = R.drawable.color7;
				break;
			}
			case 8: {
				resource = R.drawable.color8;
				break;
			}
			case 9: {
				resource = R.drawable.color9;
				break;
			}
			case 10: {
				resource = R.drawable.color10;
				break;
			}
			case 11: {
				resource = R.drawable.color11;
				break;
			}
			case 12: {
				resource = R.drawable.color12;
				break;
			}
			case 13: {
				resource = R.drawable.color13;
				break;
			}
			case 14: {
				resource = R.drawable.color14;
				break;
			}
			case 15: {
				resource = R.drawable.color15;
				break;
			}
			case 16: {
				resource = R.drawable.color16;
				break;
			}
			case 17: {
				resource = R.drawable.color17;
				break;
			}
			case 18: {
				resource = R.drawable.color18;
				break;
			}
			case 19: {
				resource = R.drawable.color19;
				break;
			}
			case 20: {
				resource = R.drawable.color20;
				break;
			}
			case 21: {
				resource = R.drawable.color21;
				break;
			}
			case 22: {
				resource = R.drawable.color22;
				break;
			}
			case 23: {
				resource = R.drawable.color23;
				break;
			}
			case 24: {
				resource = R.drawable.color24;
				break;
			}
			case 25: {
				resource = R.drawable.color25;
				break;
			}
			case 26: {
				resource = R.drawable.color26;
				break;
			}
			case 27: {
				resource = R.drawable.color27;
				break;
			}
			case 28: {
				resource = R.drawable.color28;
				break;
			}
			case 29: {
				resource = R.drawable.color29;
				break;
			}
			case 30: {
				resource = R.drawable.color30;
				break;
			}
			case 31: {
				resource = R.drawable.color31;
				break;
			}
			case 32: {
				resource = R.drawable.color32;
				break;
			}
			case 33: {
				resource = R.drawable.color33;
				break;
			}
			case 34: {
				resource = R.drawable.color34;
				break;
			}
			case 35: {
				resource = R.drawable.color35;
				break;
			}
			case 36: {
				resource = R.drawable.color36;
				break;
			}
			case 37: {
				resource = R.drawable.color37;
				break;
			}
			case 38: {
				resource = R.drawable.color38;
				break;
			}
			case 39: {
				resource = R.drawable.color39;
				break;
			}
			// Out-of-range indices share R.drawable.color, so they all draw alike.
			default: {
				resource = R.drawable.color;
				break;
			}
		}
		return resource;
	}

	/**
	 * Returns a view id for findViewById, not a color; getPlanView(7) gives
	 * R.id.planLinearLayout7.
	 */
	public static int getPlanView(int color_index) {
		int resource = 0;
		switch (color_index) {
			case 0: {
				resource = R.id.planLinearLayout0;
				break;
			}
			case 1: {
				resource = R.id.planLinearLayout1;
				break;
			}
			case 2: {
				resource = R.id.planLinearLayout2;
				break;
			}
			case 3: {
				resource = R.id.planLinearLayout3;
				break;
			}
			case 4: {
				resource = R.id.planLinearLayout4;
				break;
			}
			case 5: {
				resource = R.id.planLinearLayout5;
				break;
			}
			case 6: {
				resource = R.id.planLinearLayout6;
				break;
			}
			case 7: {
				resource = R.id.planLinearLayout7;
				break;
			}
			case 8: {
				resource = R.id.planLinearLayout8;
				break;
			}
			case 9: {
				resource = R.id.planLinearLayout9;
				break;
			}
			case 10: {
				resource = R.id.planLinearLayout10;
				break;
			}
			case 11: {
				resource = R.id.planLinearLayout11;
				break;
			}
			case 12: {
				resource = R.id.planLinearLayout12;
				break;
			}
			case 13: {
				resource = R.id.planLinearLayout13;
				break;
			}
			case 14: {
				resource = R.id.planLinearLayout14;
				break;
			}
			case 15: {
				resource = R.id.planLinearLayout15;
				break;
			}
			case 16: {
				resource = R.id.planLinearLayout16;
				break;
			}
			case 17: {
				resource = R.id.planLinearLayout17;
				break;
			}
			case 18: {
				resource = R.id.planLinearLayout18;
				break;
			}
			case 19: {
				resource = R.id.planLinearLayout19;
				break;
			}
			case 20: {
				resource = R.id.planLinearLayout20;
				break;
			}
			case 21: {
				resource = R.id.planLinearLayout21;
				break;
			}
			case 22: {
				resource = R.id.planLinearLayout22;
				break;
			}
			case 23: {
				resource = R.id.planLinearLayout23;
				break;
			}
			case 24: {
				resource = R.id.planLinearLayout24;
				break;
			}
			case 25: {
				resource = R.id.planLinearLayout25;
				break;
			}
			case 26: {
				resource = R.id.planLinearLayout26;
				break;
			}
			case 27: {
				resource = R.id.planLinearLayout27;
				break;
			}
			case 28: {
				resource = R.id.planLinearLayout28;
				break;
			}
			case 29: {
				resource = R.id.planLinearLayout29;
				break;
			}
			case 30: {
				resource = R.id.planLinearLayout30;
				break;
			}
			case 31: {
				resource = R.id.planLinearLayout31;
				break;
			}
			case 32: {
				resource = R.id.planLinearLayout32;
				break;
			}
			case 33: {
				resource = R.id.planLinearLayout33;
				break;
			}
			case 34: {
				resource = R.id.planLinearLayout34;
				break;
			}
			case 35: {
				resource = R.id.planLinearLayout35;
				break;
			}
			case 36: {
				resource = R.id.planLinearLayout36;
				break;
			}
			case 37: {
				resource = R.id.planLinearLayout37;
				break;
			}
			case 38: {
				resource = R.id.planLinearLayout38;
				break;
			}
			case 39: {
				resource = R.id.planLinearLayout39;
				break;
			}
			// Any index outside 0 to 39 maps to the single R.id.planLinearLayout.
			default: {
				resource = R.id.planLinearLayout;
				break;
			}
		}
		return resource;
	}

	/**
	 * Same index scheme, returning the colorN_select drawables; getSelected(5) gives
	 * R.drawable.color5_select.
	 */
	public static int getSelected(int color_index) {
		int resource = 0;
		switch (color_index) {
			case 0: {
				resource = R.drawable.color0_select;
				break;
			}
			case 1: {
				resource = R.drawable.color1_select;
				break;
			}
			case 2: {
				resource = R.drawable.color2_select;
				break;
			}
			case 3: {
				resource = R.drawable.color3_select;
				break;
			}
			case 4: {
				resource = R.drawable.color4_select;
				break;
			}
			case 5: {
				resource = R.drawable.color5_select;
				break;
			}
			case 6: {
				resource = R.drawable.color6_select;
				break;
			}
			case 7: {
				resource = R.drawable.color7_select;
				break;
			}
			case 8: {
				resource = R.drawable.color8_select;
				break;
			}
			case 9: {
				resource = R.drawable.color9_select;
				break;
			}
			case 10: {
				resource = R.drawable.color10_select;
				break;
			}
			case 11: {
				resource = R.drawable.color11_select;
				break;
			}
			case 12: {
				resource = R.drawable.color12_select;
				break;
			}
			case 13: {
				resource = R.drawable.color13_select;
				break;
			}
			case 14: {
				resource = R.drawable.color14_select;
				break;
			}
			case 15: {
				resource = R.drawable.color15_select;
				break;
			}
			case 16: {
				resource = R.drawable.color16_select;
				break;
			}
			case 17: {
				resource = R.drawable.color17_select;
				break;
			}
			case 18: {
				resource = R.drawable.color18_select;
				break;
			}
			case 19: {
				resource = R.drawable.color19_select;
				break;
			}
			case 20: {
				resource = R.drawable.color20_select;
				break;
			}
			case 21: {
				resource = R.drawable.color21_select;
				break;
			}
			case 22: {
				resource = R.drawable.color22_select;
				break;
			}
			case 23: {
				resource = R.drawable.color23_select;
				break;
			}
			case 24: {
				resource = R.drawable.color24_select;
				break;
			}
			case 25: {
				resource = R.drawable.color25_select;
				break;
			}
			case 26: {
				resource = R.drawable.color26_select;
				break;
			}
			case 27: {
				resource = R.drawable.color27_select;
				break;
			}
			case 28: {
				resource = R.drawable.color28_select;
				break;
			}
			case 29: {
				resource = R.drawable.color29_select;
				break;
			}
			case 30: {
				resource = R.drawable.color30_select;
				break;
			}
			case 31: {
				resource = R.drawable.color31_select;
				break;
			}
			case 32: {
				resource = R.drawable.color32_select;
				break;
			}
			case 33: {
				resource = R.drawable.color33_select;
				break;
			}
			case 34: {
				resource = R.drawable.color34_select;
				break;
			}
			case 35: {
				resource = R.drawable.color35_select;
				break;
			}
			case 36: {
				resource = R.drawable.color36_select;
				break;
			}
			case 37: {
				resource = R.drawable.color37_select;
				break;
			}
			case 38: {
				resource = R.drawable.color38_select;
				break;
			}
			case 39: {
				resource = R.drawable.color39_select;
				break;
			}
			// The fallback is R.drawable.color, the same as getDrawable's, so an out-of-range
			// index has no separate selected drawable.
			default: {
				resource = R.drawable.color;
				break;
			}
		}
		return resource;
	}

	/**
	 * Returns an ARGB int that can go straight to TextView.setTextColor, unlike the resource ids
	 * above.
	 */
	public static int getTextColor(int color_index) {
		// The start value is always overwritten by one of the branches below.
		int color = Color.BLACK;
		switch (color_index) {
			// The labels fall through, so the seven indices 0, 6, 7, 8, 14, 15 and 16 all get
			// white.
			case 0:
			case 6:
			case 7:
			case 8:
			case 14:
			case 15:
			case 16: {
				color = Color.WHITE;
				break;
			}
			// Every other index, including negative and out-of-range ones, gets black;
			// getTextColor(40) is black.
			default: {
				color = Color.BLACK;
				break;
			}
		}

		// Example: getTextColor(14) hits the white group and returns Color.WHITE, while
		// getTextColor(13) returns Color.BLACK.
		return color;
	}
}

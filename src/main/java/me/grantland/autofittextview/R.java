package me.grantland.autofittextview;

public final class R {
	public static final class styleable {
		public static final int AutofitTextView_minTextSize = 0;
		public static final int AutofitTextView_precision = 1;
		public static final int AutofitTextView_sizeToFit = 2;
		public static final int[] AutofitTextView = { 2130968756,
				2130968777, 2130968802 };
	}
}

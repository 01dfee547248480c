package com.selrelia.rateapp;

public final class R {
	public static final class string {
		public static final int dialog_cancel = 0x7f07001d;
		public static final int dialog_message = 0x7f07001b;
		public static final int dialog_ok = 0x7f07001c;
		public static final int dialog_title = 0x7f07001a;
	}
}

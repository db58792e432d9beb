package com.velletor.webview;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int background_dark = 0x7f020002;
		public static int brand_cyan      = 0x7f020003;
		public static int brand_gold      = 0x7f020004;
		public static int text_secondary  = 0x7f02000d;
	}

	public static final class drawable {
		private drawable() {}

		public static int ic_launcher_background = 0x7f040006;
		public static int ic_launcher_foreground = 0x7f040007;
		public static int velletor_logo             = 0x7f040008;
		public static int splash_bg              = 0x7f040016;
		public static int splash_loader          = 0x7f040017;
	}

	public static final class id {
		private id() {}

		public static int loading_container = 0x7f050038;
		public static int root_container    = 0x7f05003f;
		public static int splash_bg         = 0x7f050040;
		public static int splash_loader     = 0x7f050041;
		public static int webview_host      = 0x7f050054;
	}

	public static final class layout {
		private layout() {}

		public static int activity_main = 0x7f070000;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher       = 0x7f080000;
		public static int ic_launcher_round = 0x7f080001;
	}

	public static final class string {
		private string() {}

		public static int app_name         = 0x7f090001;
		public static int opening_page     = 0x7f09000d;
		public static int unsupported_link = 0x7f09000f;
		public static int webview_fallback = 0x7f090010;
	}

	public static final class style {
		private style() {}

		public static int Theme_VelleTor = 0x7f0a0005;
	}

	public static final class xml {
		private xml() {}

		public static int backup_rules          = 0x7f0c0000;
		public static int data_extraction_rules = 0x7f0c0001;
	}
}

package io.github.quatetix.gallery;

public final class R {
	private R() {}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_aurora = 0x7f080000;
	}
	public static final class xml {
		private xml() {}
		public static int data_extraction_rules = 0x7f0c0000;
	}
	public static final class string {
		private string() {}
		public static int app_name = 0x7f090001;
	}
	public static final class style {
		private style() {}
		public static int Theme_Aurora = 0x7f0a0009;
	}
	public static final class drawable {
		private drawable() {}
		public static int ic_aurora_background = 0x7f040002;
		public static int ic_aurora_foreground = 0x7f040003;
		public static int ic_aurora_monochrome = 0x7f040004;
		public static int ic_aurora_notification = 0x7f040005;
		public static int ic_gallery_albums = 0x7f04000c;
	}
}

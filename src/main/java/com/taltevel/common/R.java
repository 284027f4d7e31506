package com.taltevel.common;

public final class R {
	public static final class id {
		public static final int place_holder = 2131493203;
		public static final int pb_loading = 2131493204;
		public static final int zoom_img_retry = 2131493206;
		public static final int desc = 2131493207;
		
		
		public static final int pb_loading_layout = 2131493202;
		public static final int zoom_img_retry_layout = 2131493205;
		public static final int gallerySubImage = 2131493201;
	}
	
	public static final class drawable{
		public static final int ic_launcher = 2130837726;
		
		public static final int zoom_retry_selector = 2130837929;
		public static final int zoom_try_again_bt_bg01 = 2130837930;
		public static final int zoom_try_again_bt_bg02 = 2130837931;
	}
	
	public static final class color{
		public static final int text_666666 = 2131427434;
		public static final int image_background = 2131427390;
		public static final int night_mask_page_color = 2131427398;
		public static final int zoom_last_photo_color = 2131427471;
	}
	
	public static final class layout{
		public static final int image_detail_view_item = 	2130903131;
		public static final int image_last_tips = 2130903132;
	}
	
	public static final class string{

		
		public static final int zoom_loading= 2131099933;
		public static final int zoom_retry= 2131099934;
		public static final int zoom_last_photo= 2131099932;
		public static final int app_name= 2131099671;
		public static final int photo_loading= 2131099792;
	}
}

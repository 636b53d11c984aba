package com.dorsaza.abinbev;

public final class R {
	private R() {}

	public static final class bool {
		private bool() {}

		public static int fb_advertiser_id_collection_enabled=2130968578;
		public static int fb_auto_log_app_events_enabled=2130968579;
		public static int fb_hybrid_app_events=2130968580;
	}

	public static final class color {
		private color() {}

		public static int accent=2131034137;
		public static int cdv_splashscreen_background=2131034201;
	}

	public static final class drawable {
		private drawable() {}

		public static int cancel_active=2131165318;
		public static int cancel_inactive=2131165319;
		public static int cancelicono=2131165320;
		public static int flashlight=2131165377;
		public static int horizontal_line=2131165380;
		public static int ic_action_next_item=2131165381;
		public static int ic_action_previous_item=2131165382;
		public static int ic_action_remove=2131165383;
		public static int ic_cdv_splashscreen=2131165387;
		public static int mitiendita=2131165441;
		public static int torch_active=2131165498;
		public static int torch_inactive=2131165499;
		public static int vertical_line=2131165500;
	}

	public static final class id {
		private id() {}

		public static int auto_focus=2131230815;
		public static int barcode_value=2131230822;
		public static int graphicOverlay=2131230976;
		public static int preview=2131231143;
		public static int read_barcode=2131231150;
		public static int status_message=2131231238;
		public static int topLayout=2131231283;
		public static int use_flash=2131231312;
	}

	public static final class layout {
		private layout() {}

		public static int activity_barcode_scanner=2131427356;
		public static int barcode_capture=2131427359;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher=2131558400;
	}

	public static final class string {
		private string() {}

		public static int activity_name=2131820574;
		public static int app_name=2131820588;
		public static int auto_focus=2131820601;
		public static int barcode_error=2131820603;
		public static int barcode_failure=2131820604;
		public static int barcode_header=2131820605;
		public static int barcode_success=2131820606;
		public static int com_crashlytics_android_build_id=2131820635;
		public static int connecting=2131820681;
		public static int default_notification_channel_id=2131820695;
		public static int default_notification_channel_name=2131820696;
		public static int default_web_client_id=2131820697;
		public static int err_bt_socket=2131820781;
		public static int err_disconnect_printer=2131820782;
		public static int err_feed_paper=2131820783;
		public static int err_fetch_st=2131820784;
		public static int err_fetch_tmp=2131820785;
		public static int err_lines_number=2131820786;
		public static int err_no_bt_adapter=2131820787;
		public static int err_no_bt_device=2131820788;
		public static int err_print=2131820789;
		public static int err_print_barcode=2131820790;
		public static int err_print_img=2131820791;
		public static int err_print_qrcode=2131820792;
		public static int err_print_rect=2131820793;
		public static int err_print_test=2131820794;
		public static int err_set_barcode=2131820795;
		public static int err_write=2131820796;
		public static int failed_to_comm=2131820811;
		public static int failed_to_connect=2131820812;
		public static int failed_to_initialize=2131820813;
		public static int fb_app_id=2131820817;
		public static int fb_app_name=2131820818;
		public static int fb_client_token=2131820819;
		public static int firebase_database_url=2131820823;
		public static int gcm_defaultSenderId=2131820832;
		public static int google_api_key=2131820836;
		public static int google_app_id=2131820837;
		public static int google_crash_reporting_api_key=2131820838;
		public static int google_storage_bucket=2131820839;
		public static int launcher_name=2131820870;
		public static int low_battery=2131820872;
		public static int low_storage_error=2131820873;
		public static int no_camera_permission=2131820978;
		public static int no_paper=2131820980;
		public static int ok=2131820991;
		public static int overheating=2131820993;
		public static int paper_ok=2131820994;
		public static int permission_camera_rationale=2131821003;
		public static int printer=2131821021;
		public static int printer_connected=2131821022;
		public static int printer_disconnected=2131821023;
		public static int project_id=2131821031;
		public static int read_barcode=2131821034;
		public static int title_activity_main=2131821381;
		public static int use_flash=2131821425;
	}

	public static final class style {
		private style() {}

		public static int Theme_App_SplashScreen=2131886677;
	}

	public static final class xml {
		private xml() {}

		public static int camera_provider_paths=2132017152;
		public static int cdv_core_file_provider_paths=2132017153;
		public static int config=2132017154;
		public static int sharing_paths=2132017157;
	}
}

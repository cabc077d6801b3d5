package org.obnerex.messenger;

public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}
		public static int app_canvas = 2131034141;
		public static int launch_canvas = 2131034180;
	}

	public static final class drawable {
		private drawable() {
		}
		public static int ic_camera_close = 2131165304;
		public static int ic_camera_switch = 2131165305;
		public static int ic_launcher_background = 2131165306;
		public static int ic_stat_duoliao = 2131165307;
		public static int launch_logo = 2131165309;
		public static int launch_logo_shape = 2131165310;
		public static int splash = 2131165324;
	}

	public static final class layout {
		private layout() {
		}
		public static int activity_main = 2131427356;
	}

	public static final class mipmap {
		private mipmap() {
		}
		public static int ic_launcher = 2131492864;
		public static int ic_launcher_foreground = 2131492865;
		public static int ic_launcher_round = 2131492866;
	}

	public static final class string {
		private string() {
		}
		public static int download_title = 2131623998;
		public static int active_call = 2131623963;
		public static int app_name = 2131623965;
		public static int camera_close = 2131623973;
		public static int camera_failed = 2131623974;
		public static int camera_photo = 2131623975;
		public static int camera_shutter = 2131623976;
		public static int camera_switch = 2131623977;
		public static int camera_video = 2131623978;
		public static int custom_url_scheme = 2131623997;
		public static int gcm_defaultSenderId = 2131624000;
		public static int google_api_key = 2131624001;
		public static int google_app_id = 2131624002;
		public static int google_crash_reporting_api_key = 2131624003;
		public static int google_storage_bucket = 2131624004;
		public static int incoming_audio = 2131624005;
		public static int incoming_calls = 2131624006;
		public static int incoming_video = 2131624007;
		public static int mark_read = 2131624008;
		public static int messages_channel = 2131624009;
		public static int missed_call = 2131624010;
		public static int missed_calls = 2131624011;
		public static int not_sent = 2131624013;
		public static int ongoing_calls = 2131624014;
		public static int package_name = 2131624015;
		public static int playback_channel = 2131624016;
		public static int playback_pause = 2131624017;
		public static int playback_play = 2131624018;
		public static int project_id = 2131624019;
		public static int reply = 2131624020;
		public static int reply_hint = 2131624021;
		public static int title_activity_main = 2131624024;
		public static int upload_channel = 2131624025;
		public static int upload_title = 2131624026;
		public static int you = 2131624027;
	}

	public static final class style {
		private style() {
		}
		public static int AppTheme = 2131689477;
		public static int AppTheme_NoActionBar = 2131689478;
		public static int AppTheme_NoActionBarLaunch = 2131689479;
	}

	public static final class xml {
		private xml() {
		}
		public static int config = 2131820544;
		public static int file_paths = 2131820545;
	}
}

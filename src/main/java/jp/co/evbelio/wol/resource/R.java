package jp.co.evbelio.wol.resource;

/** リソース管理クラス */
public final class R {
	/** 文字列 */
	public static final class string {
		/** システム情報 */
		public final static int app_name = 2131230772;
		public final static int package_name_ja = 2131230773;
		public final static int package_name_en = 2131230774;
		public final static int package_name_en_au = 2131230776;
		public final static int package_name_tw = 2131230775;
		public final static int activity_scheme = 2131230777;

		/** 個別設定 */
		public final static int prefs_app_name = 2131230778;
		public final static int prefs_uuid = 2131230780;
		public final static int prefs_backup_key = 2131230779;
		public final static int prefs_rsa_public_key = 2131230781;
		public final static int prefs_rsa_private_key = 2131230782;
		public final static int prefs_res_version = 2131230783;
		public final static int prefs_storage_location = 2131230784;
		public final static int prefs_option_music_key = 2131230785;
		public final static int prefs_option_se_key = 2131230786;
		public final static int prefs_option_summon_key = 2131230787;
		public final static int prefs_option_fusion_key = 2131230788;
		public final static int prefs_option_push_notification_key = 2131230789;
		public final static int prefs_option_opening_key = 2131230790;

		/** プッシュ通知 */
		public final static int pref_notification = 2131230791;
		public final static int pref_notice_setting_num_key = 2131230792;
		public final static int pref_notice_data_num = 2131230793;
		public final static int pref_notification_key1 = 2131230794;
		public final static int pref_notification_key2 = 2131230795;
		public final static int pref_notification_key3 = 2131230796;
		public final static int pref_notification_key4 = 2131230797;
		public final static int pref_notification_key5 = 2131230798;
		public final static int pref_notification_data1 = 2131230799;
		public final static int pref_notification_data2 = 2131230800;
		public final static int pref_notification_data3 = 2131230801;
		public final static int pref_notification_data4 = 2131230802;
		public final static int pref_notification_data5 = 2131230803;
		public final static int pref_notice_hour_key = 2131230804;
		public final static int pref_notice_minue_key = 2131230805;
		public final static int pref_notice_title_key = 2131230806;
		public final static int pref_notice_message_key = 2131230807;
		public final static int pref_notice_weekly_key = 2131230808;
		public final static int pref_nativecall_notification = 2131230809;
		public final static int pref_notice_nativecall = 2131230810;

		/** 通知用 */
		public final static int notification_title = 2131230811;
		public final static int notification_message = 2131230812;
		public final static int custom_header = 2131230813;
		public final static int data_list = 2131230814;
		public final static int data_archives = 2131230815;

		/** ムービー設定 */
		public final static int movie_opening = 2131230816;
		public final static int movie_summon = 2131230817;
		public final static int movie_enhance = 2131230818;

		/** ログインエラー・タイムアウト */
		public final static int loginError = 2131230823;
		public final static int timeoutTitle = 2131230824;
		public final static int timeoutMessage = 2131230825;
		public final static int timeoutRetryButton = 2131230826;
		public final static int timeoutCancelButton = 2131230827;
		public final static int timeoutOkButton = 2131230828;

		/** オプション画面ヘルプ関連 */
		public final static int option_title_00 = 2131230829;
		public final static int option_title_01 = 2131230830;
		public final static int option_title_02 = 2131230831;
		public final static int option_title_03 = 2131230832;
		public final static int option_title_04 = 2131230833;
		public final static int option_title_05 = 2131230834;
		public final static int option_title_06 = 2131230835;
		public final static int option_label_help = 2131230836;
		public final static int option_label_staff = 2131230837;
		public final static int option_label_cache = 2131230838;
		public final static int option_label_close = 2131230839;
		public final static int option_label_on = 2131230840;
		public final static int option_label_off = 2131230841;

		/** 接続解除警告 */
		public final static int option_platform_disconnect_title = 2131230842;
		public final static int option_platform_disconnect_message = 2131230843;
		public final static int option_platform_disconnect_cancel = 2131230844;
		public final static int option_platform_disconnect_ok = 2131230845;
		/** キャッシュ削除 */
		public final static int option_cache_clear_title = 2131230846;
		public final static int option_cache_clear_message = 2131230847;
		public final static int option_cache_clear_wait = 2131230848;

		/** 共通 */
		public final static int button_yes = 2131230849;
		public final static int button_no = 2131230850;
		public final static int button_close = 2131230851;
		public final static int button_cancel = 2131230852;
		public final static int button_maintenance = 2131230853;
		public final static int game_title = 2131230854;
		public final static int game_exit_message = 2131230855;
		public final static int low_memory = 2131230856;
		/** 購入 */
		public final static int purchase_button_format = 2131230857;
		public final static int purchase_jewel = 2131230858;
		public final static int purchase_alert_title = 2131230859;
		public final static int purchase_alert_message = 2131230860;
		public final static int purchase_alert_maintenance = 2131230861;
		public final static int purchase_complete_title = 2131230862;
		public final static int purchase_complete_message = 2131230863;
		public final static int purchase_error_title = 2131230864;
		public final static int purchase_error_message = 2131230865;
		public final static int purchase_failed_title = 2131230866;
		public final static int purchase_failed_message = 2131230867;
		public final static int purchase_no_products = 2131230868;
		public final static int purchase_market_please_accept = 2131230869;
		public final static int purchase_market_billing_unavailable_title = 2131230870;
		public final static int purchase_market_billing_unavailable_message = 2131230871;
		public final static int purchase_free_jewel = 2131230872;

		public final static int broadcast_receiver = 2131230873;
		public final static int native_effect = 2131230874;

		/** 認証エラー */
		public final static int error_title = 2131230875;
		public final static int error_maintenance = 2131230876;

		public final static int initialize_error_cancel = 2131230877;
		public final static int initialize_error_unknown = 2131230878;
		public final static int initialize_error_connection = 2131230879;
		public final static int initialize_error_connection_code = 2131230880;
		public final static int initialize_error_nodata = 2131230881;
		public final static int initialize_error_network = 2131230882;
		public final static int initialize_error_time = 2131230883;
		public final static int initialize_error_maintenance = 2131230884;
		public final static int initialize_error_retry = 2131230885;
		public final static int initialize_error_require_update = 2131230886;
		public final static int initialize_error_device_block = 2131230887;

		public final static int option_label_logout = 2131230890;
		public final static int option_label_logout_title = 2131230891;
		public final static int option_label_logout_message = 2131230892;

		public final static int url_certify = 2131230888;
		public final static int url_purchase_request = 2131230889;

		public final static int option_label_producer = 2131230893;
		public final static int option_label_preload = 2131230894;

		/** ウェイト画面 */
		public final static int option_label_wait_title = 2131230895;
		public final static int option_label_wait_message = 2131230896;
		public final static int option_label_wait_enter = 2131230897;

		/** ログイン画面 */
		public final static int revoke_access_button_name = 2131230820;
		public final static int app_id = 2131230819;
		public final static int play_button_text = 2131230821;
		/** 代替ログイン */
		public final static int anotherLoginText = 2131230822;
	}

	/**
	 * スタイル
	 */
	public static final class style {
		/** テーマ */
		public final static int AppTheme = 2131099657;
		/** ダイアログテーマ */
		public static final int Dialog_Fullscreen = 2131099658;
	}

	/**
	 * レイアウト
	 */
	public static final class layout {
		/** メインアクティビティ */
		public final static int activity_blade = 2130903040;

		/** スプラッシュ */
		public final static int splash = 2130903070;

		/** メニュー */
		public final static int fragment_menu = 2130903059;

		/** ポップアップウィンドウ */
		public final static int popwin = 2130903068;

		/** ポップアップダイアログ */
		public final static int fragment_customdialog = 2130903058;

		/** ポップアップウェブビューダイアログ */
		public final static int dialogwin = 2130903056;

		/** Google+ ボタン */
		public final static int google_button = 2130903065;

		/** フェイスブックボタン */
		public final static int facebook_button = 2130903057;

		/** オプション設定 */
		public final static int fragment_options = 2130903060;

		/** 購入するメニュー */
		public final static int fragment_purchase = 2130903061;

		/** 購入メニューアイテム */
		public final static int purchase_item = 2130903069;

		/** ローテーションメニュー */
		public final static int fragment_rotationmenu = 2130903062;

		/** サブメニュー */
		public final static int fragment_submenu = 2130903063;

		/** 代替ログイン */
		public final static int login_main = 2130903066;

		public final static int fragment_web = 2130903064;

		public final static int main_activity_beta = 2130903067;
	}

	/**
	 * 画像
	 */
	public static final class drawable {
		/** 購入ボタン */
		public final static int purchase_button = 2130837660;
		/** ヘルプボタン */
		public final static int help_button = 2130837652;
		/** ダイアログの閉じるボタン */
		public final static int dialog_close = 2130837649;
		/** タッチ画面 */
		public final static int touch_screen = 2130837666;

		/** ボタン */
		public final static int cache_button = 2130837582;
		public final static int close_button = 2130837584;
		public final static int close = 2130837583;
		/** スタッフボタン */
		public final static int staff_button = 2130837662;
		public final static int button_on = 2130837581;
		public final static int button_off = 2130837580;

		/** スプラッシュ */
		public final static int ob = 2130837657;
		public final static int splash = 2130837661;

		public final static int android_sht_bt = 2130837578;
		public final static int android_sht_md = 2130837579;

		/** メニューボタン */
		public final static int android_btn00_00 = 2130837507;
		public final static int android_btn00_01 = 2130837508;
		public final static int android_btn00men_00 = 2130837509;
		public final static int android_btn00men_01 = 2130837510;
		public final static int android_btn00men_02 = 2130837511;
		public final static int android_btn00men_03 = 2130837512;
		public final static int android_btn00men_04 = 2130837513;
		public final static int android_btn00men_05 = 2130837514;
		public final static int android_btn00sub_00 = 2130837515;
		public final static int android_btn00sub_01 = 2130837516;
		public final static int android_btn00sub_02 = 2130837517;
		public final static int android_btn01_00 = 2130837518;
		public final static int android_btn01_01 = 2130837519;
		public final static int android_btn02_00 = 2130837520;
		public final static int android_btn02_01 = 2130837521;
		public final static int android_btn03_00 = 2130837522;
		public final static int android_btn03_01 = 2130837523;
		public final static int android_btn04_00 = 2130837524;
		public final static int android_btn04_01 = 2130837525;
		public final static int android_btn05_00 = 2130837526;
		public final static int android_btn05_01 = 2130837527;
		public final static int android_btn06_00 = 2130837528;
		public final static int android_btn06_01 = 2130837529;
		public final static int android_btn07_00 = 2130837530;
		public final static int android_btn07_01 = 2130837531;
		public final static int android_btn08_00 = 2130837532;
		public final static int android_btn08_01 = 2130837533;
		public final static int android_btn09_00 = 2130837534;
		public final static int android_btn09_01 = 2130837535;
		public final static int android_btn10_00 = 2130837536;
		public final static int android_btn10_01 = 2130837537;
		public final static int android_btn11_00 = 2130837538;
		public final static int android_btn11_01 = 2130837539;
		public final static int android_btn12_00 = 2130837540;
		public final static int android_btn12_01 = 2130837541;
		public final static int android_btn13_00 = 2130837542;
		public final static int android_btn13_01 = 2130837543;

		/** 背景・ショップ画像 */
		public final static int android_bg_img_00 = 2130837504;
		public final static int android_bg_img_01 = 2130837505;
		public final static int android_bg_img_02 = 2130837506;
		public final static int android_shp_btn_00 = 2130837573;
		public final static int android_shp_btn_01 = 2130837574;
		public final static int android_shp_bg = 2130837572;
		public final static int android_shp_fl = 2130837575;
		public final static int android_shp_ic = 2130837576;
		public final static int android_shp_tag = 2130837577;

		/** ダイアログ */
		public final static int android_dlg_btn_00 = 2130837556;
		public final static int android_dlg_btn_01 = 2130837557;
		public final static int android_dlg_fl_00 = 2130837558;
		public final static int android_dlg_fl_01 = 2130837559;
		public final static int android_dlg_fl_02 = 2130837560;

		/** ローディング */
		public final static int android_loading_00 = 2130837561;
		public final static int android_loading_01 = 2130837562;
		public final static int android_loading_02 = 2130837563;
		public final static int android_loading_03 = 2130837564;
		public final static int android_loading_04 = 2130837565;
		public final static int android_loading_05 = 2130837566;
		public final static int android_loading_06 = 2130837567;

		/** オプション画面 */
		public final static int android_opt_bar_00 = 2130837568;
		public final static int android_opt_bg = 2130837569;
		public final static int android_btn_off_00 = 2130837546;
		public final static int android_btn_off_01 = 2130837547;
		public final static int android_btn_off_02 = 2130837548;
		public final static int android_btn_on_00 = 2130837549;
		public final static int android_btn_on_01 = 2130837550;
		public final static int android_btn_on_02 = 2130837551;

		/** グリーン、イエロ、レッドボタン */
		public final static int android_btn_g_off = 2130837544;
		public final static int android_btn_g_on = 2130837545;
		public final static int android_btn_r_off = 2130837552;
		public final static int android_btn_r_on = 2130837553;
		public final static int android_btn_y_off = 2130837554;
		public final static int android_btn_y_on = 2130837555;

		/** プログレスバー */
		public final static int android_progress_back = 2130837570;
		public final static int android_progress_bar = 2130837571;
		public final static int download_progress = 2130837650;

		/** Tips */
		public final static int tips0 = 2130837663;
		public final static int tips1 = 2130837664;
		public final static int tips2 = 2130837665;
	}

	/** ファイル系 */
	public static final class raw {
		public final static int mov_op = 2131034138;
		public final static int mov_summon = 2131034139;
		public final static int mov_enhance = 2131034137;
		public final static int jingle_awakening = 2131034125;
		public final static int jingle_boss = 2131034126;
		public final static int jingle_complete = 2131034127;
		public final static int jingle_incentive = 2131034128;
		public final static int jingle_levelup = 2131034129;
		public final static int jingle_lose = 2131034130;
		public final static int jingle_missionclear = 2131034131;
		public final static int jingle_missionsuccess = 2131034132;
		public final static int jingle_rankdown = 2131034133;
		public final static int jingle_rankup = 2131034134;
		public final static int jingle_rare = 2131034135;
		public final static int jingle_win = 2131034136;

		/** BGM */
		public final static int bgm_battle = 2131034112;
		public final static int bgm_game = 2131034113;
		public final static int bgm_guildbattle = 2131034114;
		public final static int bgm_mission = 2131034115;
		public final static int bgm_mission01 = 2131034116;
		public final static int bgm_mission02 = 2131034117;
		public final static int bgm_mission03 = 2131034118;
		public final static int bgm_mission04 = 2131034119;
		public final static int bgm_mission05 = 2131034120;
		public final static int bgm_mission06 = 2131034121;
		public final static int bgm_quest_battle = 2131034122;
		public final static int bgm_quest_boss = 2131034123;
		public final static int bgm_raid = 2131034124;

		/** 効果音 */
		public final static int se_all_heal_wind = 2131034140;
		public final static int se_attack1 = 2131034141;
		public final static int se_attack2 = 2131034142;
		public final static int se_attack3 = 2131034143;
		public final static int se_attack4 = 2131034144;
		public final static int se_bad1 = 2131034145;
		public final static int se_bad2 = 2131034146;
		public final static int se_battle_attack = 2131034147;
		public final static int se_battle_critical = 2131034148;
		public final static int se_battle_death = 2131034149;
		public final static int se_battle_defect = 2131034150;
		public final static int se_battle_earth = 2131034151;
		public final static int se_battle_fire = 2131034152;
		public final static int se_battle_half = 2131034153;
		public final static int se_battle_heal = 2131034154;
		public final static int se_battle_miss = 2131034155;
		public final static int se_battle_move = 2131034156;
		public final static int se_battle_power_down = 2131034157;
		public final static int se_battle_power_up = 2131034158;
		public final static int se_battle_protect = 2131034159;
		public final static int se_battle_revive = 2131034160;
		public final static int se_battle_start1 = 2131034161;
		public final static int se_battle_start2 = 2131034162;
		public final static int se_battle_water = 2131034163;
		public final static int se_big_thunder = 2131034164;
		public final static int se_big_tornado = 2131034165;
		public final static int se_big_whirlpool = 2131034166;
		public final static int se_boss_attack = 2131034167;
		public final static int se_boss_crush = 2131034168;
		public final static int se_boss_howl = 2131034169;
		public final static int se_buzz = 2131034170;
		public final static int se_cancel = 2131034171;
		public final static int se_catastrophe = 2131034172;
		public final static int se_claw_attack = 2131034173;
		public final static int se_click = 2131034174;
		public final static int se_critical = 2131034175;
		public final static int se_darkness_poison = 2131034176;
		public final static int se_drowsy_mist = 2131034177;
		public final static int se_explosion = 2131034178;
		public final static int se_good1 = 2131034179;
		public final static int se_good2 = 2131034180;
		public final static int se_great_success = 2131034181;
		public final static int se_icicle = 2131034182;
		public final static int se_level_bar = 2131034183;
		public final static int se_light_rain = 2131034184;
		public final static int se_magma_explosion = 2131034185;
		public final static int se_metor1 = 2131034186;
		public final static int se_metor2 = 2131034187;
		public final static int se_mission_attack = 2131034188;
		public final static int se_mission_coin = 2131034189;
		public final static int se_mission_explosion = 2131034190;
		public final static int se_mission_get_coin = 2131034191;
		public final static int se_mission_get_item = 2131034192;
		public final static int se_ok = 2131034193;
		public final static int se_protect = 2131034194;
		public final static int se_quest_boss = 2131034195;
		public final static int se_quest_boss_appear = 2131034196;
		public final static int se_quest_next_stage = 2131034197;
		public final static int se_shock_wave = 2131034198;
		public final static int se_silence = 2131034199;
		public final static int se_skill_chant = 2131034200;
		public final static int se_skill_cutin = 2131034201;
		public final static int se_slash = 2131034202;
		public final static int se_swf_darkefl_skill = 2131034203;
		public final static int se_swf_dwarf_skill = 2131034204;
		public final static int se_swf_earth_large = 2131034205;
		public final static int se_swf_earth_middle = 2131034206;
		public final static int se_swf_elf_skill = 2131034207;
		public final static int se_swf_fire_large = 2131034208;
		public final static int se_swf_fire_middle = 2131034209;
		public final static int se_swf_gnome_skill = 2131034210;
		public final static int se_swf_goblin_skill = 2131034211;
		public final static int se_swf_human_skill = 2131034212;
		public final static int se_swf_orc_skill = 2131034213;
		public final static int se_swf_spirit_skill = 2131034214;
		public final static int se_swf_undead_skill = 2131034215;
		public final static int se_swf_villain_skill = 2131034216;
		public final static int se_swf_water_large = 2131034217;
		public final static int se_swf_water_middle = 2131034218;
		public final static int se_tornado = 2131034219;
		public final static int se_whirlpool = 2131034220;
	}

	/** アニメーション系 */
	public static final class anim {
		/** フラグメントエンター */
		public final static int fragment_enter = 2130968578;
		/** フラグメントエグジット */
		public final static int fragment_exit = 2130968579;
		/** サブメニューエンター */
		public final static int submenu_enter = 2130968582;
		/** サブメニューエグジット */
		public final static int submenu_exit = 2130968583;
		/** ローディングアニメ */
		public final static int anim_loading = 2130968576;
		/** メニューボタンアニメ */
		public final static int anim_menubutton = 2130968577;
		/** メインメニューエンター */
		public final static int menu_enter = 2130968580;
		/** メインメニューエグジット */
		public final static int menu_exit = 2130968581;

	}

	/** ID */
	public static final class id {
		/** フラグメント */
		public static final int fragment_mainmenu = 2131427360;
		public static final int fragment_submenu = 2131427359;
		public static final int fragment_rotationmenu = 2131427361;
		public static final int fragment_option = 2131427362;
		/** ローテーションとサブメニューのレイアウト */
		public static final int fragment_rotationmenu_layout = 2131427438;
		public static final int fragment_submenu_layout = 2131427439;
		public static final int fragment_menu_layout = 2131427400;

		/** 全画面ダイアログ */
		public static final int dialog_message = 2131427396;
		public static final int dialog_closebutton = 2131427399;
		public static final int authButton = 2131427395;
		public static final int positive_button = 2131427398;
		public static final int nagative_button = 2131427397;
		public static final int closeDialogWinButton = 2131427394;
		public static final int dialogWinWebView = 2131427393;

		/** オプション画面 */
		public static final int option_radiogroup_music = 2131427404;
		public static final int option_music_on = 2131427406;
		public static final int option_music_off = 2131427405;
		public static final int option_radiogroup_se = 2131427407;
		public static final int option_se_on = 2131427409;
		public static final int option_se_off = 2131427408;
		public static final int option_radiogroup_summon = 2131427413;
		public static final int option_summon_on = 2131427415;
		public static final int option_summon_off = 2131427414;
		public static final int option_radiogroup_fusion = 2131427416;
		public static final int option_fusion_on = 2131427418;
		public static final int option_fusion_off = 2131427417;
		public static final int option_radiogroup_push = 2131427419;
		public static final int option_push_on = 2131427421;
		public static final int option_push_off = 2131427420;
		public static final int option_contents = 2131427401;
		public static final int option_wallpaper = 2131427403;
		public static final int option_header = 2131427402;
		public static final int option_radiogroup_opening = 2131427410;
		public static final int option_opening_on = 2131427412;
		public static final int option_opening_off = 2131427411;

		public static final int option_help_button = 2131427425;
		public static final int option_staff_button = 2131427424;
		public static final int option_cache_button = 2131427426;
		public static final int option_close = 2131427428;
		public static final int jewel = 2131427431;
		public static final int carried_jewel = 2131427430;
		public static final int option_logout_button = 2131427427;
		public static final int option_producer_button = 2131427422;
		public static final int option_preload_button = 2131427423;

		/** 購入画面 */
		public static final int purchase_list = 2131427434;
		public static final int purchase_notice_message = 2131427436;
		public static final int purchase_notice = 2131427435;
		public static final int purchase_close = 2131427437;
		public static final int purchase_item_name = 2131427451;
		public static final int purchase_button = 2131427452;

		public static final int background_image = 2131427353;
		public static final int title_image = 2131427354;
		public static final int movie_view = 2131427352;
		public static final int fragment_web = 2131427355;
		public static final int glsurface = 2131427356;
		public static final int glsurfaceview = 2131427357;
		public static final int loading_view = 2131427363;
		public static final int loading_image = 2131427364;
		public static final int tips_image = 2131427365;
		public static final int tips_text = 2131427366;
		public static final int WebViewFrame = 2131427446;

		/** 代替ログイン */
		public static final int play_button = 2131427442;
		public static final int login9388 = 2131427447;
		public static final int facebook_button_fragment = 2131427444;
		public static final int google_button_fragment = 2131427445;
		public static final int google_button = 2131427441;
		public static final int imageView1 = 2131427453;

		/** interstitial(ポップアップウィンドウ用) */
		public static final int main_layout = 2131427448;
		public static final int popwinWebView = 2131427449;
		public static final int closePopwinButton = 2131427450;
		public static final int purchase_title = 2131427429;
		public static final int linearLayout1 = 2131427443;

		public static final int background_submenu = 2131427358;
		public static final int go_9388_button = 2131427433;
		public static final int blade = 2131427351;
		public static final int game_browser = 2131427440;
		public static final int effect_view = 2131427328;
		public static final int go_9388_layout = 2131427432;
	}
}

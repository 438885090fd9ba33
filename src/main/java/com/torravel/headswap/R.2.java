package com.torravel.headswap;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f010002;
    public static int bg_mid = 0x7f010003;
    public static int surf = 0x7f010023;
    public static int surf_mid = 0x7f010026;
    public static int surf2 = 0x7f010024;
    public static int surf2_mid = 0x7f010025;
    public static int line = 0x7f010009;
    public static int line_mid = 0x7f01000a;
    public static int on = 0x7f01000f;
    public static int on_mid = 0x7f010012;
    public static int on2 = 0x7f010010;
    public static int on2_mid = 0x7f010011;
    public static int pri = 0x7f01001b;
    public static int pri_mid = 0x7f01001c;
    public static int onpri = 0x7f010017;
    public static int onpri_mid = 0x7f010018;
    public static int acc = 0x7f010000;
    public static int acc_mid = 0x7f010001;
    public static int ok = 0x7f01000b;
    public static int ok_mid = 0x7f01000c;
    public static int okc = 0x7f01000d;
    public static int okc_mid = 0x7f01000e;
    public static int onok = 0x7f010015;
    public static int onok_mid = 0x7f010016;
    public static int warn = 0x7f010027;
    public static int warn_mid = 0x7f010028;
    public static int warnc = 0x7f010029;
    public static int warnc_mid = 0x7f01002a;
    public static int err = 0x7f010004;
    public static int err_mid = 0x7f010005;
    public static int errc = 0x7f010006;
    public static int errc_mid = 0x7f010007;
    public static int onerr = 0x7f010013;
    public static int onerr_mid = 0x7f010014;
    public static int ripple = 0x7f010021;
    public static int ripple_mid = 0x7f010022;
    public static int pric = 0x7f01001d;
    public static int pric_mid = 0x7f01001e;
    public static int onpric = 0x7f010019;
    public static int onpric_mid = 0x7f01001a;
    public static int ic_launcher_background = 0x7f010008;
    public static int radio_tint = 0x7f01001f;
    public static int radio_tint_mid = 0x7f010020;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f020008;
    public static int ic_launcher_monochrome = 0x7f020009;
    public static int ic_logo = 0x7f02000a;
    public static int ic_car = 0x7f020003;
    public static int ic_play = 0x7f02000f;
    public static int ic_stop = 0x7f02001a;
    public static int ic_close = 0x7f020006;
    public static int ic_back = 0x7f020001;
    public static int ic_settings = 0x7f020017;
    public static int ic_chevron = 0x7f020005;
    public static int ic_check = 0x7f020004;
    public static int ic_open = 0x7f02000c;
    public static int ic_share = 0x7f020018;
    public static int ic_bell = 0x7f020002;
    public static int ic_wifi = 0x7f02001d;
    public static int ic_video = 0x7f02001c;
    public static int ic_mic = 0x7f02000b;
    public static int ic_terminal = 0x7f02001b;
    public static int ic_alert = 0x7f020000;
    public static int ic_refresh = 0x7f020012;
    public static int ic_refresh_btn = 0x7f020013;
    public static int ic_palette = 0x7f02000d;
    public static int ic_plug = 0x7f020010;
    public static int ic_stat_headswap = 0x7f020019;
    public static int ic_download = 0x7f020007;
    public static int ic_pause = 0x7f02000e;
    public static int ic_report = 0x7f020014;
    public static int ic_power = 0x7f020011;
    public static int ic_ring_active = 0x7f020015;
    public static int ic_ring_active_mid = 0x7f020016;
    public static int switch_track = 0x7f020020;
    public static int switch_track_mid = 0x7f020021;
    public static int switch_thumb = 0x7f02001e;
    public static int switch_thumb_mid = 0x7f02001f;

    private drawable() {}
  }

  public static final class font {
    public static int golos = 0x7f030000;
    public static int golos_text_vf = 0x7f030001;
    public static int jetbrains_mono = 0x7f030002;
    public static int jetbrains_mono_vf = 0x7f030003;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f040000;

    private mipmap() {}
  }

  public static final class plurals {
    public static int dev_deleted_old_files = 0x7f050000;
    public static int dev_log_lines = 0x7f050001;

    private plurals() {}
  }

  public static final class string {
    public static int app_name = 0x7f060009;
    public static int autosrv_label = 0x7f06000b;
    public static int autosrv_description = 0x7f06000a;
    public static int act_enable_title = 0x7f060003;
    public static int act_enable_message = 0x7f060002;
    public static int act_service_off = 0x7f060006;
    public static int act_cancel = 0x7f060001;
    public static int act_open = 0x7f060004;
    public static int act_autostart_off = 0x7f060000;
    public static int act_open_aa_failed = 0x7f060005;
    public static int svc_bridge_failed = 0x7f060103;
    public static int action_stop = 0x7f060008;
    public static int action_open_aa = 0x7f060007;
    public static int notif_channel_bridge = 0x7f06008e;
    public static int notif_server_started = 0x7f060093;
    public static int notif_server_off = 0x7f060092;
    public static int notif_aa_consent = 0x7f06008c;
    public static int notif_restart_title = 0x7f060091;
    public static int notif_wait_cable = 0x7f060096;
    public static int notif_video = 0x7f060094;
    public static int notif_video_usb = 0x7f060095;
    public static int notif_reconnecting = 0x7f060090;
    public static int notif_lost = 0x7f06008f;
    public static int home_title_ok = 0x7f060065;
    public static int home_sub_ok = 0x7f06005a;
    public static int home_sub_cable_ok = 0x7f060058;
    public static int home_sub_reconnecting = 0x7f06005d;
    public static int home_sub_aa_dropped = 0x7f060057;
    public static int home_sub_lost = 0x7f060059;
    public static int home_title_lost = 0x7f060062;
    public static int home_sub_ready = 0x7f06005b;
    public static int home_sub_ready_auto = 0x7f06005c;
    public static int home_title_ready = 0x7f060066;
    public static int home_title_aa_consent = 0x7f060060;
    public static int home_sub_aa_consent = 0x7f060056;
    public static int home_title_reconnecting = 0x7f060067;
    public static int home_sub_refused = 0x7f06005e;
    public static int home_title_no_bridge = 0x7f060063;
    public static int home_err_no_cert = 0x7f06003d;
    public static int home_title_connecting = 0x7f060061;
    public static int home_sub_start_chain = 0x7f06005f;
    public static int home_title_off = 0x7f060064;
    public static int home_stage_connected = 0x7f060046;
    public static int home_stage_started = 0x7f060052;
    public static int home_stage_aa_consent = 0x7f060042;
    public static int home_stage_reconnecting = 0x7f060050;
    public static int home_stage_paused = 0x7f06004f;
    public static int home_stage_no_cert = 0x7f06004c;
    public static int home_stage_not_started = 0x7f06004d;
    public static int home_stage_wait_cable = 0x7f060054;
    public static int home_stage_closed = 0x7f060045;
    public static int home_stage_disconnected = 0x7f060048;
    public static int home_stage_off = 0x7f06004e;
    public static int home_grace_waiting = 0x7f06003f;
    public static int home_grace_left = 0x7f06003e;
    public static int home_stage_auto = 0x7f060044;
    public static int home_stage_server = 0x7f060051;
    public static int home_stage_video = 0x7f060053;
    public static int home_stage_audio = 0x7f060043;
    public static int home_stage_headunit = 0x7f06004a;
    public static int home_stage_connecting = 0x7f060047;
    public static int home_stage_handshake = 0x7f060049;
    public static int home_stage_holds = 0x7f06004b;
    public static int home_stage_working = 0x7f060055;
    public static int home_stage_aa = 0x7f060041;
    public static int home_btn_start = 0x7f06003b;
    public static int home_btn_open_aa = 0x7f060038;
    public static int home_btn_restart = 0x7f060039;
    public static int home_btn_stop = 0x7f06003c;
    public static int home_btn_send_log = 0x7f06003a;
    public static int home_wireless = 0x7f060068;
    public static int home_settings = 0x7f060040;
    public static int mock_usb_default = 0x7f06008a;
    public static int mock_usb_question = 0x7f06008b;
    public static int mock_a11y_title = 0x7f060075;
    public static int mock_a11y_downloaded = 0x7f060074;
    public static int mock_bt_title = 0x7f060080;
    public static int mock_bt_headphones = 0x7f06007e;
    public static int mock_bt_headunit = 0x7f06007f;
    public static int mock_loc_title = 0x7f060083;
    public static int mock_loc_use = 0x7f060084;
    public static int mock_loc_maps = 0x7f060082;
    public static int mock_cancel = 0x7f060081;
    public static int mock_ok = 0x7f060089;
    public static int mock_mic_question = 0x7f060085;
    public static int mock_mic_while_using = 0x7f060086;
    public static int mock_notif_hint = 0x7f060087;
    public static int mock_notif_now = 0x7f060088;
    public static int mock_bg_title = 0x7f06007d;
    public static int mock_bg_battery = 0x7f06007b;
    public static int mock_bg_autostart = 0x7f06007a;
    public static int mock_bg_saver = 0x7f06007c;
    public static int mock_aa_title = 0x7f060078;
    public static int mock_aa_version = 0x7f060079;
    public static int mock_aa_notifications = 0x7f060077;
    public static int mock_aa_cars = 0x7f060076;

    public static int wl_title = 0x7f060158;
    public static int wl_hint_title = 0x7f06014a;
    public static int wl_hint_text = 0x7f060149;
    public static int wl_no_permission = 0x7f06014b;
    public static int wl_start = 0x7f06014f;
    public static int wl_stop = 0x7f060157;
    public static int wl_report = 0x7f06014e;
    public static int wl_note = 0x7f06014c;
    public static int wl_state_no_hotspot = 0x7f060154;
    public static int wl_off = 0x7f06014d;
    public static int wl_state_auto = 0x7f060150;
    public static int wl_state_connected = 0x7f060151;
    public static int wl_state_waiting = 0x7f060155;
    public static int wl_state_gave_up = 0x7f060152;
    public static int wl_state_lost = 0x7f060153;
    public static int wl_status_line = 0x7f060156;
    public static int wl_car_line = 0x7f060137;
    public static int wl_car_none = 0x7f060139;
    public static int wl_car_pick = 0x7f06013b;
    public static int wl_car_note = 0x7f06013a;
    public static int wl_car_unavailable = 0x7f06013c;
    public static int wl_car_no_permission = 0x7f060138;
    public static int wl_car_forget = 0x7f060136;
    public static int wl_cw_line = 0x7f060140;
    public static int wl_cw_none = 0x7f060142;
    public static int wl_cw_set = 0x7f060147;
    public static int wl_cw_note = 0x7f060143;
    public static int wl_cw_fail = 0x7f06013e;
    public static int wl_cw_need_ssid = 0x7f060141;
    public static int wl_cw_ssid_hint = 0x7f060148;
    public static int wl_cw_pass_hint = 0x7f060145;
    public static int wl_cw_save = 0x7f060146;
    public static int wl_cw_ok = 0x7f060144;
    public static int wl_cw_checking = 0x7f06013d;
    public static int wl_cw_forget = 0x7f06013f;

    // Settings activity
    public static int set_title = 0x7f0600d5;
    public static int set_sec_headunit = 0x7f0600c9;
    public static int set_sec_sound = 0x7f0600ca;
    public static int set_sec_appearance = 0x7f0600c8;
    public static int set_video = 0x7f0600da;
    public static int set_resolution = 0x7f0600c7;
    public static int video_r1080_sub = 0x7f060126;
    public static int video_r1080_title = 0x7f060127;
    public static int video_r1440_sub = 0x7f060128;
    public static int video_r1440_title = 0x7f060129;
    public static int video_r720_sub = 0x7f06012a;
    public static int video_r720_title = 0x7f06012b;
    public static int video_r800_sub = 0x7f06012c;
    public static int video_r800_title = 0x7f06012d;
    public static int video_wide_976_sub = 0x7f06012e;
    public static int video_wide_976_title = 0x7f06012f;
    public static int video_wide_hd_sub = 0x7f060130;
    public static int video_wide_hd_title = 0x7f060131;
    public static int video_wide_mid_sub = 0x7f060132;
    public static int video_wide_mid_title = 0x7f060133;
    public static int video_wide_sub = 0x7f060134;
    public static int video_wide_title = 0x7f060135;
    public static int set_fps = 0x7f0600be;
    public static int set_fps_note = 0x7f0600bf;
    public static int fps_15_sub = 0x7f060032;
    public static int fps_15_title = 0x7f060033;
    public static int fps_30_sub = 0x7f060034;
    public static int fps_30_title = 0x7f060035;
    public static int fps_auto_sub = 0x7f060036;
    public static int fps_auto_title = 0x7f060037;
    public static int set_mic = 0x7f0600c1;
    public static int mic_auto_sub = 0x7f06006d;
    public static int mic_auto_title = 0x7f06006e;
    public static int mic_car_sub = 0x7f06006f;
    public static int mic_car_title = 0x7f060070;
    public static int mic_no_permission = 0x7f060071;
    public static int mic_phone_sub = 0x7f060072;
    public static int mic_phone_title = 0x7f060073;
    public static int set_direct_title = 0x7f0600bb;
    public static int set_direct_sub = 0x7f0600ba;
    public static int set_sound = 0x7f0600cb;
    public static int set_transcode_title = 0x7f0600d7;
    public static int set_transcode_sub = 0x7f0600d6;
    public static int set_apply_next = 0x7f0600b2;
    public static int set_mode = 0x7f0600c2;
    public static int set_aa_density = 0x7f0600a9;
    public static int set_aa_density_auto = 0x7f0600aa;
    public static int set_aa_density_manual = 0x7f0600ad;
    public static int set_aa_density_larger = 0x7f0600ac;
    public static int set_aa_density_smaller = 0x7f0600b1;
    public static int set_aa_density_reset = 0x7f0600b0;
    public static int set_aa_density_auto_sub = 0x7f0600ab;
    public static int set_aa_density_manual_sub = 0x7f0600ae;
    public static int set_aa_density_note = 0x7f0600af;
    public static int share_no_log = 0x7f0600dc;
    public static int share_subject_log = 0x7f0600e2;
    public static int share_failed = 0x7f0600db;
    public static int lang_title = 0x7f06006c;
    public static int lang_system = 0x7f06006b;
    public static int lang_ru = 0x7f06006a;
    public static int lang_en = 0x7f060069;
    public static int theme_title = 0x7f060108;
    public static int theme_system = 0x7f060107;
    public static int theme_dark = 0x7f060104;
    public static int theme_light = 0x7f060105;
    public static int theme_medium = 0x7f060106;
    public static int set_svc_off = 0x7f0600d4;
    public static int set_svc_connected = 0x7f0600d2;
    public static int set_svc_not_connected = 0x7f0600d3;
    public static int set_back = 0x7f0600b6;
    public static int set_cert = 0x7f0600b7;
    public static int set_cert_hint = 0x7f0600b8;
    public static int set_check_ready = 0x7f0600b9;
    public static int set_footer = 0x7f0600bc;
    public static int set_report_title = 0x7f0600c5;
    public static int set_report_note = 0x7f0600c4;

    // Onboarding
    public static int onb_step_progress = 0x7f0600a7;
    public static int onb_skip = 0x7f0600a2;
    public static int onb_later = 0x7f06009f;
    public static int onb_next = 0x7f0600a0;
    public static int onb_back = 0x7f06009a;
    public static int onb_done = 0x7f06009d;
    public static int onb_done_chip = 0x7f06009e;
    public static int onb_status_ready = 0x7f0600a5;
    public static int onb_status_off = 0x7f0600a4;
    public static int onb_status_marked = 0x7f0600a3;
    public static int onb_status_unmarked = 0x7f0600a6;
    public static int onb_checklist_title = 0x7f06009c;
    public static int onb_checklist_hint = 0x7f06009b;
    public static int onb_all_ready = 0x7f060097;
    public static int onb_ready_count = 0x7f0600a1;
    public static int onb_xiaomi_only = 0x7f0600a8;
    public static int onb_already_done = 0x7f060099;
    public static int onb_allow = 0x7f060098;

    // Update UI
    public static int upd_title = 0x7f060123;
    public static int upd_check_title = 0x7f06010d;
    public static int upd_check_sub = 0x7f06010c;
    public static int upd_status_checking = 0x7f06011e;
    public static int upd_status_latest = 0x7f060121;
    public static int upd_status_available = 0x7f06011d;
    public static int upd_status_downloading = 0x7f06011f;
    public static int upd_status_installing = 0x7f060120;
    public static int upd_status_never = 0x7f060122;
    public static int upd_btn_check = 0x7f06010a;
    public static int upd_btn_update = 0x7f06010b;
    public static int upd_banner_sub = 0x7f060109;
    public static int upd_later = 0x7f06011c;
    public static int upd_dialog_title = 0x7f060111;
    public static int upd_dialog_size = 0x7f060110;
    public static int upd_dialog_no_size = 0x7f06010f;
    public static int upd_dialog_bridge = 0x7f06010e;
    public static int upd_unknown_title = 0x7f060125;
    public static int upd_unknown_message = 0x7f060124;
    public static int upd_err_check = 0x7f060112;
    public static int upd_err_no_release = 0x7f060119;
    public static int upd_err_no_apk = 0x7f060118;
    public static int upd_err_not_newer = 0x7f06011b;
    public static int upd_err_download = 0x7f060115;
    public static int upd_err_incomplete = 0x7f060116;
    public static int upd_err_checksum = 0x7f060113;
    public static int upd_err_not_apk = 0x7f06011a;
    public static int upd_err_install = 0x7f060117;
    public static int upd_err_conflict = 0x7f060114;
    public static int share_saved = 0x7f0600de;
    public static int share_size_kib = 0x7f0600df;
    public static int share_size_mib = 0x7f0600e0;
    public static int share_subject_report = 0x7f0600e3;
    public static int share_report_failed = 0x7f0600dd;
    public static int share_subject_archive = 0x7f0600e1;
    public static int share_zip_failed = 0x7f0600e4;
    public static int dev_open_failed = 0x7f06002a;

    // Dev settings
    public static int dev_title = 0x7f060031;
    public static int dev_section_status = 0x7f060030;
    public static int dev_meta_time_title = 0x7f060025;
    public static int dev_meta_time_sub = 0x7f060024;
    public static int dev_meta_progress_title = 0x7f060023;
    public static int dev_meta_progress_sub = 0x7f060022;
    public static int dev_meta_navi_title = 0x7f060021;
    public static int dev_meta_navi_sub = 0x7f060020;
    public static int dev_meta_music_title = 0x7f06001f;
    public static int dev_meta_music_sub = 0x7f06001e;
    public static int dev_meta_icon_title = 0x7f06001d;
    public static int dev_meta_icon_sub = 0x7f06001c;
    public static int dev_section_meta = 0x7f06002d;
    public static int dev_section_mic = 0x7f06002e;
    public static int dev_mic_vr_title = 0x7f060027;
    public static int dev_mic_vr_sub = 0x7f060026;
    public static int dev_notes_adb = 0x7f060028;
    public static int dev_section_notes = 0x7f06002f;
    public static int dev_section_actions = 0x7f06002b;
    public static int dev_action_scan = 0x7f060011;
    public static int dev_action_mic_test = 0x7f06000f;
    public static int dev_action_enable_autostart = 0x7f06000e;
    public static int dev_action_restart_server = 0x7f060010;
    public static int dev_action_aa_selftest = 0x7f06000c;
    public static int dev_action_aa_settings = 0x7f06000d;
    public static int dev_action_stop_bridge = 0x7f060012;
    public static int dev_section_log = 0x7f06002c;
    public static int dev_log_meta = 0x7f060019;
    public static int dev_log_clear = 0x7f060018;
    public static int dev_clear_title = 0x7f060016;
    public static int dev_clear_message = 0x7f060015;
    public static int dev_clear_confirm = 0x7f060014;
    public static int dev_clear_cancel = 0x7f060013;
    public static int dev_log_share = 0x7f06001b;
    public static int dev_log_save_zip = 0x7f06001a;
    public static int dev_log_archive_note = 0x7f060017;
    public static int dev_open_dev_settings = 0x7f060029;

    // Settings labels
    public static int set_autostart = 0x7f0600b3;
    public static int set_sum_on = 0x7f0600d1;
    public static int set_autostart_enable = 0x7f0600b4;
    public static int set_autostart_sub = 0x7f0600b5;
    public static int set_usb_audio_title = 0x7f0600d9;
    public static int set_usb_audio_sub = 0x7f0600d8;
    public static int set_rerun_setup = 0x7f0600c6;
    public static int set_for_devs = 0x7f0600bd;
    public static int set_help = 0x7f0600c0;
    public static int set_needs_transcode = 0x7f0600c3;
    public static int set_sum_appearance = 0x7f0600cc;
    public static int set_sum_headunit = 0x7f0600ce;
    public static int set_sum_density = 0x7f0600cd;
    public static int set_sum_mic = 0x7f0600cf;
    public static int set_sum_off = 0x7f0600d0;

    // Step copy
    public static int step_autostart_title = 0x7f0600ee;
    public static int step_autostart_body = 0x7f0600ea;
    public static int step_autostart_extra = 0x7f0600eb;
    public static int step_autostart_hint = 0x7f0600ec;
    public static int step_autostart_primary = 0x7f0600ed;
    public static int step_first_title = 0x7f0600fa;
    public static int step_first_body = 0x7f0600f7;
    public static int step_first_hint = 0x7f0600f8;
    public static int step_first_primary = 0x7f0600f9;
    public static int step_aa_dev_short = 0x7f0600e8;
    public static int step_aa_dev_title = 0x7f0600e9;
    public static int step_aa_dev_body = 0x7f0600e5;
    public static int step_aa_dev_hint = 0x7f0600e6;
    public static int step_aa_dev_primary = 0x7f0600e7;
    public static int step_background_title = 0x7f0600f3;
    public static int step_background_body = 0x7f0600ef;
    public static int step_background_extra = 0x7f0600f0;
    public static int step_background_hint = 0x7f0600f1;
    public static int step_background_primary = 0x7f0600f2;
    public static int step_location_title = 0x7f0600fe;
    public static int step_location_body = 0x7f0600fb;
    public static int step_location_hint = 0x7f0600fc;
    public static int step_location_primary = 0x7f0600fd;
    public static int step_mic_title = 0x7f060100;
    public static int step_mic_body = 0x7f0600ff;
    public static int step_notif_title = 0x7f060102;
    public static int step_notif_body = 0x7f060101;
    public static int step_bluetooth_title = 0x7f0600f6;
    public static int step_bluetooth_body = 0x7f0600f4;
    public static int step_bluetooth_primary = 0x7f0600f5;
    public static int notif_cable_waiting = 0x7f06008d;

    private string() {}
  }

  public static final class style {
    public static int Theme_Headswap = 0x7f070000;
    public static int Theme_Headswap_Medium = 0x7f070002;
    public static int Theme_Headswap_Dialog = 0x7f070001;

    private style() {}
  }

  public static final class xml {
    public static int accessory_filter = 0x7f080000;
    public static int autosrv_config = 0x7f080001;
    public static int backup_rules = 0x7f080002;
    public static int data_extraction_rules = 0x7f080003;
    public static int locales_config = 0x7f080004;

    private xml() {}
  }
}

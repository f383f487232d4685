package com.cx.pluginlib;

public final class R {
	public final static class anim {
		public final static int alpha_enter=0x7f040000;
		public final static int alpha_exit=0x7f040001;
		
	}
	public final static class array {
		public final static int CREATE_TABLE_SQL=0x7f060000;
		public final static int DATABASE_INFO=0x7f060001;
		public final static int UPDATE_TABLE_SQL_V2=0x7f060002;
		public final static int UPDATE_TABLE_SQL_V3=0x7f060003;
		public final static int UPDATE_TABLE_SQL_V4=0x7f060004;
		public final static int UPDATE_TABLE_SQL_V5=0x7f060005;
		public final static int UPDATE_TABLE_SQL_V6=0x7f060006;
		
	}
	public final static class color {
		public final static int ad_bg=0x7f070000;
		public final static int bg_cf_tc=0x7f070001;
		public final static int bg_pg_pc=0x7f070002;
		public final static int black=0x7f070003;
		public final static int blue=0x7f070004;
		public final static int bule=0x7f070005;
		public final static int c009dff=0x7f070006;
		public final static int c333333=0x7f070007;
		public final static int c99cccccc=0x7f070008;
		public final static int cdd009dff=0x7f070009;
		public final static int cdd1177ff=0x7f07000a;
		public final static int cf2ffffff=0x7f07000b;
		public final static int green_btn=0x7f07000f;
		public final static int red=0x7f070010;
		public final static int text_colors=0x7f070011;
		public final static int tx_co=0x7f070012;
		public final static int white=0x7f070013;
		
	}
	public final static class dimen {
		public final static int dp0=0x7f050022;
		public final static int dp0_7=0x7f050023;
		public final static int dp1=0x7f050024;
		public final static int dp12=0x7f050025;
		public final static int dp16=0x7f050026;
		public final static int dp160=0x7f050027;
		public final static int dp177=0x7f050028;
		public final static int dp18=0x7f050029;
		public final static int dp24=0x7f05002a;
		public final static int dp260=0x7f05002b;
		public final static int dp3=0x7f05002c;
		public final static int dp30=0x7f05002d;
		public final static int dp34=0x7f05002e;
		public final static int dp36=0x7f05002f;
		public final static int dp4=0x7f050030;
		public final static int dp48=0x7f050031;
		public final static int dp5=0x7f050032;
		public final static int dp6_5=0x7f050033;
		public final static int match_parent=0x7f050034;
		public final static int notification_max_height=0x7f050035;
		public final static int notification_mid_height=0x7f050036;
		public final static int notification_min_height=0x7f050037;
		public final static int notification_padding=0x7f050038;
		public final static int notification_panel_width=0x7f050039;
		public final static int notification_side_padding=0x7f05003a;
		public final static int sp15=0x7f05003b;
		public final static int sp18=0x7f05003c;
		public final static int sp19=0x7f05003d;
		public final static int sp32=0x7f05003e;
		public final static int standard_notification_panel_width=0x7f05003f;
		
	}
	public final static class drawable {
		public final static int ad_bg_black=0x7f020000;
		public final static int bg_big=0x7f020007;
		public final static int bg_confirm=0x7f020008;
		public final static int bg_confirm_pre=0x7f020009;
		public final static int bg_select_ad=0x7f02000c;
		public final static int bg_select_ad_pre=0x7f02000d;
		public final static int bg_small=0x7f02000e;
		public final static int bg_use=0x7f02000f;
		public final static int btn_back=0x7f020010;
		public final static int close_ad_btn=0x7f020011;
		public final static int color_progressbar_download_app=0x7f020012;
		public final static int empty_photo=0x7f020013;
		public final static int iag_delete_iv=0x7f020014;
		public final static int ic_banner=0x7f020015;
		public final static int ic_big_ad=0x7f020016;
		public final static int ic_confirm=0x7f020017;
		public final static int ic_confirm_pre=0x7f020018;
		public final static int ic_delete=0x7f020019;
		public final static int ic_delete_pre=0x7f02001a;
		public final static int ic_middle_ad=0x7f02001b;
		public final static int ic_select_next=0x7f02001c;
		public final static int ic_select_pre=0x7f02001d;
		public final static int ic_show=0x7f02001e;
		public final static int ic_small_ad=0x7f02001f;
		public final static int icon_close=0x7f020020;
		public final static int page_indicator=0x7f020026;
		public final static int page_indicator_focused=0x7f020027;
		public final static int plugin_selector_alert_dialog_btn1=0x7f020028;
		public final static int plugin_selector_alert_dialog_btn2=0x7f020029;
		public final static int plugin_selector_script_collect_window_blue=0x7f02002a;
		public final static int plugin_shape_rectangle_bg=0x7f02002b;
		public final static int plugin_shape_rectangle_blue=0x7f02002c;
		public final static int plugin_shape_rectangle_btn1bg=0x7f02002d;
		public final static int plugin_shape_rectangle_btn2bg=0x7f02002e;
		public final static int plugin_shape_rectangle_green=0x7f02002f;
		public final static int plugin_shape_rectangle_toast=0x7f020030;
		public final static int shape_chose_ad=0x7f020032;
		public final static int shape_chose_ad_no_data=0x7f020033;
		public final static int shape_get_color=0x7f020034;
		
	}
	public final static class id {
		public final static int adPageIndicator=0x7f0b003d;
		public final static int adPager=0x7f0b003c;
		public final static int ad_btn1_tv=0x7f0b006d;
		public final static int ad_btn2_tv=0x7f0b006e;
		public final static int ad_btn_ll=0x7f0b006c;
		public final static int ad_content=0x7f0b003a;
		public final static int ad_line_v=0x7f0b006f;
		public final static int ad_msg_tv=0x7f0b0070;
		public final static int ad_parent_group=0x7f0b0039;
		public final static int ad_title_tv=0x7f0b006b;
		public final static int back_tv=0x7f0b0041;
		public final static int btn_1=0x7f0b0014;
		public final static int btn_10=0x7f0b001d;
		public final static int btn_11=0x7f0b001e;
		public final static int btn_12=0x7f0b001f;
		public final static int btn_13=0x7f0b0020;
		public final static int btn_14=0x7f0b0021;
		public final static int btn_15=0x7f0b0022;
		public final static int btn_16=0x7f0b0023;
		public final static int btn_17=0x7f0b0024;
		public final static int btn_18=0x7f0b0025;
		public final static int btn_19=0x7f0b0026;
		public final static int btn_2=0x7f0b0015;
		public final static int btn_20=0x7f0b0027;
		public final static int btn_21=0x7f0b0028;
		public final static int btn_22=0x7f0b0029;
		public final static int btn_23=0x7f0b002a;
		public final static int btn_24=0x7f0b002b;
		public final static int btn_25=0x7f0b002c;
		public final static int btn_26=0x7f0b002d;
		public final static int btn_27=0x7f0b002e;
		public final static int btn_28=0x7f0b002f;
		public final static int btn_29=0x7f0b0030;
		public final static int btn_3=0x7f0b0016;
		public final static int btn_30=0x7f0b0031;
		public final static int btn_31=0x7f0b0032;
		public final static int btn_32=0x7f0b0033;
		public final static int btn_4=0x7f0b0017;
		public final static int btn_5=0x7f0b0018;
		public final static int btn_6=0x7f0b0019;
		public final static int btn_7=0x7f0b001a;
		public final static int btn_8=0x7f0b001b;
		public final static int btn_9=0x7f0b001c;
		public final static int btn_chose_confirm=0x7f0b0058;
		public final static int btn_clear=0x7f0b0050;
		public final static int btn_collect_color=0x7f0b0057;
		public final static int btn_event_type=0x7f0b004c;
		public final static int btn_obtain_dialog=0x7f0b004f;
		public final static int btn_submit=0x7f0b0051;
		public final static int btn_submit_result=0x7f0b004e;
		public final static int btn_view_type=0x7f0b004d;
		public final static int btn_x_value=0x7f0b004a;
		public final static int btn_y_value=0x7f0b004b;
		public final static int chose_bg_lay=0x7f0b0054;
		public final static int close_ad_btn=0x7f0b003f;
		public final static int close_btn=0x7f0b0042;
		public final static int close_img=0x7f0b0090;
		public final static int download_progress=0x7f0b0071;
		public final static int download_update_data=0x7f0b0072;
		public final static int edit_old=0x7f0b005a;
		public final static int fl_bottom_dynamic=0x7f0b0065;
		public final static int fl_img_src=0x7f0b0069;
		public final static int icon=0x7f0b0073;
		public final static int icon_img=0x7f0b008f;
		public final static int im_main=0x7f0b0013;
		public final static int image_layout=0x7f0b005b;
		public final static int iv_ad=0x7f0b0086;
		public final static int iv_ad_icon=0x7f0b0062;
		public final static int iv_ad_select_confirm=0x7f0b0047;
		public final static int iv_ad_select_delete=0x7f0b0046;
		public final static int iv_back=0x7f0b0052;
		public final static int iv_banner_icon=0x7f0b0066;
		public final static int iv_banner_name=0x7f0b0067;
		public final static int iv_banner_tip=0x7f0b0068;
		public final static int iv_bg_select=0x7f0b0056;
		public final static int iv_bg_unselect=0x7f0b0055;
		public final static int iv_close=0x7f0b0087;
		public final static int iv_collect_color=0x7f0b005c;
		public final static int iv_collect_color_back=0x7f0b0059;
		public final static int iv_img_src=0x7f0b006a;
		public final static int iv_select_ad=0x7f0b0044;
		public final static int iv_select_style=0x7f0b0085;
		public final static int ll_ad_confirm=0x7f0b0045;
		public final static int ll_image=0x7f0b0043;
		public final static int lv_ad_list=0x7f0b0053;
		public final static int open_text=0x7f0b0091;
		public final static int rl_ad_dynamic=0x7f0b0064;
		public final static int rl_def_ad=0x7f0b0061;
		public final static int scw_current_event_size_tv=0x7f0b007b;
		public final static int scw_event_tv=0x7f0b007c;
		public final static int scw_event_type_tv=0x7f0b007a;
		public final static int scw_grab_tv=0x7f0b0077;
		public final static int scw_hint_tv=0x7f0b0081;
		public final static int scw_top1_decor_tv=0x7f0b007e;
		public final static int scw_top1_decor_type_tv=0x7f0b007d;
		public final static int scw_top2_decor_tv=0x7f0b0080;
		public final static int scw_top2_decor_type_tv=0x7f0b007f;
		public final static int scw_upload_tv=0x7f0b0076;
		public final static int scw_window_current_tv=0x7f0b0078;
		public final static int scw_window_size_tv=0x7f0b0079;
		public final static int small_window_layout=0x7f0b0049;
		public final static int text1=0x7f0b0074;
		public final static int text2=0x7f0b0075;
		public final static int title_text=0x7f0b0092;
		public final static int toast_text=0x7f0b008a;
		public final static int top_layout=0x7f0b0040;
		public final static int tv_ad_title=0x7f0b0063;
		public final static int tv_progress=0x7f0b0048;
		public final static int tv_style_name=0x7f0b0084;
		public final static int tv_tip=0x7f0b0088;
		public final static int tv_use=0x7f0b0089;
		public final static int viewGroup=0x7f0b003e;
		public final static int web_view=0x7f0b000f;
		public final static int zkAdStubWrapper=0x7f0b003b;
		
	}
	public final static class integer {
		public final static int config_maxResolverActivityColumns=0x7f080000;
		
	}
	public final static class layout {
		public final static int custom_notification=0x7f030005;
		public final static int custom_notification_lite=0x7f030006;
		public final static int dynamic_ad_view=0x7f030008;
		public final static int dynamic_ad_webview=0x7f030009;
		public final static int float_ad_window=0x7f03000a;
		public final static int float_ad_window_small=0x7f03000b;
		public final static int float_chose_window=0x7f03000c;
		public final static int float_collect_color=0x7f03000d;
		public final static int float_window_small=0x7f03000e;
		public final static int plugin_ad_activity=0x7f030011;
		public final static int plugin_alert_dialog=0x7f030012;
		public final static int plugin_download_master_activity=0x7f030013;
		public final static int resolve_list_item=0x7f030014;
		public final static int script_collect_window=0x7f030015;
		public final static int style_item=0x7f030017;
		public final static int tip_window=0x7f030018;
		public final static int view_bg_toast=0x7f030019;
		public final static int view_plugin_ad_toast=0x7f03001d;
		
	}
	public final static class string {
		public final static int choose=0x7f090001;
		public final static int choose_empty=0x7f090002;
		public final static int noApplications=0x7f090005;
		public final static int owner_name=0x7f090006;
		public final static int plugin_ad_downloading=0x7f090007;
		public final static int plugin_dialog_network_btn1=0x7f090008;
		public final static int plugin_dialog_network_btn2=0x7f090009;
		public final static int plugin_dialog_no_wifi_msg=0x7f09000a;
		public final static int plugin_dialog_no_wifi_title=0x7f09000b;
		public final static int plugin_download_data_error=0x7f09000c;
		public final static int plugin_download_no_network=0x7f09000d;
		public final static int plugin_download_update_data=0x7f09000e;
		public final static int plugin_installer=0x7f09000f;
		public final static int script_collect_kill_app=0x7f090010;
		public final static int script_collect_upload_error=0x7f090011;
		public final static int script_collect_upload_none=0x7f090012;
		public final static int script_collect_uploaded=0x7f090013;
		public final static int script_collect_uploading=0x7f090014;
		public final static int scw_current_event_size_tv=0x7f090015;
		public final static int scw_event_tv=0x7f090016;
		public final static int scw_event_type_tv=0x7f090017;
		public final static int scw_grab_tv=0x7f090018;
		public final static int scw_hint_tv=0x7f090019;
		public final static int scw_top1_decor_type_tv=0x7f09001a;
		public final static int scw_top2_decor_type_tv=0x7f09001b;
		public final static int scw_top2_decors_tv=0x7f09001c;
		public final static int scw_upload_tv=0x7f09001d;
		public final static int scw_uploaded_tv=0x7f09001e;
		public final static int scw_window_current_tv=0x7f09001f;
		public final static int scw_window_size_tv=0x7f090020;
		public final static int scw_window_tv=0x7f090021;
		
	}
	public final static class style {
		public final static int CX_TransparentTheme=0x7f0a0001;
		public final static int DimDialog=0x7f0a0003;
		public final static int ProgressBar_Download_App=0x7f0a0007;
		public final static int VAAlertTheme=0x7f0a0008;
		public final static int VATheme=0x7f0a0009;
		public final static int dialogstyle=0x7f0a000b;
		public final static int notification_button=0x7f0a000c;
		public final static int notification_layout=0x7f0a000d;
		
	}
}

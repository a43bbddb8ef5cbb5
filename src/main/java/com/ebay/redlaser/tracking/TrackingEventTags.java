/*
 * Defines string constants and nothing else, so there are no methods, no instance state and no
 * call order to respect. Fields whose names start with event_ hold identifiers that begin with the
 * "ANDR." prefix, grouped by screen or feature. The closing run, from tracking_id onward, holds
 * short strings with no prefix, such as "query", "on" and "neg". Every field is a static final
 * String set from a literal, so each is a compile-time constant that javac copies into any class
 * that reads it. Changing a value therefore takes effect only in callers that are recompiled.
 */
package com.ebay.redlaser.tracking;

/**
 * There is no declared constructor, so Java supplies a public no-argument one. An instance carries
 * no state, and the fields are read through the class name. Because they are constant expressions,
 * they can also serve as case labels in a switch on a String.
 */
public class TrackingEventTags {
	/**
	 * Holds "events", without the "ANDR." prefix that every event_ field carries, so it is a
	 * different kind of string despite the similar name.
	 */
	public final static String event = "events";
	
	/**
	 * For many event_ fields the value is "ANDR." followed by the field name, minus event_, in
	 * upper case: event_barcode_search gives "ANDR.BARCODE_SEARCH". Many later fields break this
	 * pattern, so find uses by the field name, not by a guessed value.
	 */
	public final static String event_barcode_search = "ANDR.BARCODE_SEARCH";
	public final static String event_keyword_search = "ANDR.KEYWORD_SEARCH";
	public final static String event_voice_search = "ANDR.VOICE_SEARCH";
	
	public final static String event_tapped_search_result = "ANDR.TAPPED_SEARCH_RESULT";
	/**
	 * The value is shorter than the field name and cannot be rebuilt from it.
	 * event_tapped_product_result_suggestions_cell holds "ANDR.TAP_PRD_RSLT_SGG_CELL".
	 */
	public final static String event_tapped_product_result_suggestions_cell = "ANDR.TAP_PRD_RSLT_SGG_CELL";	
	public final static String event_tapped_suggestions_product = "ANDR.TAP_SGG_PRD";
	public final static String event_tapped_pulse_product = "ANDR.TAP_PLS_PRD";
	
	public final static String event_tapped_local_result = "ANDR.TAPPED_LOCAL_RESULT";
	/**
	 * The value has an extra middle segment that the field name leaves out. The online
	 * counterpart, event_tapped_online_result_iac, ends in plain "_IAC". Match on the exact
	 * string.
	 */
	public final static String event_tapped_local_result_iac = "ANDR.TAPPED_LOCAL_RESULT_MILO_LOCAL_IAC";
	public final static String event_tapped_local_map = "ANDR.TAPPED_LOCAL_MAP";
	
	public final static String event_tapped_scan = "ANDR.TAPPED_SCAN";
	public final static String event_toggle_multi_scan = "ANDR.TOGGLE_MULTI_SCAN";
	
	public final static String event_local_notification_received = "ANDR.LCL_NTF_RECEIVED";
	public final static String event_local_notification_viewed = "ANDR.LCL_NTF_VIEWED";
	public final static String event_local_notification_dismissed = "ANDR.LCL_NTF_DISMISSED";
	
	/**
	 * These three values keep the whole field name. Their shared HOME_DEALSRECOMMENDATIONS segment
	 * lets a prefix match pick out the group.
	 */
	public final static String event_home_dealsrecommendations_deal_tapped = "ANDR.HOME_DEALSRECOMMENDATIONS_DEAL_TAPPED";
	public final static String event_home_dealsrecommendations_seeall_deal_tapped = "ANDR.HOME_DEALSRECOMMENDATIONS_SEEALL_DEAL_TAPPED";
	public final static String event_home_dealsrecommendations_seeall_tapped = "ANDR.HOME_DEALSRECOMMENDATIONS_SEEALL_TAPPED";

	public final static String event_app_launch = "ANDR.APP_LAUNCH";
	
	/**
	 * The dhp group adds a DHP segment to verbs used elsewhere.
	 * event_dhp_tapped_suggestions_product ("ANDR.TAP_DHP_SGG_PRD") and
	 * event_tapped_suggestions_product ("ANDR.TAP_SGG_PRD") are two separate identifiers.
	 */
	public final static String event_dhp_tapped_history_product = "ANDR.TAP_DHP_HST_PRD";
	public final static String event_dhp_tapped_history_all = "ANDR.TAP_DHP_HST_ALL";
	public final static String event_dhp_tapped_pulse_product = "ANDR.TAP_DHP_PULSE_PRD";
	public final static String event_dhp_tapped_pulse_all = "ANDR.TAP_DHP_PULSE_ALL";
	public final static String event_dhp_tapped_suggestions_product = "ANDR.TAP_DHP_SGG_PRD";
	public final static String event_dhp_tapped_deals_top = "ANDR.TAP_DHP_DEALS_TOP";
	public final static String event_dhp_tapped_deals_store = "ANDR.TAP_DHP_DEALS_STORE";

	/**
	 * None of these toggled values encodes a setting's new state. The on and off constants further
	 * down are separate strings.
	 */
	public final static String event_toggled_amex = "ANDR.TOGGLED_AMEX";
	public final static String event_toggled_sound = "ANDR.TOGGLED_SOUND";
	public final static String event_toggled_keyword_search = "ANDR.TOGGLED_KEYWORD_SEARCH";
	public final static String event_toggled_barcode_search = "ANDR.TOGGLED_BARCODE_SEARCH";
	public final static String event_toggled_saved_deal_alerts = "ANDR.TOGGLED_SAVED_DEAL_ALERTS";
	public final static String event_toggled_start_scan = "ANDR.TOGGLED_START_SCAN";
	public final static String event_toggled_store_alert = "ANDR.TOGGLED_STORE_ALERT";
	public final static String event_toggled_auto_search = "ANDR.TOGGLED_AUTO_SEARCH";
	
	public final static String event_tapped_scanned_item_today = "ANDR.TAPPED_SCANNED_ITEM_TODAY";
	public final static String event_tapped_scanned_item_yesterday = "ANDR.TAPPED_SCANNED_ITEM_YESTERDAY";
	public final static String event_tapped_scanned_item_older = "ANDR.TAPPED_SCANNED_ITEM_OLDER";
	
	public final static String event_tapped_online_index = "ANDR.TAPPED_ONLINE_INDEX";
	public final static String event_tapped_local_index = "ANDR.TAPPED_LOCAL_INDEX";
	public final static String event_tapped_suggestions_index = "ANDR.TAP_SGG_INDEX";
	public final static String event_tapped_detail_index = "ANDR.TAPPED_DETAIL_INDEX";
	/**
	 * Compare event_tap_loyalty_index further down. "ANDR.TAPPED_LOYALTY_INDEX" and
	 * "ANDR.TAP_LYLTY_INDEX" are distinct values despite the near-identical field names, so
	 * swapping one field for the other changes the identifier.
	 */
	public final static String event_tapped_loyalty_index = "ANDR.TAPPED_LOYALTY_INDEX";
	public final static String event_tapped_qr_index = "ANDR.TAPPED_QR_INDEX";
	public final static String event_tapped_review_index = "ANDR.TAPPED_REVIEW_INDEX";
	
	public final static String event_tapped_online_result = "ANDR.TAPPED_ONLINE_RESULT";
	public final static String event_tapped_online_result_iac = "ANDR.TAPPED_ONLINE_RESULT_IAC";
	
	public final static String event_tapped_settings = "ANDR.TAPPED_SETTINGS";
	public final static String event_tapped_refresh = "ANDR.TAPPED_REFRESH";
	public final static String event_tapped_help = "ANDR.TAPPED_HELP";
	public final static String event_tapped_privacy = "ANDR.TAPPED_PRIVACY";
	
	public final static String event_tapped_settings_country = "ANDR.TAPPED_SETTINGS_COUNTRY";
	
	public final static String event_tapped_news = "ANDR.TAPPED_NEWS";
	public final static String event_tapped_manual = "ANDR.TAPPED_MANUAL";
	public final static String event_tapped_about = "ANDR.TAPPED_ABOUT";
	public final static String event_tapped_review = "ANDR.TAPPED_REVIEW";
	public final static String event_tapped_send_feedback = "ANDR.TAPPED_SEND_FEEDBACK";
	public final static String event_tapped_share = "ANDR.TAPPED_SHARE";
	
	public final static String event_tapped_attribution = "ANDR.TAPPED_ATTRIBUTION";
	
	public final static String event_tap_loyalty_cell = "ANDR.TAP_LYLTY_CELL";

	public final static String event_tap_add_card = "ANDR.TAP_ADD_CARD";
	public final static String event_tap_add_merchant = "ANDR.TAP_ADD_MRCHNT";
	public final static String event_tap_loyalty_scan = "ANDR.TAP_LYLTY_SCAN";
	public final static String event_tap_loyalty_index = "ANDR.TAP_LYLTY_INDEX";
	public final static String event_tap_loyalty_merchant = "ANDR.TAP_LYLTY_MRCH";
	public final static String event_tap_loyalty_merchant_deal = "ANDR.TAP_LYLTY_MRCH_DEAL";
	public final static String event_tap_loyalty_delete = "ANDR.TAP_LYLTY_DEL";
	public final static String event_tap_loyalty_edit = "ANDR.TAP_LYLTY_EDIT";
	public final static String event_tap_loyalty_name = "ANDR.TAP_LYLTY_NAME";
	public final static String event_tap_loyalty_number = "ANDR.TAP_LYLTY_NUM";
	/**
	 * event_tap_deals_merchant_f and event_tapped_deals_merchant both yield TAP_DEALS_MRCHNT
	 * values and differ only by the trailing "_F". Whether a field name says tap or tapped does
	 * not predict TAP or TAPPED in its value.
	 */
	public final static String event_tap_deals_merchant_f = "ANDR.TAP_DEALS_MRCHNT_F";
	public final static String event_tapped_deals_merchant = "ANDR.TAP_DEALS_MRCHNT";
	public final static String event_tapped_deals_merchant_az = "ANDR.TAP_DEALS_MRCHNT_AZ";
	public final static String event_tapped_deals_merchant_deal = "ANDR.TAP_DEALS_MRCHNT_DEAL";
	public final static String event_tapped_deals_top_deal = "ANDR.TAP_DEALS_TP_DEAL";
	public final static String event_dl_toggle = "ANDR.DL_TOGGLE";
	/**
	 * The iac values here cannot be rebuilt from their field names. For example,
	 * event_iac_confirm_checkout_return_success holds "ANDR.IAC_CFRM_CO_RET_SCCSS".
	 */
	public final static String event_iac_buy_with_paypal_tap_local = "ANDR.IAC_BUY_PP_TAP_LOCAL";
	public final static String event_iac_buy_with_paypal_tap_online = "ANDR.IAC_BUY_PP_TAP_ONLINE";
	public final static String event_iac_location_address_tap = "ANDR.IAC_LCTN_ADDRESS_TAP";
	public final static String event_iac_location_store_tap = "ANDR.IAC_LCTN_STORE_TAP";
	public final static String event_iac_location_website_tap = "ANDR.IAC_LCTN_WEBSITE_TAP";
	public final static String event_iac_paypal_redirect_error = "ANDR.IAC_PP_RDRCT_ERROR";
	public final static String event_iac_confirm_checkout_return_success = "ANDR.IAC_CFRM_CO_RET_SCCSS";
	public final static String event_iac_local_item_in_stock = "ANDR.IAC_LOCAL_ITEM_IS";
	public final static String event_iac_local_item_error = "ANDR.IAC_LOCAL_ITEM_ERR";
	public final static String event_iac_online_item_in_stock = "ANDR.IAC_ONLINE_ITEM_IS";
	public final static String event_iac_online_item_error = "ANDR.IAC_ONLINE_ITEM_ERR";
	public final static String event_iac_complete_order_pressed = "ANDR.IAC_COMPLETE_ORDER_PRESSED";
	
	/**
	 * These three keep the field name in full after the prefix, so each value follows directly
	 * from its field.
	 */
	public final static String event_about_tapped_twitter = "ANDR.ABOUT_TAPPED_TWITTER";
	public final static String event_about_tapped_facebook = "ANDR.ABOUT_TAPPED_FACEBOOK";
	public final static String event_about_tapped_website = "ANDR.ABOUT_TAPPED_WEBSITE";

	/**
	 * In these short-named groups the field name is exactly event_ plus the lower-cased text after
	 * the prefix: event_wa_ct_t holds "ANDR.WA_CT_T". With that one-to-one spelling, a new entry's
	 * field and value can be checked against each other at a glance.
	 */
	public final static String event_wa_ct_t = "ANDR.WA_CT_T";
	public final static String event_wa_ct_dl_t = "ANDR.WA_CT_DL_T";
	public final static String event_wa_ct_bt_t = "ANDR.WA_CT_BT_T";
	
	public final static String event_wa_dt_sh_t = "ANDR.WA_DT_SH_T";
	public final static String event_wa_dt_sfl_t = "ANDR.WA_DT_SFL_T";
	
	public final static String event_wa_img_hsp_t = "ANDR.WA_IMG_HSP_T";
	
	/**
	 * The dl fields follow the same spelling rule, so event_dl_ol_cp_t holds "ANDR.DL_OL_CP_T".
	 * They are distinct from event_dl_toggle, which spells out its last word.
	 */
	public final static String event_dl_l_t = "ANDR.DL_L_T";
	public final static String event_dl_l_m_t = "ANDR.DL_L_M_T";
	public final static String event_dl_l_list_t = "ANDR.DL_L_LIST_T";
	
	public final static String event_dl_ol_t = "ANDR.DL_OL_T";
	public final static String event_dl_ol_m_t = "ANDR.DL_OL_M_T";
	public final static String event_dl_ol_list_t = "ANDR.DL_OL_LIST_T";
	public final static String event_dl_ol_cp_t = "ANDR.DL_OL_CP_T";
	
	public final static String event_dl_s_m_t = "ANDR.DL_S_M_T";
	public final static String event_dl_s_t = "ANDR.DL_S_T";

	public final static String event_dl_sv_t = "ANDR.DL_SV_T";
	public final static String event_dl_sh_t = "ANDR.DL_SH_T";
	public final static String event_dl_sfl_t = "ANDR.DL_SFL_T";

	public final static String event_dl_vrw_t = "ANDR.DL_VRW_T";
	public final static String event_dl_svd_dl_t = "ANDR.DL_SVD_DL_T";
	public final static String event_dl_svd_vn_t = "ANDR.DL_SVD_VN_T";
	public final static String event_dl_svd_cl_t = "ANDR.DL_SVD_CL_T";
	
	/**
	 * The stld run follows the same spelling rule down to event_stld_dsn_t.
	 */
	public final static String event_stld_dr_t = "ANDR.STLD_DR_T";
	public final static String event_stld_vlc_t = "ANDR.STLD_VLC_T";
	public final static String event_stld_alc_t = "ANDR.STLD_ALC_T";
	public final static String event_stld_hr_t = "ANDR.STLD_HR_T";
	public final static String event_stld_cl_t = "ANDR.STLD_CL_T";
	public final static String event_stld_dsn_t = "ANDR.STLD_DSN_T";
	/**
	 * These last two break the stld spelling rule. Long field names map to "ANDR.STLD_SM_T" and
	 * "ANDR.STLD_SM_SRC", so a search for stld_sm will not find the fields.
	 */
	public final static String event_storelanding_storemap_tapped = "ANDR.STLD_SM_T";
	public final static String event_storelanding_storemap_searched = "ANDR.STLD_SM_SRC";

	/**
	 * Uses SWIPE where the neighbouring suggestion fields use TAP, so it is a distinct identifier
	 * from event_tapped_suggestions_index.
	 */
	public final static String event_swipe_suggestions_index = "ANDR.SWIPE_SUGGESTIONS_INDEX";
	
	/**
	 * Short field names again mirror their values: event_ad_cl holds "ANDR.AD_CL".
	 */
	public final static String event_ad_t = "ANDR.AD_T";
	public final static String event_ad_v = "ANDR.AD_V";
	public final static String event_ad_cl = "ANDR.AD_CL";

	public final static String event_tab_selected = "ANDR.TAB_SELECTED";
	public final static String event_tapped_search = "ANDR.TAPPED_SEARCH";
	public final static String event_tapped_details = "ANDR.TAPPED_DETAILS";

	public final static String event_tapped_create_list_cell = "ANDR.TAPPED_CREATE_LIST_CELL";
	public final static String event_tapped_create_list_icon = "ANDR.TAPPED_CREATE_LIST_ICON";
	public final static String event_tapped_delete_lists = "ANDR.TAPPED_DELETE_LISTS";
	public final static String event_tapped_edit_lists = "ANDR.TAPPED_EDIT_LISTS";
	
	public final static String event_tapped_add_item = "ANDR.TAPPED_ADD_ITEM";
	public final static String event_tapped_add_item_scan = "ANDR.TAPPED_ADD_ITEM_SCAN";
	public final static String event_tapped_add_item_search = "ANDR.TAPPED_ADD_ITEM_SEARCH";
	public final static String event_tapped_add_item_history = "ANDR.TAPPED_ADD_ITEM_HISTORY";
	public final static String event_tapped_delete_items = "ANDR.TAPPED_DELETE_ITEMS";
	public final static String event_tapped_add_to_list = "ANDR.TAPPED_ADD_TO_LIST";
	
	public final static String event_qr_code_generate = "ANDR.QR_CODE_GENERATE";
	public final static String event_qr_code_action = "ANDR.QR_CODE_ACTION";
	
	public final static String event_lists_t = "ANDR.LISTS_T";
	
	public final static String event_tapped_create_qr_icon = "ANDR.TAPPED_CREATE_QR_ICON";
	public final static String event_tapped_create_qr_text = "ANDR.TAPPED_CREATE_QR_TEXT";

	/**
	 * The value keeps the whole field name after the prefix, like the toggled group above.
	 */
	public final static String event_barcode_list_display_scanned_items_list = "ANDR.BARCODE_LIST_DISPLAY_SCANNED_ITEMS_LIST";
	
	public final static String event_tapped_photo_search = "ANDR.TAPPED_PHOTO_SEARCH";
	public final static String event_failed_photo_search = "ANDR.FAILED_PHOTO_SEARCH";
	public final static String event_submitted_photo_search = "ANDR.SUBMITTED_PHOTO_SEARCH";
	public final static String event_success_photo_search = "ANDR.SUCCESS_PHOTO_SEARCH";
	
	public final static String event_eula_display = "ANDR.EULA_DISPLAY";
	
	public final static String event_voice_input_result = "ANDR.VOICE_INPUT_RESULT";
	public final static String event_voice_input_error = "ANDR.VOICE_INPUT_ERROR";
	
	public final static String event_keyword_search_clear_search_history = "ANDR.KEYWORD_SEARCH_CLEAR_SEARCH_HISTORY";

	public final static String event_tap_rate_app = "ANDR.TAP_RATE_APP";

	/**
	 * The value ends in "_PAGE", which the field name leaves out. A text search built from the
	 * field name's words will not find the full string.
	 */
	public final static String event_viewed_product_result = "ANDR.VIEWED_PRODUCT_RESULT_PAGE";
	
	/**
	 * From here the modifiers read static final instead of final static. Java treats both orders
	 * the same, so these fields are compile-time constants too.
	 */
	public static final String event_push_received = "ANDR.PUSH_RECEIVED";
	public static final String event_push_viewed = "ANDR.PUSH_VIEWED";
	public static final String event_push_dismissed = "ANDR.PUSH_DISMISSED";
	
	public static final String event_sample_products = "ANDR.SAMPLE_PRODUCTS";
	
	public static final String event_qr_code_creator_share = "ANDR.QR_CODE_CREATOR_SHARE";
	public static final String event_qr_code_creator_save = "ANDR.QR_CODE_CREATOR_SAVE";
	
	/**
	 * Another compressed value: event_loyalty_ugc_merchant holds "ANDR.LYLTY_UGC_MRCH", matching
	 * the LYLTY spelling of the earlier tap_loyalty fields.
	 */
	public static final String event_loyalty_ugc_merchant = "ANDR.LYLTY_UGC_MRCH";
	
	/**
	 * The home_instore fields all hold values that start with "ANDR.HP_IST", so a prefix match
	 * picks out the group even though the field names say home_instore.
	 */
	public static final String event_home_instore_tapped = "ANDR.HP_IST_T";
	public static final String event_home_instore_coupon_tapped = "ANDR.HP_IST_CPN_T";
	public static final String event_home_instore_loyalty_tapped = "ANDR.HP_IST_LYLTY_T";
	public static final String event_home_instore_map_tapped = "ANDR.HP_IST_MAP_T";

	/**
	 * Unlike the event_ fields above, these hold short strings with no prefix. Nothing in this
	 * class pairs one of them with another, so any pairing is up to the code that reads them.
	 */
	public final static String tracking_id = "tracking_id";
	public final static String query = "query";
	public final static String position = "position";
	/**
	 * Holds "pos", the same text as response_pos below, while position holds "position". A string
	 * comparison cannot tell pos and response_pos apart.
	 */
	public final static String pos = "pos";
	public final static String page = "page";
	/**
	 * These two keep a dot and upper-case letters, unlike the lower-case strings around them.
	 * String.equals is case-sensitive, so the exact spelling matters.
	 */
	public final static String related_upc = "r.UPC";
	public final static String parent_upc = "p.UPC";
	public final static String parent_position = "p_position";
	public final static String local = "local";
	public final static String refpage = "refpage";
	public final static String online = "online";
	public final static String m_name = "m_name";
	public final static String d_name = "d_name";
	public final static String st_name = "st_name";
	public final static String c_name = "c_name";
	public final static String ds_name = "ds_name";
	/**
	 * The value is "DealID" with capitals, not the field's spelling dealId. A case-sensitive
	 * comparison against "dealId" or "dealid" fails.
	 */
	public final static String dealId = "DealID";
	public final static String contact = "contact";
	public final static String deals = "deals";
	public final static String hist = "hist";
	public final static String home = "home";
	public final static String personal = "personal";
	public final static String selected_item_index = "selected_item_index";
	public final static String searchres = "searchres";
	public final static String toggle = "toggle";
	/**
	 * on and off are plain text, not booleans. A caller holding a boolean must choose one of the
	 * two strings itself.
	 */
	public final static String on = "on";
	public final static String off = "off";
	public final static String error = "error";
	public final static String action = "action";
	public final static String share = "share";
	public final static String response = "response";
	/**
	 * Shares the text "pos" with the pos field above. A switch that lists both as case labels will
	 * not compile, because they are equal constants.
	 */
	public final static String response_pos = "pos";
	public final static String response_neg = "neg";
	public final static String list = "list";
	public final static String list_id = "list_id";
	public final static String list_ver = "list_ver";
	public final static String tab = "tab";
	public final static String text = "text";
	public final static String type = "type";
	public final static String url = "url";
	public final static String barcode = "barcode";
	/**
	 * The value is "merch_name", not the field name, so a search for "merchant_name" finds only
	 * the field.
	 */
	public final static String merchant_name = "merch_name";
	public final static String saved = "saved";
	public final static String save = "save";
	public final static String udid = "udid";
	public final static String prodres = "prodres";
	public final static String country_name = "country_name";
	public final static String result = "result";
	/**
	 * The field has an underscore but the value "resulttype" does not, which sets it apart from
	 * result just above.
	 */
	public final static String result_type = "resulttype";
	/**
	 * Holds the four-character text "null", not a null reference. So result_null.equals(null) is
	 * false, and a String variable set from it is never null.
	 */
	public final static String result_null = "null";
	public final static String score = "score";
	/**
	 * These three shorten their field names: position_section gives "pos_section", product_details
	 * gives "prod_details", and section_name gives "sec_name".
	 */
	public final static String position_section = "pos_section";
	public final static String position_all = "pos_all";
	public final static String product_details = "prod_details";
	public final static String section_name = "sec_name";
	/**
	 * The last three hold their field names unchanged, the simplest case of how fields map to
	 * values in this class.
	 */
	public final static String value = "value";
	public final static String count = "count";
	public final static String name = "name";
}

package info.telsavo.TravelInterpreter;

public final class R {
    public static final class attr {

        public static final int font=0x7f020000;

        public static final int fontProviderAuthority=0x7f020001;

        public static final int fontProviderCerts=0x7f020002;

        public static final int fontProviderFetchStrategy=0x7f020003;

        public static final int fontProviderFetchTimeout=0x7f020004;

        public static final int fontProviderPackage=0x7f020005;

        public static final int fontProviderQuery=0x7f020006;

        public static final int fontStyle=0x7f020007;

        public static final int fontWeight=0x7f020008;
    }
    public static final class array {

        public static final int transcriptions=0x7f010000;

        public static final int version=0x7f010001;

        public static final int version_size=0x7f010002;
    }
    public static final class bool {

        public static final int abc_action_bar_embed_tabs=0x7f030000;
    }
    public static final class color {

        public static final int notification_action_color_filter=0x7f040000;

        public static final int notification_icon_bg_color=0x7f040001;

        public static final int notification_material_background_media_default_color=0x7f040002;

        public static final int primary_text_default_material_dark=0x7f040003;

        public static final int ripple_material_light=0x7f040004;

        public static final int secondary_text_default_material_dark=0x7f040005;

        public static final int secondary_text_default_material_light=0x7f040006;
    }
    public static final class dimen {

        public static final int action_bar=0x7f050000;

        public static final int compat_button_inset_horizontal_material=0x7f050001;

        public static final int compat_button_inset_vertical_material=0x7f050002;

        public static final int compat_button_padding_horizontal_material=0x7f050003;

        public static final int compat_button_padding_vertical_material=0x7f050004;

        public static final int compat_control_corner_material=0x7f050005;

        public static final int d10=0x7f050006;

        public static final int d15=0x7f050007;

        public static final int d20=0x7f050008;

        public static final int d30=0x7f050009;

        public static final int d5=0x7f05000a;

        public static final int d60=0x7f05000b;

        public static final int notification_action_icon_size=0x7f05000c;

        public static final int notification_action_text_size=0x7f05000d;

        public static final int notification_big_circle_margin=0x7f05000e;

        public static final int notification_content_margin_start=0x7f05000f;

        public static final int notification_large_icon_height=0x7f050010;

        public static final int notification_large_icon_width=0x7f050011;

        public static final int notification_main_column_padding_top=0x7f050012;

        public static final int notification_media_narrow_margin=0x7f050013;

        public static final int notification_right_icon_size=0x7f050014;

        public static final int notification_right_side_padding_top=0x7f050015;

        public static final int notification_small_icon_background_padding=0x7f050016;

        public static final int notification_small_icon_size_as_large=0x7f050017;

        public static final int notification_subtext_size=0x7f050018;

        public static final int notification_top_pad=0x7f050019;

        public static final int notification_top_pad_large_text=0x7f05001a;

        public static final int s14=0x7f05001b;

        public static final int s15=0x7f05001c;

        public static final int s17=0x7f05001d;

        public static final int size_10=0x7f05001e;

        public static final int size_14=0x7f05001f;

        public static final int size_17=0x7f050020;

        public static final int size_17_2=0x7f050021;

        public static final int size_18=0x7f050022;
    }
    public static final class drawable {

        public static final int arrow_left=0x7f060000;

        public static final int arrow_right=0x7f060001;

        public static final int button2=0x7f060002;

        public static final int flag_ar=0x7f060003;

        public static final int flag_cs=0x7f060004;

        public static final int flag_da=0x7f060005;

        public static final int flag_de=0x7f060006;

        public static final int flag_en=0x7f060007;

        public static final int flag_es=0x7f060008;

        public static final int flag_fi=0x7f060009;

        public static final int flag_fr=0x7f06000a;

        public static final int flag_hu=0x7f06000b;

        public static final int flag_it=0x7f06000c;

        public static final int flag_ja=0x7f06000d;

        public static final int flag_ko=0x7f06000e;

        public static final int flag_nb=0x7f06000f;

        public static final int flag_nl=0x7f060010;

        public static final int flag_pl=0x7f060011;

        public static final int flag_pt=0x7f060012;

        public static final int flag_ru=0x7f060013;

        public static final int flag_sv=0x7f060014;

        public static final int flag_tr=0x7f060015;

        public static final int flag_zh=0x7f060016;

        public static final int globe=0x7f060017;

        public static final int ic_ab=0x7f060018;

        public static final int ic_back=0x7f060019;

        public static final int ic_fav=0x7f06001a;

        public static final int ic_fav_menu=0x7f06001b;

        public static final int ic_fav_off=0x7f06001c;

        public static final int ic_forward=0x7f06001d;

        public static final int ic_hat=0x7f06001e;

        public static final int ic_hint=0x7f06001f;

        public static final int ic_hint_off=0x7f060020;

        public static final int ic_info=0x7f060021;

        public static final int ic_launcher=0x7f060022;

        public static final int ic_menu_share=0x7f060023;

        public static final int ic_phrase_lang=0x7f060024;

        public static final int ic_play=0x7f060025;

        public static final int ic_search=0x7f060026;

        public static final int ic_settings=0x7f060027;

        public static final int ic_share_fb=0x7f060028;

        public static final int ic_share_other=0x7f060029;

        public static final int ic_stat_gcm=0x7f06002a;

        public static final int logo=0x7f06002b;

        public static final int main=0x7f06002c;

        public static final int notification_action_background=0x7f06002d;

        public static final int notification_bg=0x7f06002e;

        public static final int notification_bg_low=0x7f06002f;

        public static final int notification_bg_low_normal=0x7f060030;

        public static final int notification_bg_low_pressed=0x7f060031;

        public static final int notification_bg_normal=0x7f060032;

        public static final int notification_bg_normal_pressed=0x7f060033;

        public static final int notification_icon_background=0x7f060034;

        public static final int notification_template_icon_bg=0x7f060035;

        public static final int notification_template_icon_low_bg=0x7f060036;

        public static final int notification_tile_bg=0x7f060037;

        public static final int notify_panel_notification_icon_bg=0x7f060038;
    }
    public static final class id {

        public static final int action0=0x7f070000;

        public static final int action_container=0x7f070001;

        public static final int action_divider=0x7f070002;

        public static final int action_image=0x7f070003;

        public static final int action_text=0x7f070004;

        public static final int actions=0x7f070005;

        public static final int arrow=0x7f070006;

        public static final int async=0x7f070007;

        public static final int blocking=0x7f070008;

        public static final int btnCancel=0x7f070009;

        public static final int btnFav=0x7f07000a;

        public static final int btnHint=0x7f07000b;

        public static final int btnInfo=0x7f07000c;

        public static final int btnLang1=0x7f07000d;

        public static final int btnLang10=0x7f07000e;

        public static final int btnLang11=0x7f07000f;

        public static final int btnLang12=0x7f070010;

        public static final int btnLang13=0x7f070011;

        public static final int btnLang14=0x7f070012;

        public static final int btnLang15=0x7f070013;

        public static final int btnLang16=0x7f070014;

        public static final int btnLang17=0x7f070015;

        public static final int btnLang18=0x7f070016;

        public static final int btnLang19=0x7f070017;

        public static final int btnLang2=0x7f070018;

        public static final int btnLang20=0x7f070019;

        public static final int btnLang3=0x7f07001a;

        public static final int btnLang4=0x7f07001b;

        public static final int btnLang5=0x7f07001c;

        public static final int btnLang6=0x7f07001d;

        public static final int btnLang7=0x7f07001e;

        public static final int btnLang8=0x7f07001f;

        public static final int btnLang9=0x7f070020;

        public static final int btnLearn=0x7f070021;

        public static final int btnLoad=0x7f070022;

        public static final int btnNext=0x7f070023;

        public static final int btnPhraseLang=0x7f070024;

        public static final int btnPlay=0x7f070025;

        public static final int btnPrev=0x7f070026;

        public static final int btnReg=0x7f070027;

        public static final int btnReset=0x7f070028;

        public static final int btnSelect=0x7f070029;

        public static final int btnSettings=0x7f07002a;

        public static final int btnSkip=0x7f07002b;

        public static final int btnSync=0x7f07002c;

        public static final int cancel_action=0x7f07002d;

        public static final int caption=0x7f07002e;

        public static final int checkCondition=0x7f07002f;

        public static final int checkNews=0x7f070030;

        public static final int chronometer=0x7f070031;

        public static final int editFirstName=0x7f070032;

        public static final int editLastName=0x7f070033;

        public static final int editLogin=0x7f070034;

        public static final int editPasswd=0x7f070035;

        public static final int end_padder=0x7f070036;

        public static final int forever=0x7f070037;

        public static final int fragmentContainer=0x7f070038;

        public static final int fragmentContainerRight=0x7f070039;

        public static final int hint=0x7f07003a;

        public static final int icon=0x7f07003b;

        public static final int icon_group=0x7f07003c;

        public static final int info=0x7f07003d;

        public static final int infoText=0x7f07003e;

        public static final int italic=0x7f07003f;

        public static final int langListView=0x7f070040;

        public static final int layoutAction=0x7f070041;

        public static final int layoutBtnMainPage=0x7f070042;

        public static final int layoutButtons=0x7f070043;

        public static final int layoutEmail=0x7f070044;

        public static final int layoutLang=0x7f070045;

        public static final int layoutLoad=0x7f070046;

        public static final int layoutPrivacy=0x7f070047;

        public static final int layoutProgress=0x7f070048;

        public static final int layoutReg=0x7f070049;

        public static final int layoutSearch=0x7f07004a;

        public static final int layoutSite=0x7f07004b;

        public static final int layoutSplash=0x7f07004c;

        public static final int layoutSync=0x7f07004d;

        public static final int line1=0x7f07004e;

        public static final int line3=0x7f07004f;

        public static final int media_actions=0x7f070050;

        public static final int menu_default_lang=0x7f070051;

        public static final int menu_fav=0x7f070052;

        public static final int menu_info=0x7f070053;

        public static final int menu_learn=0x7f070054;

        public static final int normal=0x7f070055;

        public static final int notification_background=0x7f070056;

        public static final int notification_main_column=0x7f070057;

        public static final int notification_main_column_container=0x7f070058;

        public static final int objectListView=0x7f070059;

        public static final int objectsListView=0x7f07005a;

        public static final int pager=0x7f07005b;

        public static final int picture=0x7f07005c;

        public static final int progress=0x7f07005d;

        public static final int progressBar=0x7f07005e;

        public static final int progressText=0x7f07005f;

        public static final int promo=0x7f070060;

        public static final int radio1=0x7f070061;

        public static final int radio2=0x7f070062;

        public static final int radio3=0x7f070063;

        public static final int radioGroup=0x7f070064;

        public static final int right_icon=0x7f070065;

        public static final int right_side=0x7f070066;

        public static final int rowLayout=0x7f070067;

        public static final int search=0x7f070068;

        public static final int searchEmpty=0x7f070069;

        public static final int status_bar_latest_event_content=0x7f07006a;

        public static final int text=0x7f07006b;

        public static final int text1=0x7f07006c;

        public static final int text2=0x7f07006d;

        public static final int textCondition=0x7f07006e;

        public static final int textEmpty=0x7f07006f;

        public static final int textRegHint=0x7f070070;

        public static final int textRegRes=0x7f070071;

        public static final int textSyncRes=0x7f070072;

        public static final int time=0x7f070073;

        public static final int title=0x7f070074;
    }
    public static final class integer {

        public static final int cancel_button_image_alpha=0x7f080000;

        public static final int status_bar_notification_info_maxnum=0x7f080001;
    }
    public static final class layout {

        public static final int action_bar=0x7f090000;

        public static final int action_bar_old=0x7f090001;

        public static final int app_license=0x7f090002;

        public static final int groups=0x7f090003;

        public static final int info=0x7f090004;

        public static final int item_group=0x7f090005;

        public static final int item_lang=0x7f090006;

        public static final int item_lang_footer=0x7f090007;

        public static final int item_lang_phrase=0x7f090008;

        public static final int item_phrase=0x7f090009;

        public static final int item_phrase_page=0x7f09000a;

        public static final int item_phrase_page_old=0x7f09000b;

        public static final int item_search_footer=0x7f09000c;

        public static final int item_theme=0x7f09000d;

        public static final int lang_all=0x7f09000e;

        public static final int lang_select=0x7f09000f;

        public static final int main=0x7f090010;

        public static final int main_2pane=0x7f090011;

        public static final int notification=0x7f090012;

        public static final int notification_action=0x7f090013;

        public static final int notification_action_tombstone=0x7f090014;

        public static final int notification_media_action=0x7f090015;

        public static final int notification_media_cancel_action=0x7f090016;

        public static final int notification_template_big_media=0x7f090017;

        public static final int notification_template_big_media_custom=0x7f090018;

        public static final int notification_template_big_media_narrow=0x7f090019;

        public static final int notification_template_big_media_narrow_custom=0x7f09001a;

        public static final int notification_template_custom_big=0x7f09001b;

        public static final int notification_template_icon_group=0x7f09001c;

        public static final int notification_template_lines_media=0x7f09001d;

        public static final int notification_template_media=0x7f09001e;

        public static final int notification_template_media_custom=0x7f09001f;

        public static final int notification_template_part_chronometer=0x7f090020;

        public static final int notification_template_part_time=0x7f090021;

        public static final int phrase_lang=0x7f090022;

        public static final int phrase_learn=0x7f090023;

        public static final int phrase_view=0x7f090024;

        public static final int phrases=0x7f090025;

        public static final int phrases_fav=0x7f090026;

        public static final int reg=0x7f090027;

        public static final int search=0x7f090028;

        public static final int settings=0x7f090029;

        public static final int start=0x7f09002a;

        public static final int sync=0x7f09002b;

        public static final int themes=0x7f09002c;
    }
    public static final class menu {

        public static final int menu_fav=0x7f0a0000;

        public static final int menu_lang=0x7f0a0001;

        public static final int menu_themes=0x7f0a0002;
    }
    public static final class string {

        public static final int about_email=0x7f0b0000;

        public static final int about_message=0x7f0b0001;

        public static final int about_privacy=0x7f0b0002;

        public static final int about_text1=0x7f0b0003;

        public static final int about_text2=0x7f0b0004;

        public static final int about_text3=0x7f0b0005;

        public static final int about_text4=0x7f0b0006;

        public static final int about_text5=0x7f0b0007;

        public static final int about_url=0x7f0b0008;

        public static final int about_url_privacy=0x7f0b0009;

        public static final int app_name=0x7f0b000a;

        public static final int auth_error=0x7f0b000b;

        public static final int auth_login=0x7f0b000c;

        public static final int auth_passwd=0x7f0b000d;

        public static final int btn_back=0x7f0b000e;

        public static final int btn_load=0x7f0b000f;

        public static final int btn_reset=0x7f0b0010;

        public static final int btn_select=0x7f0b0011;

        public static final int default_lang=0x7f0b0012;

        public static final int default_lang_select=0x7f0b0013;

        public static final int default_lang_text=0x7f0b0014;

        public static final int dialog_broken=0x7f0b0015;

        public static final int dialog_buy=0x7f0b0016;

        public static final int dialog_cancel=0x7f0b0017;

        public static final int dialog_close=0x7f0b0018;

        public static final int dialog_conn_fail=0x7f0b0019;

        public static final int dialog_conn_fail_first=0x7f0b001a;

        public static final int dialog_continue=0x7f0b001b;

        public static final int dialog_db_fail=0x7f0b001c;

        public static final int dialog_delete=0x7f0b001d;

        public static final int dialog_error=0x7f0b001e;

        public static final int dialog_hint=0x7f0b001f;

        public static final int dialog_lang_delete=0x7f0b0020;

        public static final int dialog_learn=0x7f0b0021;

        public static final int dialog_license=0x7f0b0022;

        public static final int dialog_license_text=0x7f0b0023;

        public static final int dialog_load=0x7f0b0024;

        public static final int dialog_load_fail=0x7f0b0025;

        public static final int dialog_load_first=0x7f0b0026;

        public static final int dialog_load_prompt=0x7f0b0027;

        public static final int dialog_ok=0x7f0b0028;

        public static final int dialog_promocode=0x7f0b0029;

        public static final int dialog_promocode_error=0x7f0b002a;

        public static final int dialog_sd_fail=0x7f0b002b;

        public static final int dialog_sd_freespace_fail=0x7f0b002c;

        public static final int fav_empty=0x7f0b002d;

        public static final int favorites=0x7f0b002e;

        public static final int fb_link=0x7f0b002f;

        public static final int fb_title=0x7f0b0030;

        public static final int illustrations_update=0x7f0b0031;

        public static final int info=0x7f0b0032;

        public static final int info_site_url=0x7f0b0033;

        public static final int lang_available=0x7f0b0034;

        public static final int lang_installed=0x7f0b0035;

        public static final int language_list_empty=0x7f0b0036;

        public static final int language_select=0x7f0b0037;

        public static final int language_select_other=0x7f0b0038;

        public static final int language_setup=0x7f0b0039;

        public static final int languages=0x7f0b003a;

        public static final int learn=0x7f0b003b;

        public static final int lexi=0x7f0b003c;

        public static final int load=0x7f0b003d;

        public static final int locale=0x7f0b003e;

        public static final int menu_delete=0x7f0b003f;

        public static final int menu_share=0x7f0b0040;

        public static final int of=0x7f0b0041;

        public static final int reg=0x7f0b0042;

        public static final int reg_condition=0x7f0b0043;

        public static final int reg_confirm=0x7f0b0044;

        public static final int reg_email=0x7f0b0045;

        public static final int reg_error=0x7f0b0046;

        public static final int reg_error_email=0x7f0b0047;

        public static final int reg_fname=0x7f0b0048;

        public static final int reg_hint=0x7f0b0049;

        public static final int reg_lname=0x7f0b004a;

        public static final int reg_news=0x7f0b004b;

        public static final int reg_passwd=0x7f0b004c;

        public static final int sd_path=0x7f0b004d;

        public static final int search_empty=0x7f0b004e;

        public static final int search_hint=0x7f0b004f;

        public static final int search_large=0x7f0b0050;

        public static final int search_result=0x7f0b0051;

        public static final int settings=0x7f0b0052;

        public static final int share_dialog_fb=0x7f0b0053;

        public static final int share_dialog_other=0x7f0b0054;

        public static final int share_message=0x7f0b0055;

        public static final int share_subject=0x7f0b0056;

        public static final int size_kb=0x7f0b0057;

        public static final int size_mb=0x7f0b0058;

        public static final int status_bar_notification_info_overflow=0x7f0b0059;

        public static final int sync=0x7f0b005a;

        public static final int sync_done=0x7f0b005b;

        public static final int sync_download=0x7f0b005c;

        public static final int sync_error=0x7f0b005d;

        public static final int sync_fav=0x7f0b005e;

        public static final int sync_hint=0x7f0b005f;

        public static final int sync_join=0x7f0b0060;

        public static final int sync_reset=0x7f0b0061;

        public static final int sync_upload=0x7f0b0062;

        public static final int themes=0x7f0b0063;

        public static final int update=0x7f0b0064;

        public static final int url=0x7f0b0065;

        public static final int url_gcm=0x7f0b0066;

        public static final int url_graphics=0x7f0b0067;

        public static final int url_reg=0x7f0b0068;

        public static final int url_share_img=0x7f0b0069;

        public static final int url_sync=0x7f0b006a;
    }
    public static final class style {

        public static final int AppBaseTheme=0x7f0c0000;

        public static final int AppNotificationTheme=0x7f0c0001;

        public static final int AppTheme=0x7f0c0002;

        public static final int TextAppearance_Compat_Notification=0x7f0c0003;

        public static final int TextAppearance_Compat_Notification_Info=0x7f0c0004;

        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0c0005;

        public static final int TextAppearance_Compat_Notification_Line2=0x7f0c0006;

        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0c0007;

        public static final int TextAppearance_Compat_Notification_Media=0x7f0c0008;

        public static final int TextAppearance_Compat_Notification_Time=0x7f0c0009;

        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0c000a;

        public static final int TextAppearance_Compat_Notification_Title=0x7f0c000b;

        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0c000c;

        public static final int Widget_Compat_NotificationActionContainer=0x7f0c000d;

        public static final int Widget_Compat_NotificationActionText=0x7f0c000e;

        public static final int windowTitleBackgroundStyle=0x7f0c000f;
    }
    public static final class styleable {
        public static final int[] FontFamily={ 0x7f020001, 0x7f020002, 0x7f020003, 0x7f020004, 0x7f020005, 0x7f020006 };
        public static final int[] FontFamilyFont={ 0x7f020000, 0x7f020007, 0x7f020008 };

        public static final int FontFamily_fontProviderAuthority=0;

        public static final int FontFamily_fontProviderCerts=1;

        public static final int FontFamily_fontProviderFetchStrategy=2;

        public static final int FontFamily_fontProviderFetchTimeout=3;

        public static final int FontFamily_fontProviderPackage=4;

        public static final int FontFamily_fontProviderQuery=5;

        public static final int FontFamilyFont_font=0;

        public static final int FontFamilyFont_fontStyle=1;

        public static final int FontFamilyFont_fontWeight=2;
    }
}

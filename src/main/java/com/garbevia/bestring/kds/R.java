package com.garbevia.bestring.kds;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int kds_alert = 0x7f050035;

        public static int kds_alert_ink = 0x7f050036;

        public static int kds_alert_text = 0x7f050037;

        public static int kds_field = 0x7f050038;

        public static int kds_focus = 0x7f050039;

        public static int kds_hair = 0x7f05003a;

        public static int kds_info = 0x7f05003b;

        public static int kds_info_ink = 0x7f05003c;

        public static int kds_ink = 0x7f05003d;

        public static int kds_ink2 = 0x7f05003e;

        public static int kds_ok = 0x7f05003f;

        public static int kds_paper = 0x7f050040;

        public static int kds_ready = 0x7f050041;

        public static int kds_ready_ink = 0x7f050042;

        public static int kds_warn = 0x7f050043;

        public static int kds_warn_ink = 0x7f050044;
    }

    public static final class dimen {
        private dimen() {}

        public static int kds_act_gap = 0x7f060067;

        public static int kds_act_text = 0x7f060068;

        public static int kds_action_height = 0x7f060069;

        public static int kds_back_chevron = 0x7f06006a;

        public static int kds_back_min_width = 0x7f06006b;

        public static int kds_back_text = 0x7f06006c;

        public static int kds_badge_text = 0x7f06006d;

        public static int kds_band_height = 0x7f06006e;

        public static int kds_banner_hd = 0x7f06006f;

        public static int kds_banner_sub = 0x7f060070;

        public static int kds_bar_eyebrow = 0x7f060071;

        public static int kds_bar_height = 0x7f060072;

        public static int kds_bar_loc = 0x7f060073;

        public static int kds_bound = 0x7f060074;

        public static int kds_btn_lg_text = 0x7f060075;

        public static int kds_btn_md = 0x7f060076;

        public static int kds_build = 0x7f060077;

        public static int kds_cell = 0x7f060078;

        public static int kds_cell_caret = 0x7f060079;

        public static int kds_cell_text = 0x7f06007a;

        public static int kds_chrome_height = 0x7f06007b;

        public static int kds_code_line = 0x7f06007c;

        public static int kds_code_line_ready = 0x7f06007d;

        public static int kds_code_ready = 0x7f06007e;

        public static int kds_code_ticket = 0x7f06007f;

        public static int kds_count_l = 0x7f060080;

        public static int kds_count_n = 0x7f060081;

        public static int kds_count_width = 0x7f060082;

        public static int kds_detail_code = 0x7f060083;

        public static int kds_detail_label = 0x7f060084;

        public static int kds_detail_name = 0x7f060085;

        public static int kds_detail_name_under_code = 0x7f060086;

        public static int kds_detail_side = 0x7f060087;

        public static int kds_divider_w = 0x7f060088;

        public static int kds_elapsed = 0x7f060089;

        public static int kds_empty_headline = 0x7f06008a;

        public static int kds_empty_sub = 0x7f06008b;

        public static int kds_field_label = 0x7f06008c;

        public static int kds_field_text = 0x7f06008d;

        public static int kds_find_min_width = 0x7f06008e;

        public static int kds_find_text = 0x7f06008f;

        public static int kds_flag = 0x7f060090;

        public static int kds_gap_guard = 0x7f060091;

        public static int kds_glyph = 0x7f060092;

        public static int kds_hairline = 0x7f060093;

        public static int kds_health_act = 0x7f060094;

        public static int kds_health_act_w = 0x7f060095;

        public static int kds_health_lamp_w = 0x7f060096;

        public static int kds_health_mean = 0x7f060097;

        public static int kds_health_name = 0x7f060098;

        public static int kds_health_row_min = 0x7f060099;

        public static int kds_health_sheet_h = 0x7f06009a;

        public static int kds_item_line = 0x7f06009b;

        public static int kds_item_mod = 0x7f06009c;

        public static int kds_item_name = 0x7f06009d;

        public static int kds_item_qty = 0x7f06009e;

        public static int kds_items = 0x7f06009f;

        public static int kds_key_height = 0x7f0600a0;

        public static int kds_key_text = 0x7f0600a1;

        public static int kds_lamp_glyph = 0x7f0600a2;

        public static int kds_lamp_height = 0x7f0600a3;

        public static int kds_lamp_text = 0x7f0600a4;

        public static int kds_login_col = 0x7f0600a5;

        public static int kds_login_hd = 0x7f0600a6;

        public static int kds_mark_bar = 0x7f0600a7;

        public static int kds_mark_lg = 0x7f0600a8;

        public static int kds_mark_sm = 0x7f0600a9;

        public static int kds_menu_bar_h = 0x7f0600aa;

        public static int kds_menu_bar_w = 0x7f0600ab;

        public static int kds_menu_row = 0x7f0600ac;

        public static int kds_menu_width = 0x7f0600ad;

        public static int kds_more = 0x7f0600ae;

        public static int kds_more_below_clearance = 0x7f0600af;

        public static int kds_msg = 0x7f0600b0;

        public static int kds_name = 0x7f0600b1;

        public static int kds_name_line = 0x7f0600b2;

        public static int kds_navbar_id = 0x7f0600b3;

        public static int kds_pick_ask = 0x7f0600b4;

        public static int kds_pick_cap_align = 0x7f0600b5;

        public static int kds_pick_code = 0x7f0600b6;

        public static int kds_pick_eyebrow = 0x7f0600b7;

        public static int kds_pick_items = 0x7f0600b8;

        public static int kds_pick_name = 0x7f0600b9;

        public static int kds_pick_name_under_code = 0x7f0600ba;

        public static int kds_pick_primary = 0x7f0600bb;

        public static int kds_pick_qty = 0x7f0600bc;

        public static int kds_pick_secondary = 0x7f0600bd;

        public static int kds_pick_times = 0x7f0600be;

        public static int kds_pill = 0x7f0600bf;

        public static int kds_pos = 0x7f0600c0;

        public static int kds_pos_min_w = 0x7f0600c1;

        public static int kds_reason_height = 0x7f0600c2;

        public static int kds_reason_text = 0x7f0600c3;

        public static int kds_row_eyebrow = 0x7f0600c4;

        public static int kds_row_go = 0x7f0600c5;

        public static int kds_row_min_height = 0x7f0600c6;

        public static int kds_row_name = 0x7f0600c7;

        public static int kds_row_sub = 0x7f0600c8;

        public static int kds_sect_label = 0x7f0600c9;

        public static int kds_sect_value = 0x7f0600ca;

        public static int kds_sheet_narrow = 0x7f0600cb;

        public static int kds_sheet_title = 0x7f0600cc;

        public static int kds_sheet_width = 0x7f0600cd;

        public static int kds_sp1 = 0x7f0600ce;

        public static int kds_sp2 = 0x7f0600cf;

        public static int kds_sp3 = 0x7f0600d0;

        public static int kds_sp4 = 0x7f0600d1;

        public static int kds_sp5 = 0x7f0600d2;

        public static int kds_stale_rule = 0x7f0600d3;

        public static int kds_station_label_w = 0x7f0600d4;

        public static int kds_strip_height = 0x7f0600d5;

        public static int kds_ticket_body_height = 0x7f0600d6;

        public static int kds_ticket_gutter = 0x7f0600d7;

        public static int kds_ticket_hatch_w = 0x7f0600d8;

        public static int kds_ticket_height = 0x7f0600d9;

        public static int kds_ticket_meta = 0x7f0600da;

        public static int kds_ticket_pad = 0x7f0600db;

        public static int kds_ticket_pad_top = 0x7f0600dc;

        public static int kds_ticket_strip_gap = 0x7f0600dd;

        public static int kds_ticket_strip_height = 0x7f0600de;

        public static int kds_ticket_width = 0x7f0600df;

        public static int kds_tile_gap = 0x7f0600e0;

        public static int kds_tile_label = 0x7f0600e1;

        public static int kds_tile_state = 0x7f0600e2;

        public static int kds_undo_btn_w = 0x7f0600e3;

        public static int kds_undo_code = 0x7f0600e4;

        public static int kds_undo_row_h = 0x7f0600e5;

        public static int kds_undo_row_w = 0x7f0600e6;

        public static int kds_undo_text = 0x7f0600e7;

        public static int kds_undo_timer = 0x7f0600e8;

        public static int kds_undo_timer_w = 0x7f0600e9;

        public static int kds_void_box = 0x7f0600ea;

        public static int kds_void_box_glyph = 0x7f0600eb;

        public static int kds_void_name = 0x7f0600ec;

        public static int kds_void_row = 0x7f0600ed;

        public static int kds_void_sheet_height = 0x7f0600ee;

        public static int kds_void_sub = 0x7f0600ef;

        public static int kds_warn_hd = 0x7f0600f0;

        public static int kds_warn_sub = 0x7f0600f1;

        public static int kds_wordmark_lg = 0x7f0600f2;

        public static int kds_wordmark_sm = 0x7f0600f3;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_action_ghost = 0x7f07004f;

        public static int bg_action_ink = 0x7f070050;

        public static int bg_action_ready = 0x7f070051;

        public static int bg_button_back = 0x7f070052;

        public static int bg_button_danger = 0x7f070053;

        public static int bg_button_danger_fill = 0x7f070054;

        public static int bg_button_ink = 0x7f070055;

        public static int bg_button_lg = 0x7f070056;

        public static int bg_button_outline = 0x7f070057;

        public static int bg_button_outlined = 0x7f070058;

        public static int bg_button_ready = 0x7f070059;

        public static int bg_cell = 0x7f07005a;

        public static int bg_cell_focused = 0x7f07005b;

        public static int bg_choice_row = 0x7f07005c;

        public static int bg_count = 0x7f07005d;

        public static int bg_count_pressed = 0x7f07005e;

        public static int bg_count_tappable = 0x7f07005f;

        public static int bg_elapsed_filled = 0x7f070060;

        public static int bg_elapsed_late = 0x7f070061;

        public static int bg_elapsed_warn = 0x7f070062;

        public static int bg_error = 0x7f070063;

        public static int bg_field = 0x7f070064;

        public static int bg_health_row = 0x7f070065;

        public static int bg_key = 0x7f070066;

        public static int bg_menu_row = 0x7f070067;

        public static int bg_menu_row_danger = 0x7f070068;

        public static int bg_pane = 0x7f070069;

        public static int bg_pill = 0x7f07006a;

        public static int bg_pill_filled = 0x7f07006b;

        public static int bg_previous = 0x7f07006c;

        public static int bg_previous_disabled = 0x7f07006d;

        public static int bg_previous_pressed = 0x7f07006e;

        public static int bg_previous_tappable = 0x7f07006f;

        public static int bg_reason = 0x7f070070;

        public static int bg_reason_selected = 0x7f070071;

        public static int bg_sheet = 0x7f070072;

        public static int bg_ticket = 0x7f070073;

        public static int bg_ticket_ready = 0x7f070074;

        public static int bg_undo_row = 0x7f070075;

        public static int bg_void_box = 0x7f070076;

        public static int bg_void_box_selected = 0x7f070077;

        public static int bg_void_row = 0x7f070078;

        public static int bg_void_row_all = 0x7f070079;

        public static int bg_void_row_all_selected = 0x7f07007a;

        public static int bg_void_row_selected = 0x7f07007b;

        public static int bg_warnbox = 0x7f07007c;

        public static int brand_mark = 0x7f07007d;
    }

    public static final class id {
        private id() {}

        public static int andonStrip = 0x7f080047;

        public static int appMenu = 0x7f08004c;

        public static int approveCancel = 0x7f08004d;

        public static int approveCode = 0x7f08004e;

        public static int approveGo = 0x7f08004f;

        public static int approveMessage = 0x7f080050;

        public static int approveSub = 0x7f080051;

        public static int askBody = 0x7f080053;

        public static int askCancel = 0x7f080054;

        public static int askConfirm = 0x7f080055;

        public static int askMessage = 0x7f080056;

        public static int askTitle = 0x7f080057;

        public static int askWarn = 0x7f080058;

        public static int askWarnHead = 0x7f080059;

        public static int askWarnSub = 0x7f08005a;

        public static int backToQueue = 0x7f080060;

        public static int band = 0x7f080061;

        public static int bandSub = 0x7f080062;

        public static int bandTitle = 0x7f080063;

        public static int barAdminBadge = 0x7f080064;

        public static int barEyebrow = 0x7f080065;

        public static int barLocation = 0x7f080066;

        public static int bound = 0x7f080072;

        public static int brandMark = 0x7f080073;

        public static int build = 0x7f080074;

        public static int choices = 0x7f080080;

        public static int confirmCancel = 0x7f080085;

        public static int confirmDo = 0x7f080086;

        public static int confirmLines = 0x7f080087;

        public static int confirmRecorded = 0x7f080088;

        public static int confirmSub = 0x7f080089;

        public static int confirmTitle = 0x7f08008a;

        public static int confirmWarning = 0x7f08008b;

        public static int detailCode = 0x7f08009a;

        public static int detailElapsed = 0x7f08009b;

        public static int detailHandover = 0x7f08009c;

        public static int detailItemCount = 0x7f08009d;

        public static int detailItems = 0x7f08009e;

        public static int detailMoreBelow = 0x7f08009f;

        public static int detailName = 0x7f0800a0;

        public static int detailOrderedAt = 0x7f0800a1;

        public static int detailPane = 0x7f0800a2;

        public static int detailPosition = 0x7f0800a3;

        public static int detailPrimary = 0x7f0800a4;

        public static int detailSecondary = 0x7f0800a5;

        public static int detailState = 0x7f0800a6;

        public static int detailStateRow = 0x7f0800a7;

        public static int detailVoid = 0x7f0800a8;

        public static int detailVoidBlocked = 0x7f0800a9;

        public static int emptyHelp = 0x7f0800bf;

        public static int emptyState = 0x7f0800c0;

        public static int emptyTitle = 0x7f0800c1;

        public static int error = 0x7f0800c3;

        public static int field1 = 0x7f0800c6;

        public static int field2 = 0x7f0800c7;

        public static int findByCode = 0x7f0800c8;

        public static int findByName = 0x7f0800c9;

        public static int findCells = 0x7f0800ca;

        public static int findClose = 0x7f0800cb;

        public static int findDelete = 0x7f0800cc;

        public static int findHint = 0x7f0800cd;

        public static int findKeypad = 0x7f0800ce;

        public static int findOrder = 0x7f0800cf;

        public static int findResults = 0x7f0800d0;

        public static int formColumn = 0x7f0800d3;

        public static int headline = 0x7f0800dc;

        public static int healthAction = 0x7f0800dd;

        public static int healthClose = 0x7f0800de;

        public static int healthGlyph = 0x7f0800df;

        public static int healthLabel = 0x7f0800e0;

        public static int healthLamp = 0x7f0800e1;

        public static int healthMeaning = 0x7f0800e2;

        public static int healthName = 0x7f0800e3;

        public static int healthRows = 0x7f0800e4;

        public static int healthWord = 0x7f0800e5;

        public static int helpClose = 0x7f0800e6;

        public static int helpConnection = 0x7f0800e7;

        public static int helpDelayed = 0x7f0800e8;

        public static int helpDetected = 0x7f0800e9;

        public static int helpDetectedLabel = 0x7f0800ea;

        public static int helpDetectedSub = 0x7f0800eb;

        public static int helpNote = 0x7f0800ec;

        public static int helpRowLabel = 0x7f0800ed;

        public static int helpRowValue = 0x7f0800ee;

        public static int helpSend = 0x7f0800ef;

        public static int helpSentDone = 0x7f0800f0;

        public static int helpSentSub = 0x7f0800f1;

        public static int helpSentTitle = 0x7f0800f2;

        public static int helpTablet = 0x7f0800f3;

        public static int label1 = 0x7f080108;

        public static int label2 = 0x7f080109;

        public static int lamp = 0x7f08010a;

        public static int lampGlyph = 0x7f08010b;

        public static int lampWord = 0x7f08010c;

        public static int lineModifiers = 0x7f080112;

        public static int lineName = 0x7f080113;

        public static int lineQty = 0x7f080114;

        public static int menuClose = 0x7f08011a;

        public static int menuRowLabel = 0x7f08011b;

        public static int menuRowValue = 0x7f08011c;

        public static int menuRows = 0x7f08011d;

        public static int navbarId = 0x7f080122;

        public static int newCount = 0x7f080126;

        public static int newCountN = 0x7f080127;

        public static int pickupAsk = 0x7f08013a;

        public static int pickupButtonGap = 0x7f08013b;

        public static int pickupCode = 0x7f08013c;

        public static int pickupConfirm = 0x7f08013d;

        public static int pickupDestination = 0x7f08013e;

        public static int pickupFacts = 0x7f08013f;

        public static int pickupItemCount = 0x7f080140;

        public static int pickupItems = 0x7f080141;

        public static int pickupMoreBelow = 0x7f080142;

        public static int pickupName = 0x7f080143;

        public static int pickupNoCode = 0x7f080144;

        public static int pickupPane = 0x7f080145;

        public static int pickupWarning = 0x7f080146;

        public static int queueCounts = 0x7f08014c;

        public static int queueList = 0x7f08014d;

        public static int readyCount = 0x7f080150;

        public static int readyCountN = 0x7f080151;

        public static int resultClose = 0x7f080154;

        public static int resultMessage = 0x7f080155;

        public static int resultTitle = 0x7f080156;

        public static int rowEyebrow = 0x7f08015b;

        public static int rowName = 0x7f08015c;

        public static int rowSub = 0x7f08015d;

        public static int startedCountN = 0x7f080186;

        public static int stationAction = 0x7f080189;

        public static int stationClose = 0x7f08018a;

        public static int stationLockNote = 0x7f08018b;

        public static int stationRowLabel = 0x7f08018c;

        public static int stationRowValue = 0x7f08018d;

        public static int stationRows = 0x7f08018e;

        public static int stationSwitchClerk = 0x7f08018f;

        public static int submit = 0x7f080192;

        public static int ticketActionPrimary = 0x7f0801a7;

        public static int ticketActionSecondary = 0x7f0801a8;

        public static int ticketBody = 0x7f0801a9;

        public static int ticketCard = 0x7f0801aa;

        public static int ticketCode = 0x7f0801ab;

        public static int ticketDestination = 0x7f0801ac;

        public static int ticketElapsed = 0x7f0801ad;

        public static int ticketFlag = 0x7f0801ae;

        public static int ticketItems = 0x7f0801af;

        public static int ticketMore = 0x7f0801b0;

        public static int ticketName = 0x7f0801b1;

        public static int ticketPos = 0x7f0801b2;

        public static int ticketStaleRule = 0x7f0801b3;

        public static int ticketWorkingStripe = 0x7f0801b4;

        public static int tileConnection = 0x7f0801b5;

        public static int tileFlow = 0x7f0801b6;

        public static int tileGlyph = 0x7f0801b7;

        public static int tileLabel = 0x7f0801b8;

        public static int tileState = 0x7f0801b9;

        public static int tileTimeliness = 0x7f0801ba;

        public static int undoAction = 0x7f0801c6;

        public static int undoText = 0x7f0801c7;

        public static int undoTimer = 0x7f0801c8;

        public static int undoTray = 0x7f0801c9;

        public static int voidCancel = 0x7f0801d5;

        public static int voidClose = 0x7f0801d6;

        public static int voidContinue = 0x7f0801d7;

        public static int voidLines = 0x7f0801d8;

        public static int voidMessage = 0x7f0801d9;

        public static int voidReasons = 0x7f0801da;

        public static int voidRowBox = 0x7f0801db;

        public static int voidRowName = 0x7f0801dc;

        public static int voidRowSub = 0x7f0801dd;

        public static int voidTitle = 0x7f0801de;

        public static int voidWholeRow = 0x7f0801df;

        public static int wordmark = 0x7f0801e2;

        public static int working = 0x7f0801e3;

        public static int workingLabel = 0x7f0801e4;

        public static int workingSpinner = 0x7f0801e5;
    }

    public static final class layout {
        private layout() {}

        public static int activity_detail = 0x7f0b001c;

        public static int activity_pickup = 0x7f0b001d;

        public static int activity_queue = 0x7f0b001e;

        public static int activity_signin = 0x7f0b001f;

        public static int item_choice_row = 0x7f0b0023;

        public static int item_detail_line = 0x7f0b0024;

        public static int item_health_row = 0x7f0b0025;

        public static int item_help_row = 0x7f0b0026;

        public static int item_menu_row = 0x7f0b0027;

        public static int item_pickup_line = 0x7f0b0028;

        public static int item_queue_ticket = 0x7f0b0029;

        public static int item_station_row = 0x7f0b002a;

        public static int item_undo_row = 0x7f0b002b;

        public static int item_void_row = 0x7f0b002c;

        public static int sheet_find = 0x7f0b0036;

        public static int sheet_health = 0x7f0b0037;

        public static int sheet_help = 0x7f0b0038;

        public static int sheet_help_sent = 0x7f0b0039;

        public static int sheet_menu = 0x7f0b003a;

        public static int sheet_station = 0x7f0b003b;

        public static int sheet_station_ask = 0x7f0b003c;

        public static int sheet_void = 0x7f0b003d;

        public static int sheet_void_approve = 0x7f0b003e;

        public static int sheet_void_confirm = 0x7f0b003f;

        public static int sheet_void_result = 0x7f0b0040;

        public static int view_andon_strip = 0x7f0b0042;

        public static int view_andon_tile = 0x7f0b0043;

        public static int view_top_bar = 0x7f0b0044;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class plurals {
        private plurals() {}

        public static int kds_station_still_open = 0x7f0d0000;

        public static int kds_ticket_item_count = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0024;

        public static int firebase_database_url = 0x7f0f0026;

        public static int gcm_defaultSenderId = 0x7f0f0027;

        public static int google_api_key = 0x7f0f0028;

        public static int google_app_id = 0x7f0f0029;

        public static int google_crash_reporting_api_key = 0x7f0f002a;

        public static int google_storage_bucket = 0x7f0f002b;

        public static int help_slack_webhook_url = 0x7f0f002c;

        public static int kds_act_cloud_stop = 0x7f0f002d;

        public static int kds_act_cloud_warn = 0x7f0f002e;

        public static int kds_act_internet_stop = 0x7f0f002f;

        public static int kds_act_internet_warn = 0x7f0f0030;

        public static int kds_act_local_stop = 0x7f0f0031;

        public static int kds_act_local_warn = 0x7f0f0032;

        public static int kds_act_unknown = 0x7f0f0033;

        public static int kds_act_wifi_stop = 0x7f0f0034;

        public static int kds_act_wifi_warn = 0x7f0f0035;

        public static int kds_action_deliver = 0x7f0f0036;

        public static int kds_action_hand_over = 0x7f0f0037;

        public static int kds_action_ready = 0x7f0f0038;

        public static int kds_action_start = 0x7f0f0039;

        public static int kds_approve = 0x7f0f003a;

        public static int kds_area_connection = 0x7f0f003b;

        public static int kds_area_flow = 0x7f0f003c;

        public static int kds_area_timeliness = 0x7f0f003d;

        public static int kds_ask_for_code = 0x7f0f003e;

        public static int kds_back_chevron = 0x7f0f003f;

        public static int kds_back_to_cooking = 0x7f0f0040;

        public static int kds_back_to_new = 0x7f0f0041;

        public static int kds_back_to_queue = 0x7f0f0042;

        public static int kds_badge_admin = 0x7f0f0043;

        public static int kds_band_stop_sub = 0x7f0f0044;

        public static int kds_band_stop_title = 0x7f0f0045;

        public static int kds_band_unknown_sub = 0x7f0f0046;

        public static int kds_band_unknown_title = 0x7f0f0047;

        public static int kds_band_warn_sub = 0x7f0f0048;

        public static int kds_band_warn_title = 0x7f0f0049;

        public static int kds_bar_eyebrow_placeholder = 0x7f0f004a;

        public static int kds_bar_location_placeholder = 0x7f0f004b;

        public static int kds_brand_mark = 0x7f0f004c;

        public static int kds_build_line = 0x7f0f004d;

        public static int kds_cancel = 0x7f0f004e;

        public static int kds_chevron = 0x7f0f004f;

        public static int kds_close = 0x7f0f0050;

        public static int kds_cloud_ok = 0x7f0f0051;

        public static int kds_cloud_stop = 0x7f0f0052;

        public static int kds_conn_label = 0x7f0f0053;

        public static int kds_conn_ok = 0x7f0f0054;

        public static int kds_continue = 0x7f0f0055;

        public static int kds_delete = 0x7f0f0056;

        public static int kds_deliver_it = 0x7f0f0057;

        public static int kds_detail_clerk_label = 0x7f0f0058;

        public static int kds_detail_delivered = 0x7f0f0059;

        public static int kds_detail_delivered_label = 0x7f0f005a;

        public static int kds_detail_destination_label = 0x7f0f005b;

        public static int kds_detail_handed_label = 0x7f0f005c;

        public static int kds_detail_handed_over = 0x7f0f005d;

        public static int kds_detail_in_line_label = 0x7f0f005e;

        public static int kds_detail_messaging_failed = 0x7f0f005f;

        public static int kds_detail_messaging_label = 0x7f0f0060;

        public static int kds_detail_messaging_no_number = 0x7f0f0061;

        public static int kds_detail_messaging_none = 0x7f0f0062;

        public static int kds_detail_messaging_off = 0x7f0f0063;

        public static int kds_detail_messaging_on = 0x7f0f0064;

        public static int kds_detail_move_back_refused = 0x7f0f0065;

        public static int kds_detail_no_texts = 0x7f0f0066;

        public static int kds_detail_ordered_label = 0x7f0f0067;

        public static int kds_detail_station_label = 0x7f0f0068;

        public static int kds_detail_text_failed = 0x7f0f0069;

        public static int kds_detail_text_kind_cancelled = 0x7f0f006a;

        public static int kds_detail_text_kind_ready = 0x7f0f006b;

        public static int kds_detail_text_kind_received = 0x7f0f006c;

        public static int kds_detail_text_no_consent = 0x7f0f006d;

        public static int kds_detail_text_no_number = 0x7f0f006e;

        public static int kds_detail_text_opted_out = 0x7f0f006f;

        public static int kds_detail_unknown = 0x7f0f0070;

        public static int kds_detail_voided = 0x7f0f0071;

        public static int kds_detail_voided_label = 0x7f0f0072;

        public static int kds_detail_waiting_label = 0x7f0f0073;

        public static int kds_display_automatic = 0x7f0f0074;

        public static int kds_display_day = 0x7f0f0075;

        public static int kds_display_night = 0x7f0f0076;

        public static int kds_done = 0x7f0f0077;

        public static int kds_dot_sep = 0x7f0f0078;

        public static int kds_empty_degraded_help = 0x7f0f0079;

        public static int kds_empty_degraded_title = 0x7f0f007a;

        public static int kds_empty_never_fetched_help = 0x7f0f007b;

        public static int kds_empty_never_fetched_title = 0x7f0f007c;

        public static int kds_empty_quiet_help = 0x7f0f007d;

        public static int kds_empty_quiet_title = 0x7f0f007e;

        public static int kds_empty_stale_help = 0x7f0f007f;

        public static int kds_empty_stale_title = 0x7f0f0080;

        public static int kds_empty_unknown_help = 0x7f0f0081;

        public static int kds_empty_unknown_title = 0x7f0f0082;

        public static int kds_empty_unreachable_help = 0x7f0f0083;

        public static int kds_empty_unreachable_title = 0x7f0f0084;

        public static int kds_env_label = 0x7f0f0085;

        public static int kds_err_cannot_verify = 0x7f0f0086;

        public static int kds_err_clerk = 0x7f0f0087;

        public static int kds_err_company = 0x7f0f0088;

        public static int kds_err_no_locations = 0x7f0f0089;

        public static int kds_err_not_assigned = 0x7f0f008a;

        public static int kds_err_request_rejected = 0x7f0f008b;

        public static int kds_err_unreachable = 0x7f0f008c;

        public static int kds_err_unreachable_named = 0x7f0f008d;

        public static int kds_find_by_code = 0x7f0f008e;

        public static int kds_find_by_name = 0x7f0f008f;

        public static int kds_find_delivered = 0x7f0f0090;

        public static int kds_find_handed_over = 0x7f0f0091;

        public static int kds_find_hint = 0x7f0f0092;

        public static int kds_find_name_hint = 0x7f0f0093;

        public static int kds_find_no_match = 0x7f0f0094;

        public static int kds_find_no_open_orders = 0x7f0f0095;

        public static int kds_find_order = 0x7f0f0096;

        public static int kds_find_ordered = 0x7f0f0097;

        public static int kds_find_previous = 0x7f0f0098;

        public static int kds_find_previous_loading = 0x7f0f0099;

        public static int kds_find_previous_none = 0x7f0f009a;

        public static int kds_find_searching = 0x7f0f009b;

        public static int kds_find_unreachable = 0x7f0f009c;

        public static int kds_find_was_voided = 0x7f0f009d;

        public static int kds_flow_arriving = 0x7f0f009e;

        public static int kds_flow_closed = 0x7f0f009f;

        public static int kds_flow_closed_open = 0x7f0f00a0;

        public static int kds_flow_none_for = 0x7f0f00a1;

        public static int kds_flow_not_monitoring = 0x7f0f00a2;

        public static int kds_flow_unknown = 0x7f0f00a3;

        public static int kds_glyph_ok = 0x7f0f00a4;

        public static int kds_glyph_stop = 0x7f0f00a5;

        public static int kds_glyph_unknown = 0x7f0f00a6;

        public static int kds_glyph_warn = 0x7f0f00a7;

        public static int kds_hand_it_over = 0x7f0f00a8;

        public static int kds_health_cloud_ok = 0x7f0f00a9;

        public static int kds_health_cloud_stop = 0x7f0f00aa;

        public static int kds_health_flow_act_ok = 0x7f0f00ab;

        public static int kds_health_flow_act_stop = 0x7f0f00ac;

        public static int kds_health_flow_act_stop_delivery = 0x7f0f00ad;

        public static int kds_health_flow_act_unknown = 0x7f0f00ae;

        public static int kds_health_flow_act_warn = 0x7f0f00af;

        public static int kds_health_flow_not_monitoring = 0x7f0f00b0;

        public static int kds_health_flow_off = 0x7f0f00b1;

        public static int kds_health_flow_ok = 0x7f0f00b2;

        public static int kds_health_flow_stop = 0x7f0f00b3;

        public static int kds_health_flow_unknown = 0x7f0f00b4;

        public static int kds_health_flow_warn = 0x7f0f00b5;

        public static int kds_health_group_connection = 0x7f0f00b6;

        public static int kds_health_group_service = 0x7f0f00b7;

        public static int kds_health_internet_ok = 0x7f0f00b8;

        public static int kds_health_internet_stop = 0x7f0f00b9;

        public static int kds_health_internet_warn = 0x7f0f00ba;

        public static int kds_health_local_ok = 0x7f0f00bb;

        public static int kds_health_local_stop = 0x7f0f00bc;

        public static int kds_health_local_warn = 0x7f0f00bd;

        public static int kds_health_normal = 0x7f0f00be;

        public static int kds_health_not_checked = 0x7f0f00bf;

        public static int kds_health_summary = 0x7f0f00c0;

        public static int kds_health_time_act_ok = 0x7f0f00c1;

        public static int kds_health_time_act_stop = 0x7f0f00c2;

        public static int kds_health_time_act_unknown = 0x7f0f00c3;

        public static int kds_health_time_act_warn = 0x7f0f00c4;

        public static int kds_health_time_ok = 0x7f0f00c5;

        public static int kds_health_time_stop = 0x7f0f00c6;

        public static int kds_health_time_unknown = 0x7f0f00c7;

        public static int kds_health_time_warn = 0x7f0f00c8;

        public static int kds_health_title = 0x7f0f00c9;

        public static int kds_health_unknown = 0x7f0f00ca;

        public static int kds_health_wifi_ok = 0x7f0f00cb;

        public static int kds_health_wifi_stop = 0x7f0f00cc;

        public static int kds_health_wifi_warn = 0x7f0f00cd;

        public static int kds_help_asset = 0x7f0f00ce;

        public static int kds_help_build = 0x7f0f00cf;

        public static int kds_help_delayed_body = 0x7f0f00d0;

        public static int kds_help_delayed_title = 0x7f0f00d1;

        public static int kds_help_group_connection = 0x7f0f00d2;

        public static int kds_help_group_detected = 0x7f0f00d3;

        public static int kds_help_group_note = 0x7f0f00d4;

        public static int kds_help_group_tablet = 0x7f0f00d5;

        public static int kds_help_intro = 0x7f0f00d6;

        public static int kds_help_link_degraded = 0x7f0f00d7;

        public static int kds_help_link_down = 0x7f0f00d8;

        public static int kds_help_link_unknown = 0x7f0f00d9;

        public static int kds_help_no_new = 0x7f0f00da;

        public static int kds_help_no_new_sub = 0x7f0f00db;

        public static int kds_help_none_selected = 0x7f0f00dc;

        public static int kds_help_not_signed_in = 0x7f0f00dd;

        public static int kds_help_note_hint = 0x7f0f00de;

        public static int kds_help_nothing = 0x7f0f00df;

        public static int kds_help_nothing_sub = 0x7f0f00e0;

        public static int kds_help_running_long = 0x7f0f00e1;

        public static int kds_help_running_long_sub = 0x7f0f00e2;

        public static int kds_help_saved_sub = 0x7f0f00e3;

        public static int kds_help_saved_title = 0x7f0f00e4;

        public static int kds_help_send = 0x7f0f00e5;

        public static int kds_help_sent_title = 0x7f0f00e6;

        public static int kds_help_station_closed = 0x7f0f00e7;

        public static int kds_help_station_closed_sub = 0x7f0f00e8;

        public static int kds_help_title = 0x7f0f00e9;

        public static int kds_item_count = 0x7f0f00ea;

        public static int kds_item_count_plural = 0x7f0f00eb;

        public static int kds_items_label = 0x7f0f00ec;

        public static int kds_label_clerk = 0x7f0f00ed;

        public static int kds_label_company = 0x7f0f00ee;

        public static int kds_label_password = 0x7f0f00ef;

        public static int kds_lamp_normal = 0x7f0f00f0;

        public static int kds_link_cloud = 0x7f0f00f1;

        public static int kds_link_down = 0x7f0f00f2;

        public static int kds_link_internet = 0x7f0f00f3;

        public static int kds_link_local = 0x7f0f00f4;

        public static int kds_link_slow = 0x7f0f00f5;

        public static int kds_link_unknown_word = 0x7f0f00f6;

        public static int kds_link_up = 0x7f0f00f7;

        public static int kds_link_wifi = 0x7f0f00f8;

        public static int kds_mark_ready = 0x7f0f00f9;

        public static int kds_menu = 0x7f0f00fa;

        public static int kds_menu_display = 0x7f0f00fb;

        public static int kds_menu_health = 0x7f0f00fc;

        public static int kds_menu_help = 0x7f0f00fd;

        public static int kds_menu_sign_out = 0x7f0f00fe;

        public static int kds_menu_sign_out_company = 0x7f0f00ff;

        public static int kds_menu_station = 0x7f0f0100;

        public static int kds_menu_title = 0x7f0f0101;

        public static int kds_more_below = 0x7f0f0102;

        public static int kds_more_items = 0x7f0f0103;

        public static int kds_new_label = 0x7f0f0104;

        public static int kds_new_refresh = 0x7f0f0105;

        public static int kds_no_code = 0x7f0f0106;

        public static int kds_no_code_ask = 0x7f0f0107;

        public static int kds_no_code_cancel = 0x7f0f0108;

        public static int kds_no_code_confirm = 0x7f0f0109;

        public static int kds_no_code_warning = 0x7f0f010a;

        public static int kds_number_in_line = 0x7f0f010b;

        public static int kds_order_label = 0x7f0f010c;

        public static int kds_ordered_at = 0x7f0f010d;

        public static int kds_qty = 0x7f0f010e;

        public static int kds_ready_label = 0x7f0f010f;

        public static int kds_reason_changed_mind = 0x7f0f0110;

        public static int kds_reason_made_in_error = 0x7f0f0111;

        public static int kds_reason_never_came = 0x7f0f0112;

        public static int kds_reason_out_of_item = 0x7f0f0113;

        public static int kds_severity_attention = 0x7f0f0114;

        public static int kds_severity_stopped = 0x7f0f0115;

        public static int kds_severity_unknown = 0x7f0f0116;

        public static int kds_sign_in = 0x7f0f0117;

        public static int kds_sign_out_company_body = 0x7f0f0118;

        public static int kds_sign_out_company_confirm = 0x7f0f0119;

        public static int kds_sign_out_company_title = 0x7f0f011a;

        public static int kds_signing_in_clerk = 0x7f0f011b;

        public static int kds_signing_in_company = 0x7f0f011c;

        public static int kds_start_cooking = 0x7f0f011d;

        public static int kds_started_label = 0x7f0f011e;

        public static int kds_state_cooking = 0x7f0f011f;

        public static int kds_state_not_started = 0x7f0f0120;

        public static int kds_state_picked_up = 0x7f0f0121;

        public static int kds_state_ready = 0x7f0f0122;

        public static int kds_station_admin_suffix = 0x7f0f0123;

        public static int kds_station_approve_sub = 0x7f0f0124;

        public static int kds_station_changed_closed = 0x7f0f0125;

        public static int kds_station_changed_open = 0x7f0f0126;

        public static int kds_station_clerk = 0x7f0f0127;

        public static int kds_station_close = 0x7f0f0128;

        public static int kds_station_close_body = 0x7f0f0129;

        public static int kds_station_close_confirm = 0x7f0f012a;

        public static int kds_station_close_title = 0x7f0f012b;

        public static int kds_station_company = 0x7f0f012c;

        public static int kds_station_event = 0x7f0f012d;

        public static int kds_station_location = 0x7f0f012e;

        public static int kds_station_open = 0x7f0f012f;

        public static int kds_station_open_body = 0x7f0f0130;

        public static int kds_station_open_confirm = 0x7f0f0131;

        public static int kds_station_open_orders = 0x7f0f0132;

        public static int kds_station_open_title = 0x7f0f0133;

        public static int kds_station_refused = 0x7f0f0134;

        public static int kds_station_reopen = 0x7f0f0135;

        public static int kds_station_server_locked = 0x7f0f0136;

        public static int kds_station_state_local = 0x7f0f0137;

        public static int kds_station_state_open = 0x7f0f0138;

        public static int kds_station_state_server = 0x7f0f0139;

        public static int kds_station_status = 0x7f0f013a;

        public static int kds_station_still_open_sub = 0x7f0f013b;

        public static int kds_station_still_open_sub_delivery = 0x7f0f013c;

        public static int kds_station_switch_clerk = 0x7f0f013d;

        public static int kds_station_title = 0x7f0f013e;

        public static int kds_station_unreachable = 0x7f0f013f;

        public static int kds_station_word_closed = 0x7f0f0140;

        public static int kds_station_word_ops = 0x7f0f0141;

        public static int kds_tag_working = 0x7f0f0142;

        public static int kds_time_nothing = 0x7f0f0143;

        public static int kds_time_oldest = 0x7f0f0144;

        public static int kds_time_unknown = 0x7f0f0145;

        public static int kds_times = 0x7f0f0146;

        public static int kds_undo_action = 0x7f0f0147;

        public static int kds_undo_nothing = 0x7f0f0148;

        public static int kds_undo_seconds = 0x7f0f0149;

        public static int kds_undo_text = 0x7f0f014a;

        public static int kds_undo_too_late = 0x7f0f014b;

        public static int kds_undo_unreachable = 0x7f0f014c;

        public static int kds_void = 0x7f0f014d;

        public static int kds_void_all = 0x7f0f014e;

        public static int kds_void_approve_sub = 0x7f0f014f;

        public static int kds_void_approve_title = 0x7f0f0150;

        public static int kds_void_blocked_cloud = 0x7f0f0151;

        public static int kds_void_blocked_delivered = 0x7f0f0152;

        public static int kds_void_blocked_picked_up = 0x7f0f0153;

        public static int kds_void_blocked_voided = 0x7f0f0154;

        public static int kds_void_cannot_undo = 0x7f0f0155;

        public static int kds_void_code_label = 0x7f0f0156;

        public static int kds_void_confirm_items = 0x7f0f0157;

        public static int kds_void_confirm_whole = 0x7f0f0158;

        public static int kds_void_items_unavailable = 0x7f0f0159;

        public static int kds_void_line = 0x7f0f015a;

        public static int kds_void_need_reason = 0x7f0f015b;

        public static int kds_void_not_configured = 0x7f0f015c;

        public static int kds_void_pending = 0x7f0f015d;

        public static int kds_void_pending_title = 0x7f0f015e;

        public static int kds_void_recorded_under = 0x7f0f015f;

        public static int kds_void_refused = 0x7f0f0160;

        public static int kds_void_rejected = 0x7f0f0161;

        public static int kds_void_rejected_title = 0x7f0f0162;

        public static int kds_void_requested = 0x7f0f0163;

        public static int kds_void_sending = 0x7f0f0164;

        public static int kds_void_sub = 0x7f0f0165;

        public static int kds_void_title = 0x7f0f0166;

        public static int kds_void_unreachable = 0x7f0f0167;

        public static int kds_void_warn_items = 0x7f0f0168;

        public static int kds_void_warn_whole = 0x7f0f0169;

        public static int kds_void_whole = 0x7f0f016a;

        public static int kds_void_whole_sub = 0x7f0f016b;

        public static int kds_void_why = 0x7f0f016c;

        public static int kds_where_working = 0x7f0f016d;

        public static int kds_which_event = 0x7f0f016e;

        public static int kds_wifi_none = 0x7f0f016f;

        public static int kds_wifi_ok = 0x7f0f0170;

        public static int kds_wifi_weak = 0x7f0f0171;

        public static int kds_wordmark = 0x7f0f0172;

        public static int kds_zero = 0x7f0f0173;

        public static int online_ordering_api_authentication = 0x7f0f0174;

        public static int online_ordering_api_url = 0x7f0f0175;

        public static int project_id = 0x7f0f0176;
    }
}

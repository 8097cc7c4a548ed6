package com.peldavia.energysaver;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ac_status_fan_bg = 0x7f020000;
        public static int ac_status_off_bg = 0x7f020001;
        public static int ac_status_on_bg = 0x7f020002;
        public static int button_primary = 0x7f020003;
        public static int button_rounded_blue = 0x7f020004;
        public static int button_rounded_green = 0x7f020005;
        public static int button_rounded_neutral = 0x7f020006;
        public static int card_bg = 0x7f020007;
        public static int connected_bg = 0x7f020008;
        public static int history_legend_background = 0x7f020009;
        public static int ic_ac_fan = 0x7f02000a;
        public static int ic_ac_off = 0x7f02000b;
        public static int ic_ac_on = 0x7f02000c;
        public static int ic_fan_blades = 0x7f02000d;
        public static int ic_group_app = 0x7f02000e;
        public static int ic_group_rf = 0x7f02000f;
        public static int ic_hds_learn = 0x7f020010;
        public static int ic_hds_section_absent = 0x7f020011;
        public static int ic_hds_section_calibration = 0x7f020012;
        public static int ic_hds_section_diagnostics = 0x7f020013;
        public static int ic_hds_section_distance = 0x7f020014;
        public static int ic_hds_section_history = 0x7f020015;
        public static int ic_hds_section_home = 0x7f020016;
        public static int ic_hds_section_learning = 0x7f020017;
        public static int ic_hds_section_presence = 0x7f020018;
        public static int ic_hds_test = 0x7f020019;
        public static int ic_hist_absent = 0x7f02001a;
        public static int ic_hist_ble = 0x7f02001b;
        public static int ic_hist_ble_off = 0x7f02001c;
        public static int ic_hist_cancel = 0x7f02001d;
        public static int ic_hist_cool = 0x7f02001e;
        public static int ic_hist_power = 0x7f02001f;
        public static int ic_hist_present = 0x7f020020;
        public static int ic_hist_restart = 0x7f020021;
        public static int ic_hist_timer = 0x7f020022;
        public static int ic_ir_cool_on = 0x7f020023;
        public static int ic_ir_learned = 0x7f020024;
        public static int ic_log_bluetooth = 0x7f020025;
        public static int ic_nav_control = 0x7f020026;
        public static int ic_nav_history = 0x7f020027;
        public static int ic_nav_learn = 0x7f020028;
        public static int ic_nav_log = 0x7f020029;
        public static int ic_nav_schedule = 0x7f02002a;
        public static int ic_power_off = 0x7f02002b;
        public static int ic_run_play = 0x7f02002c;
        public static int ic_run_power = 0x7f02002d;
        public static int ic_schedule_start = 0x7f02002e;
        public static int ic_schedule_stop = 0x7f02002f;
        public static int ic_settings_about = 0x7f020030;
        public static int ic_settings_access_code = 0x7f020031;
        public static int ic_settings_ble = 0x7f020032;
        public static int ic_settings_exit = 0x7f020033;
        public static int ic_settings_guide = 0x7f020034;
        public static int ic_settings_rename = 0x7f020035;
        public static int ic_settings_reset = 0x7f020036;
        public static int ic_settings_temp = 0x7f020037;
        public static int ic_stop_circle = 0x7f020038;
        public static int ic_stop_square = 0x7f020039;
        public static int ir_note_bg = 0x7f02003a;
        public static int settings_row_background = 0x7f02003b;
        private drawable() {}
    }

    public static final class color {
        public static int bg = 0x7f010000;
        public static int blue = 0x7f010001;
        public static int blue_dark = 0x7f010002;
        public static int card = 0x7f010003;
        public static int green = 0x7f010004;
        public static int muted = 0x7f010005;
        public static int text = 0x7f010006;
        private color() {}
    }

    public static final class style {
        public static int Card = 0x7f070000;
        public static int Theme_NbeEnergySaver = 0x7f070001;
        private style() {}
    }

    public static final class id {
        public static int about = 0x7f030000;
        public static int acLog = 0x7f030001;
        public static int acStatusIcon = 0x7f030002;
        public static int acStatusPanel = 0x7f030003;
        public static int acText = 0x7f030004;
        public static int adaptive = 0x7f030005;
        public static int bleName = 0x7f030006;
        public static int calMinus = 0x7f030007;
        public static int calPlus = 0x7f030008;
        public static int calValue = 0x7f030009;
        public static int clockText = 0x7f03000a;
        public static int closeApp = 0x7f03000b;
        public static int connection = 0x7f03000c;
        public static int content = 0x7f03000d;
        public static int controlConnection = 0x7f03000e;
        public static int controlDateTime = 0x7f03000f;
        public static int dayRow = 0x7f030010;
        public static int disableSchedule = 0x7f030011;
        public static int endTime = 0x7f030012;
        public static int factoryReset = 0x7f030013;
        public static int forceCountdown = 0x7f030014;
        public static int forceMinus = 0x7f030015;
        public static int forcePlus = 0x7f030016;
        public static int forceValue = 0x7f030017;
        public static int history6 = 0x7f030019;
        public static int history24 = 0x7f030018;
        public static int historyClear = 0x7f03001a;
        public static int irRows = 0x7f03001b;
        public static int manageDevices = 0x7f03001c;
        public static int rangeValues = 0x7f03001d;
        public static int reconnectBluetooth = 0x7f03001e;
        public static int runButton = 0x7f03001f;
        public static int runStateLabel = 0x7f030020;
        public static int runSwitch = 0x7f030021;
        public static int saveBleName = 0x7f030022;
        public static int settingsAccessCode = 0x7f030023;
        public static int settingsGear = 0x7f030024;
        public static int settingsRow0 = 0x7f030025;
        public static int settingsRow1 = 0x7f030026;
        public static int settingsRow2 = 0x7f030027;
        public static int settingsRow3 = 0x7f030028;
        public static int settingsRow4 = 0x7f030029;
        public static int settingsRow5 = 0x7f03002a;
        public static int settingsRow6 = 0x7f03002b;
        public static int settingsRow7 = 0x7f03002c;
        public static int startTime = 0x7f03002d;
        public static int stopButton = 0x7f03002e;
        public static int tabControl = 0x7f03002f;
        public static int tabHistory = 0x7f030030;
        public static int tabLearn = 0x7f030031;
        public static int tabLog = 0x7f030032;
        public static int tabSchedule = 0x7f030033;
        public static int tempChart = 0x7f030034;
        public static int tempRange = 0x7f030035;
        public static int tempText = 0x7f030036;
        public static int timeRow = 0x7f030037;
        public static int title = 0x7f030038;
        public static int userGuide = 0x7f030039;
        public static int jsonInput = 0x7f03003a;
        public static int sendJson = 0x7f03003b;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;
        public static int page_control = 0x7f040001;
        public static int page_history = 0x7f040002;
        public static int page_learn = 0x7f040003;
        public static int page_log = 0x7f040004;
        public static int page_main = 0x7f040005;
        public static int page_schedule = 0x7f040006;
        public static int page_settings = 0x7f040007;
        public static int page_settings_new = 0x7f040008;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        private string() {}
    }
}

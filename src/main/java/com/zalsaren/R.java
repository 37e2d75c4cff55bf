package com.zalsaren;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int audioMeter = 0x7f080053;
        public static int badgeStatus = 0x7f080058;
        public static int barSignal = 0x7f080059;
        public static int btnAudio = 0x7f080065;
        public static int btnClearLog = 0x7f080066;
        public static int btnConnect = 0x7f080067;
        public static int btnDirectory = 0x7f080068;
        public static int btnDown = 0x7f080069;
        public static int btnFastDown = 0x7f08006a;
        public static int btnFastUp = 0x7f08006b;
        public static int btnGo = 0x7f08006c;
        public static int btnHelp = 0x7f08006d;
        public static int btnMarkStation = 0x7f08006e;
        public static int btnNrDx = 0x7f08006f;
        public static int btnNrHifi = 0x7f080070;
        public static int btnNrPadrao = 0x7f080071;
        public static int btnNrVoz = 0x7f080072;
        public static int btnRec = 0x7f080073;
        public static int btnSaveFavorite = 0x7f080074;
        public static int btnServers = 0x7f080075;
        public static int btnSetSdr = 0x7f080076;
        public static int btnSetSdrManual = 0x7f080077;
        public static int btnSetStation = 0x7f080078;
        public static int btnSnapChannel = 0x7f080079;
        public static int btnToggleLog = 0x7f08007a;
        public static int btnUp = 0x7f08007b;
        public static int btnUpdateDismiss = 0x7f08007c;
        public static int btnUpdateDownload = 0x7f08007d;
        public static int ch100 = 0x7f08008d;
        public static int ch150 = 0x7f08008e;
        public static int ch200 = 0x7f08008f;
        public static int de50 = 0x7f0800ae;
        public static int de75 = 0x7f0800af;
        public static int inputFreq = 0x7f080107;
        public static int inputIp = 0x7f080108;
        public static int inputPort = 0x7f080109;
        public static int logContainer = 0x7f08011a;
        public static int map = 0x7f08011c;
        public static int mapDistance = 0x7f08011d;
        public static int mapHint = 0x7f08011e;
        public static int mapTitle = 0x7f08011f;
        public static int panelAudio = 0x7f080182;
        public static int panelBand = 0x7f080183;
        public static int panelConn = 0x7f080184;
        public static int panelSpec = 0x7f080185;
        public static int radioChannel = 0x7f080197;
        public static int radioDeemph = 0x7f080198;
        public static int recBanner = 0x7f08019a;
        public static int rowNrIntensity = 0x7f0801a3;
        public static int rowNrProfiles = 0x7f0801a4;
        public static int rowRds = 0x7f0801a5;
        public static int rowSignal = 0x7f0801a6;
        public static int seekGain = 0x7f0801bc;
        public static int seekNrCutoff = 0x7f0801bd;
        public static int seekVolume = 0x7f0801be;
        public static int spectrum = 0x7f0801d3;
        public static int switchNoiseReduction = 0x7f0801e9;
        public static int switchStereo = 0x7f0801ea;
        public static int tabAudio = 0x7f0801eb;
        public static int tabBand = 0x7f0801ec;
        public static int tabConn = 0x7f0801ed;
        public static int tabSpec = 0x7f0801ef;
        public static int tabs = 0x7f0801f0;
        public static int textChannelOffset = 0x7f080200;
        public static int textDeviceInfo = 0x7f080201;
        public static int textFrequency = 0x7f080203;
        public static int textGain = 0x7f080204;
        public static int textLog = 0x7f080205;
        public static int textLogHeader = 0x7f080206;
        public static int textNrCutoff = 0x7f080207;
        public static int textRdsInfo = 0x7f080208;
        public static int textRdsPs = 0x7f080209;
        public static int textRdsRt = 0x7f08020a;
        public static int textSignal = 0x7f08020b;
        public static int textStereoStatus = 0x7f08020f;
        public static int textThroughput = 0x7f080210;
        public static int textTuneRange = 0x7f080212;
        public static int updateBanner = 0x7f080233;
        public static int updateNotes = 0x7f080234;
        public static int updateTitle = 0x7f080235;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int activity_map = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001e;
        public static int audio_play = 0x7f0f0020;
        public static int audio_stop = 0x7f0f0021;
        public static int clear_log = 0x7f0f003f;
        public static int connect = 0x7f0f0042;
        public static int deemph = 0x7f0f0044;
        public static int disconnect = 0x7f0f0045;
        public static int freq_hint = 0x7f0f0058;
        public static int go = 0x7f0f0059;
        public static int hint_ip = 0x7f0f005c;
        public static int hint_port = 0x7f0f005d;
        public static int sec_audio = 0x7f0f00d7;
        public static int sec_connection = 0x7f0f00d8;
        public static int sec_frequency = 0x7f0f00d9;
        public static int sec_log = 0x7f0f00da;
        public static int status_connecting = 0x7f0f00e4;
        public static int status_offline = 0x7f0f00e5;
        public static int status_online = 0x7f0f00e6;
        public static int volume = 0x7f0f00e9;
    }

    public static final class style {
        private style() {}

        public static int Theme_ZalsaRen = 0x7f10020b;
        public static int Widget_ZalsaRen_Button = 0x7f1002e7;
        public static int Widget_ZalsaRen_NavButton = 0x7f1002e8;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f050019;
        public static int accent_amber = 0x7f05001a;
        public static int accent_green = 0x7f05001b;
        public static int bg = 0x7f050024;
        public static int muted = 0x7f0502f1;
        public static int on_surface = 0x7f0502f4;
        public static int status_connecting = 0x7f050303;
        public static int status_offline = 0x7f050304;
        public static int status_online = 0x7f050305;
        public static int surface = 0x7f050306;
    }
}

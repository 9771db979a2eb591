package com.example.smartphobos;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034897;

        private color() {
        }
    }

    public static final class drawable {
        public static int ball_indicator = 2131165306;
        public static int ball_indicator_green = 2131165307;
        public static int ball_indicator_red = 2131165308;
        public static int ball_indicator_yellow = 2131165309;
        public static int circle_button = 2131165318;
        public static int circle_button_reload = 2131165319;
        public static int circle_center = 2131165320;
        public static int circle_green = 2131165321;
        public static int circle_red = 2131165322;
        public static int circle_transparent = 2131165323;
        public static int circle_yellow = 2131165324;
        public static int detection_box = 2131165349;
        public static int drone = 2131165350;
        public static int drone_attack_icon = 2131165351;
        public static int drone_button = 2131165352;
        public static int drone_destruction_sheet = 2131165353;
        public static int drone_icon = 2131165354;
        public static int edit_text_background = 2131165355;
        public static int explosion_sheet = 2131165356;
        public static int ic_crosshair = 2131165368;
        public static int ic_launcher_background = 2131165370;
        public static int ic_launcher_foreground = 2131165371;
        public static int ic_menu = 2131165375;
        public static int lightning = 2131165382;
        public static int medkit = 2131165404;
        public static int powerup = 2131165456;
        public static int powerup_rare = 2131165457;
        public static int quit_button = 2131165458;
        public static int settings_button = 2131165459;
        public static int sm_background = 2131165460;
        public static int start_button = 2131165461;
        public static int weapon_icon = 2131165465;
        public static int zoom_progress = 2131165466;
        public static int zoom_progress_vertical = 2131165467;
        public static int zoom_thumb = 2131165468;

        private drawable() {
        }
    }

    public static final class id {
        public static int activeEffectsText = 2131230790;
        public static int altitudeSeekBar = 2131230799;
        public static int altitudeValue = 2131230800;
        public static int angleText = 2131230802;
        public static int attackButton = 2131230810;
        public static int ballIndicator = 2131230816;
        public static int batteryText = 2131230819;
        public static int cancelButton = 2131230833;
        public static int chargeBar = 2131230844;
        public static int chargeBarContainer = 2131230845;
        public static int clearLogsButton = 2131230850;
        public static int closeButton = 2131230855;
        public static int createSessionButton = 2131230871;
        public static int createSessionScroll = 2131230872;
        public static int deathHint = 2131230879;
        public static int deathTitle = 2131230880;
        public static int deathsText = 2131230881;
        public static int detectionBox = 2131230893;
        public static int droneBatteryText = 2131230910;
        public static int droneDamageText = 2131230911;
        public static int droneHealthText = 2131230912;
        public static int droneMap = 2131230913;
        public static int droneMaxCountText = 2131230914;
        public static int droneModeButton = 2131230915;
        public static int droneRadiusText = 2131230916;
        public static int droneRangeText = 2131230917;
        public static int droneRechargeText = 2131230918;
        public static int droneWarningIcon = 2131230919;
        public static int dronesCountText = 2131230920;
        public static int durationInput = 2131230922;
        public static int emptySessionsText = 2131230932;
        public static int exitButton = 2131230938;
        public static int fps = 2131230959;
        public static int healthBar = 2131230972;
        public static int healthText = 2131230973;
        public static int healthValueText = 2131230974;
        public static int instructionText = 2131230994;
        public static int joinButton = 2131230999;
        public static int killsText = 2131231002;
        public static int launchDroneButton = 2131231004;
        public static int lifetime = 2131231009;
        public static int lightningEffect = 2131231011;
        public static int loadingProgressBar = 2131231017;
        public static int logsTextView = 2131231018;
        public static int magnetRadiusText = 2131231020;
        public static int maxHealthValueText = 2131231046;
        public static int medInterval = 2131231047;
        public static int medMax = 2131231048;
        public static int medStart = 2131231049;
        public static int menuButton = 2131231050;
        public static int menuExit = 2131231051;
        public static int menuInventory = 2131231052;
        public static int menuLogs = 2131231053;
        public static int minDistItems = 2131231056;
        public static int minDistPlayers = 2131231057;
        public static int newGameButton = 2131231100;
        public static int nicknameInput = 2131231101;
        public static int ownerIcon = 2131231130;
        public static int passwordIcon = 2131231137;
        public static int playerNameText = 2131231145;
        public static int playersCountText = 2131231146;
        public static int powInterval = 2131231149;
        public static int powMax = 2131231150;
        public static int powStart = 2131231151;
        public static int previewView = 2131231153;
        public static int quitButton = 2131231156;
        public static int radiusSeek = 2131231158;
        public static int radiusValue = 2131231159;
        public static int rankText = 2131231160;
        public static int reasonText = 2131231162;
        public static int resurrectButton = 2131231165;
        public static int rifleDamageText = 2131231167;
        public static int rifleDistanceText = 2131231168;
        public static int saveButton = 2131231176;
        public static int scoreLimitInput = 2131231181;
        public static int scoreText = 2131231182;
        public static int scoreboardRecyclerView = 2131231183;
        public static int scrollView = 2131231188;
        public static int sessionIdInput = 2131231203;
        public static int sessionIdText = 2131231204;
        public static int sessionNameInput = 2131231205;
        public static int sessionNameText = 2131231206;
        public static int sessionPasswordInput = 2131231207;
        public static int sessionsRecyclerView = 2131231208;
        public static int settingsButton = 2131231209;
        public static int shieldValueText = 2131231212;
        public static int shotLine = 2131231214;
        public static int startButton = 2131231240;
        public static int statusText = 2131231246;
        public static int versionText = 2131231307;
        public static int weaponSelectButton = 2131231318;
        public static int winnerText = 2131231321;
        public static int zeusCooldownText = 2131231330;
        public static int zeusDamageText = 2131231331;
        public static int zeusLeftPanel = 2131231332;
        public static int zeusMap = 2131231333;
        public static int zeusMapContainer = 2131231334;
        public static int zoneMap = 2131231335;
        public static int zoomLevelText = 2131231336;
        public static int zoomSeekBar = 2131231337;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_death = 2131427356;
        public static int activity_drone = 2131427357;
        public static int activity_inventory = 2131427358;
        public static int activity_lobby = 2131427359;
        public static int activity_logs = 2131427360;
        public static int activity_reload = 2131427361;
        public static int activity_results = 2131427362;
        public static int activity_rifle = 2131427363;
        public static int activity_settings = 2131427364;
        public static int activity_start = 2131427365;
        public static int activity_zeus_summon = 2131427366;
        public static int dialog_create_session = 2131427383;
        public static int item_scoreboard = 2131427386;
        public static int item_session = 2131427387;
        public static int item_session_player = 2131427388;
        public static int menu_dropdown = 2131427408;
        public static int player_stats_panel = 2131427447;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int sph = 2131558400;
        public static int sph_foreground = 2131558401;
        public static int sph_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int map_style = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_SmartPhobos = 2131820664;
        public static int Theme_SmartPhobos = 2131821173;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}

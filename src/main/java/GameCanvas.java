import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
    private static SoundPlayer soundPlayer;
    private static GameScreen gameScreen;
    private static long attackFlags;
    private static GameData gameData;
    private static int screenW = 0;
    private static int screenH = 0;
    private static int currentState = -1;
    private static boolean resumed = false;
    private static boolean paused = false;
    private static Random random = null;
    private static int tickCount = 0;
    public static int frameRate = 60;
    public static int screenState = 0;
    public static int levelState = 0;
    public static int subState = 0;
    private static int[] slotOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static int[] slotOrderBackup = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static int boardX = 0;
    private static int boardY = 0;
    private static int pendingLevel = 0;
    private static int currentLevel = 0;
    private static int menuIndex = -1;
    private static int[] fontCharMap = null;
    private static int[] fontWidths = null;
    private static int[] fontHeights = null;
    private static int[] fontOffsets = null;
    private static int[] palette = null;
    private static int topRightX = 0;
    private static int topRightY = 0;
    private static int topLeftX = 0;
    private static int topLeftY = 0;
    private static int bottomLeftX = 0;
    private static int bottomLeftY = 0;
    private static int bottomMidX = 0;
    private static int bottomMidY = 0;
    private static int bottomRightX = 0;
    private static int bottomRightY = 0;
    private static int topRightWidth = 0;
    private static int topLeftWidth = 0;
    private static int bottomLeftWidth = 0;
    private static int bottomMidWidth = 0;
    private static int bottomRightWidth = 0;
    private static int hudOffsetX = 0;
    private static int hudOffsetY = 0;
    private static int[] hudValues = null;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    private static int cursorTimer = 0;
    private static int swapCol = 0;
    private static int swapRow = 0;
    private static int swapTimer = 0;
    private static int swapDirection = 0;
    private static int fallTimer = 0;
    private static int fallSpeed = 0;
    private static int[] columnHeights = null;
    private static int[] columnOffsets = null;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndX;
    private static int dragEndY;
    private static int dragCol;
    private static int dragRow;
    private static int messageX = 0;
    private static int messageY = 0;
    private static int messageTimer = 0;
    private static int messageId = 0;
    private static int bonusX = 0;
    private static int bonusY = 0;
    private static int bonusTimer = 0;
    private static int bonusValue = 0;
    private static int shakeTimer = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int flashTimer = 0;
    private static int flashColor = 0;
    private static int hintTimer = 0;
    private static int hintCol = 0;
    private static int hintRow = 0;
    private static int idleTimer = 0;
    private static int[] miscTable = null;
    private static boolean hintVisible = false;
    private static int queuedMusic = -1;
    private static int currentMusic = -1;
    private static int queuedSound = -1;
    private static int currentSound = -1;
    private static int highlightIndex = -1;
    private static int highlightPiece = -1;
    private static int dragIndex = -1;
    private static int dropIndex = -1;
    private static int comboPiece = -1;
    private static int lastMatchCol = -1;
    private static int lastMatchRow = -1;
    private static int lastMatchType = -1;
    private static final byte[][] codeWords = {{104, 116, 122, 102, 104, 122}, {122, 104, 118, 122, 109, 116},
            {110, 116, 118, 118, 118, 102, 118, 122}, {116, 102, 98, 116, 103, 104, 104, 118, 118, 102, 118},
            {122, 98, 103, 122, 104, 98, 103, 122, 104}, {103, 122, 122, 122, 122, 118, 104, 110},
            {118, 118, 122, 118, 98, 102, 102, 122}};
    private static final byte[] codeAlphabet = {109, 114, 116, 122, 102, 103, 104, 118, 98, 110};
    private static int[] inputHistory = new int[11];
    private static int[] menuOrder = null;
    private static int gameMode;
    private static int levelPhase;
    private static int bonusPieceCol;
    private static int bonusPieceRow;
    private static boolean levelWon = false;
    private static boolean levelLost = false;
    private static boolean gameCompleted = false;
    private static boolean timeUp = false;
    private static int menuScroll = 0;
    private static int[] pieceX = null;
    private static int[] pieceY = null;
    private static int[] pieceType = null;
    private static int[] pieceState = null;
    private static int[] pieceTimer = null;
    private static int[] pieceFlags = null;
    private static int[] pieceTargetX = null;
    private static int[] pieceTargetY = null;
    private static int boardOffsetX = 0;
    private static int boardOffsetY = 0;
    private static int timeLeft = 0;
    private static int lives = 0;
    private static int levelGoal = 0;
    private static int levelProgress = 0;
    private static int bonusCount = 0;
    private static int comboCount = 0;
    private static int chainLength = 0;
    private static int matchCount = 0;
    private static int moveCount = 0;
    private static int dropCount = 0;
    private static int bestCombo = 0;
    private static int bonusScore = 0;
    private static int penaltyScore = 0;
    private static int score = 0;
    private static boolean boardChanged = false;
    private static int[] particleX = null;
    private static int[] particleY = null;
    private static int[] starX = null;
    private static int[] starY = null;
    private static int[] playerFrames = null;
    private static int[] playerOffsetsX = null;
    private static int[] playerOffsetsY = null;
    private static int[] playerSpeeds = null;
    private static int[] playerDelays = null;
    private static int[] playerStates = null;
    private static int[] playerTimers = null;
    private static int particleCount = 0;
    private static int starCount = 0;
    private static int playerFrame = 0;
    private static int[] trailX = null;
    private static int[] trailY = null;
    private static int[] trailTimer = null;
    private static int[] trailColor = null;
    private static int[] trailType = null;
    private static int trailCount = 0;
    private static int floatCount = 0;
    private static int sparkCount = 0;
    private static int effectCount = 0;
    private static int[] floatX = null;
    private static int[] floatY = null;
    private static int[] floatValue = null;
    private static int[] floatTimer = null;
    private static int playerX = 0;
    private static int playerY = 0;
    private static int playerDirection = 0;
    private static int[] effectDurations = null;
    private static int[] effectFrameCounts = null;
    private static int[] effectFrames = null;
    private static int activeEffect = 0;
    private static int[] effectStates = null;
    private static int barWidth = 87;
    private static int barValue = 0;
    private static int barTarget = 0;
    private static int barTimer = 0;
    private static int warningTimer = 0;
    private static int warningLevel = 0;
    private static int blinkTimer = 0;
    private static int blinkState = 0;
    private static int[] levelGoals = null;
    private static int[] levelTimes = null;
    private static int[] levelColors = null;
    private static int[] scoreTable = null;
    private static int goalType = 0;
    private static int goalValue = 0;
    private static int goalProgress = 0;
    private static int goalTimer = 0;
    private static int goalIndex = 0;
    private static int[] goalPieces = null;
    private static boolean goalReached = false;
    private static int menuItem = 0;
    private static int menuCount = 0;
    private static int[] tileTypes = null;
    private static int[] tileStates = null;
    private static int[] tileTimers = null;
    private static int[] tileMarks = null;
    private static int[] tileLocks = null;
    private static int[] tileBonus = null;
    private static int[] matchRows = null;
    private static int[] matchCols = null;
    private static int[] matchLengths = null;
    private static int[] matchTypes = null;
    private static int[] fallColumns = null;
    private static int[] fallOffsets = null;
    private static int[] spawnQueue = null;
    private static int[] spawnTypes = null;
    private static int[] cellBuffer = null;
    private static int[] cellMarks = null;
    private static int cellCount = 0;
    private static int matchTotal = 0;
    private static int fallCount = 0;
    private static int spawnCount = 0;
    private static int tileCount = 0;
    private static int lockCount = 0;
    private static int bonusTiles = 0;
    private static int specialCount = 0;
    private static int removedCount = 0;
    private static int[] removedCells = null;
    private static int removedIndex = 0;
    private static int[] animDelays = null;
    private static int[] animFrames = null;
    private static int[] animStates = null;
    private static int[] levelParams = null;
    private static int[] sparkX = null;
    private static int[] sparkY = null;
    private static int[] sparkTimer = null;
    private static int animIndex = 0;
    private static int animTimer = 0;
    private static int animX = 0;
    private static int animY = 0;
    private static int iconX = 0;
    private static int iconY = 0;
    private static int iconTimer = 0;
    private static int iconType = 0;
    private static int[] iconQueue = null;
    private static int iconCount = 0;
    private static int iconIndex = 0;
    private static int[] spriteWidths = null;
    private static int[] spriteHeights = null;
    private static int[] dirtyRects = null;
    private static int dirtyRectCount = 0;
    private static int redrawFlags = 0;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int[] powerupSlots = null;
    private static int[] powerupTimers = null;
    private static int[] powerupStates = null;
    private static int[] powerupIcons = null;
    private static int[] powerupChances = null;
    private static int[] powerupMinLevels = null;
    private static int[] powerupMaxCounts = null;
    private static int[] powerupGroups = null;
    private static int[] powerupCosts = null;
    private static int[] powerupValues = null;
    private static int[] powerupFlags = null;
    private static int[] powerupCounts = null;
    private static int[] powerupDurations = null;
    private static int[] powerupCooldowns = null;
    private static int[] pendingEvents = null;
    private static int eventCount = 0;
    private static int eventIndex = 0;
    private static int[] scoreDigits = null;
    private static int selectedPowerup;
    private static int powerupX;
    private static int powerupY;
    private static boolean powerupActive;
    private static int[] layoutTable = null;
    private static Image boardImage = null;
    private static Graphics boardGraphics = null;
    private static Image backgroundImage = null;
    private static Image panelImage = null;
    private static Image gameImage = null;
    private static Image piecesImage = null;
    private static Image effectsImage = null;
    private static Image fontImage = null;
    private static Image iconsImage = null;
    private static Image playerImage = null;
    private static Image titleImage = null;
    private static Image[] extraImages = null;
    private static short[] glyphBuffer = null;
    private static boolean imagesLoaded = false;
    private static boolean gameOver = false;
    private static int displayedScore = 0;
    private static int randomSeed = 0;
    private static int scoreStep = 0;
    private static int scoreBonus = 0;
    private static int reachedLevel = 0;
    private static int unlockedLevel = 0;
    private static int[] highScores = null;
    private static StringBuffer textBuilder = null;
    private static int[] digitWidths = null;
    private static int selectedCol = -1;
    private static int selectedRow = -1;
    private static int swapTargetCol = -1;
    private static int swapTargetRow = -1;
    private static int keyRepeat = 0;
    private static int chosenLevel = 0;
    private static int savedLevel = 0;
    private static int menuSelection = 0;
    private static int menuTimer = 0;
    private static int pauseTimer = 0;
    private static int introTimer = 0;
    private static String messageText = null;
    private static String titleText = null;
    private static int softKeyLeft = 0;
    private static int softKeyRight = 0;
    private static int softKeyTimer = 0;
    private static int soundVolume = 1;
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static byte[] savedData = null;
    private static final int[] speedSteps = {0, 2, -1};
    private static final int[] speedOffsets = {-1, 6, 12};
    private static final int[] dirX = {0, 1, 0, -1};
    private static final int[] dirY = {-1, 0, 1, 0};
    private static final int[] waveTable = {-2000, -1848, -1414, -766, 0, 766, 1414, 1848, 2000, 1848, 1414, 766, 0, -766,
            -1414, -1848};
    private static final int[] scoreThresholds = {100000, 250000, 500000, 1000000, 2000000, 5000000, 7500000, -1};
    private static final int[] levelMilestones = {0, 1, 11};
    private static final int[] burstOffsetX = {0, 16, 8, -8, -16, -8, 8};
    private static final int[] burstOffsetY = {0, 0, 16, 16, 0, -16, -16};

    // Runs the garbage collector, then waits the given number of milliseconds.
    private static void collectGarbage(int delay) {
        System.gc();
        try {
            Thread.sleep(delay);
        }
        catch (Exception e) {
            // An interrupted sleep only cuts the wait short.
            return;
        }
    }

    public static void setSize(int width, int height) {
        screenW = width;
        screenH = height;
    }

    /**
     * GameConfig must already hold the sound player, screen and data objects. savedData is
     * allocated before loadSavedData, which copies into it.
     */
    public static void init() {
        soundPlayer = GameConfig.soundPlayer;
        gameScreen = GameConfig.gameScreen;
        gameData = GameConfig.gameData;
        GameConfig.setLoadProgress(70);
        textBuilder = new StringBuffer();
        savedData = new byte[2];
        savedLevel = 0;
        loadSavedData();
        applySettings();
        attackFlags = 0L;
        menuOrder = new int[7];
        menuOrder[0] = 0;
        menuOrder[1] = 1;
        menuOrder[2] = 2;
        menuOrder[3] = 3;
        menuOrder[4] = 4;
        menuOrder[5] = 5;
        menuOrder[6] = 6;
        particleX = new int[48];
        particleY = new int[48];
        starX = new int[16];
        starY = new int[16];
        pieceFlags = new int[41];
        pieceState = new int[41];
        pieceTimer = new int[41];
        pieceX = new int[41];
        pieceY = new int[41];
        pieceType = new int[41];
        scoreDigits = new int[6];
        floatTimer = new int[30];
        floatX = new int[30];
        floatValue = new int[30];
        floatY = new int[30];
        sparkTimer = new int[30];
        sparkX = new int[30];
        sparkY = new int[30];
        // levelParams must exist before loadMisc, which writes its tail entries.
        levelParams = new int[80];
        loadFont();
        loadPowerups();
        loadEffects();
        loadPlayer();
        loadMisc();
        // The tables read above must be loaded before buildTables runs.
        buildTables();
        dirtyRects = new int[200];
        pendingEvents = new int[100];
        // A fixed-size scratch buffer. cellCount is the fill level and restarts at zero.
        cellBuffer = new int[1056];
        cellCount = 0;
        glyphBuffer = new short[96];
        collectGarbage(50);
        // Random is created last, after the loaders and the garbage collection pause.
        random = new Random();
        GameConfig.setLoadProgress(100);
    }

    public static void reset() {
        screenState = -1;
        subState = 0;
    }

    private static void setupGame() {
        gameMode = 0;
        // The board is 162x188 and centred on screen. On a 176x208 screen its corner lands at (7,
        // 10).
        boardX = (screenW - 162) / 2;
        boardY = (screenH - 188) / 2;
        topRightWidth = 56;
        topLeftWidth = 65;
        bottomLeftWidth = 33;
        bottomMidWidth = 44;
        bottomRightWidth = 17;
        // HUD panels are laid out above and below the 162x188 board
        int width = Math.max(162, topLeftWidth + topRightWidth + 30);
        int left;
        // Centres the panel strip on the board. When width is 162 the offset is zero.
        int right = (left = boardX + (162 - width) / 2) + width;
        topLeftX = left;
        topRightX = right - topRightWidth;
        bottomLeftX = left;
        bottomRightX = right - bottomRightWidth;
        // Centres the middle panel in the gap between the bottom-left and bottom-right panels.
        // Example: bottomRightX = boardX + 145, the gap is 145 - 33 - 44 = 68, half is 34, so
        // bottomMidX = boardX + 33 + 34 = boardX + 67.
        bottomMidX = bottomLeftX + bottomLeftWidth + (bottomRightX - bottomLeftX - bottomLeftWidth - bottomMidWidth) / 2;
        // Top panels sit 10 pixels above the board, which is 9 for the panel plus 1 spare.
        topRightY = boardY - 9 - 1;
        topLeftY = topRightY;
        // Bottom panels start 2 pixels below the board's lower edge.
        bottomLeftY = boardY + 188 + 2;
        bottomMidY = bottomLeftY;
        bottomRightY = bottomLeftY;
        if (boardImage == null) {
            // The off-screen board buffer is one pixel larger than the 162x188 board in each
            // direction. It is created once and kept until leaveGame clears it.
            boardImage = Image.createImage(163, 189);
            boardGraphics = boardImage.getGraphics();
        }
        if (gameImage == null) {
            gameImage = DrawUtil.loadImage("/game.png");
        }
        resetSession();
        resetRound();
        pendingLevel = savedLevel;
        // A stored level resumes straight into that level; otherwise the game opens on state 4.
        if (savedLevel > 0) {
            selectLevel(savedLevel);
        }
        else {
            changeState(4);
        }
        collectGarbage(50);
        // Clears keys held during loading so they do not act on the first frame.
        KeyMap.keyState = 0;
        screenState = 1;
    }

    private static void loadFont() {
        int pos = 0;
        collectGarbage(50);
        byte[] data;
        // Each .dat file is a sequence of blocks: a count byte, then that many values. A missing
        // file leaves every array of that loader null.
        if ((data = DrawUtil.loadBytes("/_font.dat")) != null) {
            pos++;
            // Counts are read as signed bytes, so one block holds at most 127 entries. Values
            // masked with 0xff range 0..255.
            fontCharMap = new int[data[0]];
            for (int idx = 0; idx < fontCharMap.length; idx++) {
                fontCharMap[idx] = data[pos++] & 0xff;
            }
            fontWidths = new int[data[pos++]];
            for (int idx = 0; idx < fontWidths.length; idx++) {
                fontWidths[idx] = data[pos++] & 0xff;
            }
            fontHeights = new int[data[pos++]];
            for (int idx = 0; idx < fontHeights.length; idx++) {
                fontHeights[idx] = data[pos++] & 0xff;
            }
            fontOffsets = new int[data[pos++]];
            for (int idx = 0; idx < fontOffsets.length; idx++) {
                fontOffsets[idx] = data[pos++] & 0xff;
            }
        }
    }

    private static void loadMisc() {
        byte[] data = DrawUtil.loadBytes("/_misc.dat");
        int pos = 0;
        if (data != null) {
            miscTable = null;
            pos++;
            miscTable = new int[data[0]];
            for (int idx = 0; idx < miscTable.length; idx++) {
                miscTable[idx] = data[pos++] & 0xff;
            }
            layoutTable = null;
            layoutTable = new int[data[pos++]];
            for (int idx = 0; idx < layoutTable.length; idx++) {
                layoutTable[idx] = data[pos++] & 0xff;
            }
            spriteWidths = null;
            spriteWidths = new int[data[pos++]];
            for (int idx = 0; idx < spriteWidths.length; idx++) {
                spriteWidths[idx] = data[pos++] & 0xff;
            }
            spriteHeights = null;
            spriteHeights = new int[data[pos++]];
            for (int idx = 0; idx < spriteHeights.length; idx++) {
                spriteHeights[idx] = data[pos++] & 0xff;
            }
            animDelays = null;
            animDelays = new int[data[pos++]];
            for (int idx = 0; idx < animDelays.length; idx++) {
                animDelays[idx] = 60 * data[pos++] / 60;
            }
            animFrames = null;
            animFrames = new int[data[pos++]];
            for (int idx = 0; idx < animFrames.length; idx++) {
                // Unmasked values keep the byte's sign, range -128..127.
                animFrames[idx] = data[pos++];
            }
            scoreTable = null;
            scoreTable = new int[data[pos++]];
            for (int idx = 0; idx < scoreTable.length; idx++) {
                scoreTable[idx] = data[pos++];
            }
            palette = null;
            // The stored count is in bytes, three per colour. A count of 30 gives 10 colours.
            palette = new int[data[pos++] / 3];
            for (int idx = 0; idx < palette.length; idx++) {
                // The components are packed as 0xRRGGBB.
                palette[idx] = data[pos++] << 16 | data[pos++] << 8 | data[pos++];
            }
            byte paramCount = data[pos++];
            for (int idx = 0; idx < paramCount; idx++) {
                // levelParams has 80 entries, so at most 12 parameters fit from index 68 onward.
                levelParams[68 + idx] = data[pos++];
            }
        }
    }

    private static void loadPowerups() {
        int pos = 0;
        byte[] data;
        if ((data = DrawUtil.loadBytes("/_powerups.dat")) != null) {
            pos++;
            powerupIcons = new int[data[0]];
            for (int idx = 0; idx < powerupIcons.length; idx++) {
                powerupIcons[idx] = data[pos++];
            }
            powerupChances = new int[data[pos++]];
            for (int idx = 0; idx < powerupChances.length; idx++) {
                powerupChances[idx] = data[pos++];
            }
            powerupMinLevels = new int[data[pos++]];
            for (int idx = 0; idx < powerupMinLevels.length; idx++) {
                powerupMinLevels[idx] = data[pos++];
            }
            powerupMaxCounts = new int[data[pos++]];
            for (int idx = 0; idx < powerupMaxCounts.length; idx++) {
                powerupMaxCounts[idx] = data[pos++];
            }
            powerupCosts = new int[data[pos++]];
            for (int idx = 0; idx < powerupCosts.length; idx++) {
                powerupCosts[idx] = data[pos++];
            }
            powerupValues = new int[data[pos++]];
            for (int idx = 0; idx < powerupValues.length; idx++) {
                powerupValues[idx] = data[pos++];
            }
            powerupDurations = new int[data[pos++]];
            for (int idx = 0; idx < powerupDurations.length; idx++) {
                powerupDurations[idx] = 60 * data[pos++] / 60;
            }
            powerupCooldowns = new int[data[pos++]];
            for (int idx = 0; idx < powerupCooldowns.length; idx++) {
                powerupCooldowns[idx] = data[pos++];
                if (powerupCooldowns[idx] > 0) {
                    powerupCooldowns[idx] = 60 * powerupCooldowns[idx] / 60;
                }
            }
            powerupGroups = new int[data[pos++]];
            for (int idx = 0; idx < powerupGroups.length; idx++) {
                powerupGroups[idx] = data[pos++];
            }
            powerupFlags = new int[data[pos++]];
            for (int idx = 0; idx < powerupFlags.length; idx++) {
                powerupFlags[idx] = data[pos++];
            }
        }
    }

    private static void loadEffects() {
        byte[] data = DrawUtil.loadBytes("/_effects.dat");
        int pos = 0;
        if (data != null) {
            pos++;
            effectDurations = new int[data[0]];
            for (int idx = 0; idx < effectDurations.length; idx++) {
                effectDurations[idx] = 60 * (data[pos++] & 0xff) / 60;
            }
            effectFrameCounts = new int[data[pos++]];
            for (int idx = 0; idx < effectFrameCounts.length; idx++) {
                effectFrameCounts[idx] = data[pos++] & 0xff;
            }
            // The length of effectFrames is stored separately. It must cover, per effect, one
            // frame-count entry plus six values per frame.
            byte effectCount = data[pos++];
            int out = 0;
            effectFrames = new int[data[pos++]];
            // each effect: its frame count, then six values per frame
            for (int effect = 0; effect < effectCount; effect++) {
                byte frameCount = data[pos++];
                // The frame count is stored in front of each effect's values. A reader walks the
                // array by skipping 1 + 6 * count entries.
                effectFrames[out++] = frameCount;
                int valueCount = frameCount * 6;
                for (int value = 0; value < valueCount; value++) {
                    effectFrames[out] = data[pos++] & 0xff;
                    out++;
                }
            }
        }
    }

    private static void loadPlayer() {
        byte[] data = DrawUtil.loadBytes("/_player.dat");
        int pos = 0;
        if (data != null) {
            pos++;
            playerFrames = new int[data[0]];
            for (int idx = 0; idx < playerFrames.length; idx++) {
                playerFrames[idx] = data[pos++];
            }
            playerOffsetsX = new int[data[pos++]];
            for (int idx = 0; idx < playerOffsetsX.length; idx++) {
                playerOffsetsX[idx] = data[pos++];
            }
            playerOffsetsY = new int[data[pos++]];
            for (int idx = 0; idx < playerOffsetsY.length; idx++) {
                playerOffsetsY[idx] = data[pos++];
            }
            playerSpeeds = new int[data[pos++]];
            for (int idx = 0; idx < playerSpeeds.length; idx++) {
                playerSpeeds[idx] = data[pos++];
            }
            playerDelays = new int[data[pos++]];
            for (int idx = 0; idx < playerDelays.length; idx++) {
                playerDelays[idx] = 60 * data[pos++] / 60;
            }
        }
    }

    private static boolean loadSavedData() {
        byte[] data;
        // Only the first two bytes of record 1 are used. The record must hold at least two bytes.
        if ((data = DrawUtil.readRecord("rstGameData", 1)) == null) {
            return false;
        }
        savedData[0] = data[0];
        savedData[1] = data[1];
        collectGarbage(50);
        return true;
    }

    private static boolean saveData() {
        // A negative result from writeRecord counts as failure; any other value counts as success.
        if (DrawUtil.writeRecord(savedData, "rstGameData", 1) < 0) {
            return false;
        }
        return true;
    }

    public static int quit() {
        stopSound();
        GameConfig.screenId = 1;
        collectGarbage(50);
        return -1;
    }

    public static void resume() {
        // States 5 and 6 both resume as state 5; state 4 re-enters itself. Other states keep their
        // state and only clear subState.
        if (currentState == 4) {
            changeState(4);
        }
        else if (currentState == 5 || currentState == 6) {
            changeState(5);
        }
        subState = 0;
        resumed = true;
        // Drops keys pressed while paused.
        KeyMap.keyState = 0;
    }

    private static void leaveGame() {
        stopSound();
        // Music is stopped and forgotten here, so a later start does not find a stale index.
        if (currentMusic >= 0) {
            soundPlayer.stop(currentMusic);
            currentMusic = -1;
        }
        boardImage = null;
        gameImage = null;
        piecesImage = null;
        effectsImage = null;
        panelImage = null;
        backgroundImage = null;
        // extraImages must be non-null by this point, or the loop throws.
        for (int idx = 0; idx < extraImages.length; idx++) {
            extraImages[idx] = null;
        }
        collectGarbage(50);
        boolean fromGame;
        int level;
        // Every branch returns with fromGame set to true; only the level passed on differs.
        if (gameMode == 1) {
            fromGame = true;
            level = 0;
        }
        else if (gameCompleted) {
            fromGame = true;
            // A completed game reports the level after the stored setting 0.
            level = DrawUtil.readSetting(0) + 1;
        }
        else {
            fromGame = true;
            level = reachedLevel;
        }
        GameConfig.returnToMenu(fromGame, level);
        menuIndex = -1;
    }

    private static void resetRound() {
        scoreStep = 0;
        scoreBonus = 0;
        displayedScore = 0;
        // A fixed seed gives every round the same sequence from this value.
        randomSeed = 30107;
        tickCount = 0;
        // The board starts a full board width and height off its resting place.
        boardOffsetX = -162;
        boardOffsetY = -188;
        timeLeft = 900;
        comboCount = 0;
        chainLength = 0;
        matchCount = 0;
        moveCount = 0;
        dropCount = 0;
        bonusScore = 0;
        penaltyScore = 0;
        boardChanged = false;
        // start with the whole board area marked for redraw
        dirtyRects[0] = 0;
        dirtyRects[1] = 10616832;
        dirtyRects[2] = 10617020;
        dirtyRects[3] = 188;
        dirtyRects[4] = 0;
        // The count is in ints, not rectangles: five entries written above.
        dirtyRectCount = 5;
        eventCount = 0;
        selectedRow = -1;
        selectedCol = -1;
        swapTargetRow = -1;
        swapTargetCol = -1;
        // The board and player are reset after the counters, so they start from zeroed state.
        resetBoard();
        resetPlayer();
        gameOver = false;
        powerupActive = false;
    }

    /**
     * Lives and score reset per session; resetRound leaves them alone.
     */
    private static void resetSession() {
        unlockedLevel = DrawUtil.readSetting(0);
        reachedLevel = 0;
        currentLevel = 0;
        lives = 5;
        score = 0;
    }

    /**
     * This only records the level and sets levelState to -1. The actual start happens later
     * through startLevel.
     */
    private static void selectLevel(int level) {
        chosenLevel = level;
        stopSound();
        levelState = -1;
        subState = 0;
    }

    private static void startLevel() {
        // Clears the saved level so a later setupGame does not jump back into it.
        savedLevel = 0;
        if (gameMode == 1) {
            pendingLevel = -1;
        }
        // loadLevel runs on freshly reset round state.
        resetRound();
        loadLevel(chosenLevel);
        changeState(0);
        // currentLevel is assigned after changeState(0), so that call still sees the previous
        // level.
        currentLevel = chosenLevel;
        collectGarbage(50);
        bonusPieceCol = -1;
        bonusPieceRow = -1;
        levelWon = false;
        levelLost = false;
        gameCompleted = false;
        timeUp = false;
        // Outcome flags are cleared before levelState goes to 1, so no result from the previous
        // level leaks into the new one.
        levelPhase = 0;
        levelState = 1;
    }
}

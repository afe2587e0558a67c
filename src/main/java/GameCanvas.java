/*
 * Runs a board game in which a cursor travels along the edge of a closed outline and draws lines
 * through its inside; each finished line splits the outline, keeps the side holding the boss and
 * paints the picture into the other side. All state lives in static fields shared by every method,
 * and actors are kept in packed int arrays. A host calls init once, then setSize and reset, then
 * updateGame each tick, render each frame and onKeyPressed for input. Screen changes go through
 * changeState, and setup and level loading wait for one rendered wait frame through screenState,
 * levelState and subState.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
    /**
     * Upper limit on lives. givePowerup, addScore and drawExtraLives all clamp against it, so no
     * path can raise lives past nine.
     */
    private static final int MAX_LIVES = 9;
    /**
     * Claim percentage at which updateGame starts the round end. It is also subtracted from
     * percent to index bonusValues, so 80 percent maps to entry 0 and 98 to entry 18.
     */
    private static final int MIN_PERCENT = 80;

    /**
     * Values of currentState. changeState stores them, and onKeyPressed, updateGame and render
     * each switch on them: ROUND waits for fire, PLAY runs the board, CLEAR shows the bonus,
     * GAMEOVER waits to leave, and INTRO, EXTRO, CREDITS and FINAL_BONUS are story screens.
     */
    private static final int GAME_STATE_ROUND = 0;
    private static final int GAME_STATE_PLAY = 1;
    private static final int GAME_STATE_CLEAR = 2;
    private static final int GAME_STATE_GAMEOVER = 3;
    private static final int GAME_STATE_INTRO = 4;
    private static final int GAME_STATE_EXTRO = 5;
    private static final int GAME_STATE_CREDITS = 6;
    private static final int GAME_STATE_FINAL_BONUS = 7;

    /**
     * Edge length of one background tile in pixels; fillBackground and drawTiledBackground step by
     * it.
     */
    private static final int TILE_SIZE = 16;

    /**
     * Values of moveMode. Code compares them by order (moveMode < MODE_HIT allows steering,
     * moveMode > MODE_DRAW ignores fire, moveMode < MODE_RESPAWN draws the actors), so the
     * numbering must stay ascending as shown. They also index modeDurations.
     */
    private static final int MODE_BORDER = 0;
    private static final int MODE_DRAW = 1;
    private static final int MODE_HIT = 2;
    private static final int MODE_RESPAWN = 3;

    /**
     * Enemy states kept in bits 8-11 of enemyFlags, with 0 meaning roaming. They index
     * ENEMY_NEXT_STATE and ENEMY_LIFETIME, so a caught enemy becomes scored after more than 6
     * ticks and a scored one is removed after more than 12.
     */
    private static final int ENEMY_CAUGHT = 1;
    private static final int ENEMY_SCORED = 2;

    private static final int SCREEN_W = 162;      // playable area width
    private static final int SCREEN_H = 188;      // playable area height
    /**
     * Menu item id that drawItemMenu and getItemText answer for; other ids draw nothing and get
     * placeholder text.
     */
    private static final int ROUND_ITEM = 60;
    /**
     * Bottom gap used when drawItemMenu centres the round selector between the header and footer
     * images.
     */
    private static final int MARGIN = 4;

    /**
     * Taken from GameConfig in init; every sound, help text and layout call goes through these
     * shared objects.
     */
    private static SoundPlayer soundPlayer;
    private static GameScreen gameScreen;
    /**
     * Time of the last sound start in milliseconds; playSound compares against it to keep starts
     * at least 500 ms apart.
     */
    private static long lastSoundTime;
    private static GameData gameData;
    /**
     * Set by setSize before setupGame, which centres the 162 by 188 board in this area.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Holds -1 until the first changeState call; after that it is always one of the GAME_STATE_
     * values.
     */
    private static int currentState = -1;
    /**
     * When set, onKeyPressed swallows exactly one key after the cheat tracking. resume and the
     * level-code entry set it, so the key that caused them does nothing else.
     */
    private static boolean ignoreNextKey = false;
    private static boolean stateEntered = false;
    private static Random random = null;
    /**
     * Tick counter, zeroed by resetRound and advanced once per updateGame while a level runs.
     * Animations read frame / 2 or frame % 8, and player shot timing compares it with
     * nextShotFrame.
     */
    private static int frame = 0;
    public static int frameRate = 60;
    /**
     * Loading handshake. screenState -1 means setupGame is pending and levelState -1 means
     * startLevel is pending. render raises subState on each wait frame, and updateGame runs the
     * pending step only once subState is above zero, so the wait screen is always shown first.
     */
    public static int screenState = 0;
    public static int levelState = 0;
    public static int subState = 0;
    /**
     * Identity tables from level-file bytes to picture numbers and to boss or enemy type numbers;
     * loadLevel reads through them.
     */
    private static int[] pictureMap = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static int[] typeMap = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Screen position of board point (0, 0), chosen so the 162 by 188 board is centred; every draw
     * call adds it to board coordinates.
     */
    private static int originX = 0;
    private static int originY = 0;
    /**
     * Copied from savedLevel by setupGame, or set to -1 by startLevel when cheatMode is 1. Any
     * non-zero value makes changeState skip the final bonus screen.
     */
    private static int startingLevel = 0;
    private static int currentLevel = 0;
    /**
     * Level whose boss, enemy, item, bullet and picture data are loaded. loadLevel reloads those
     * only when chosenLevel differs, and leaveGame sets it back to -1 to force a reload next game.
     */
    private static int loadedLevel = -1;
    /**
     * Font tables from /_font.dat. drawNumber reads glyphX and glyphWidths at index * 10 + digit,
     * and fontY and fontHeights at index, so each font owns ten glyph entries.
     */
    private static int[] glyphX = null;
    private static int[] fontY = null;
    private static int[] glyphWidths = null;
    private static int[] fontHeights = null;
    /**
     * Colours packed as 0xRRGGBB, read from /_misc.dat. The trail, the cursor pixel and flashing
     * text cycle through it at frame / 2.
     */
    private static int[] palette = null;
    /**
     * HUD panel positions and widths set by setupGame; the top panels sit above the board and the
     * bottom ones below it.
     */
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
    /**
     * Intro state: introPhase 0 types the text, 1 holds it, 2 plays the hop and 3 waits before
     * round 1; introTimer counts frames within the phase.
     */
    private static int introTimer = 0;
    private static int introPhase = 0;
    private static int[] introFrames = null;
    /**
     * Start and end screen points of the intro hop, set by loadIntroData and read by drawIntro.
     */
    private static int introSX = 0;
    private static int introSY = 0;
    private static int introEX = 0;
    private static int introEY = 0;
    /**
     * Parabola and drift parameters for the intro hop. bounceDuration is bounceStart squared, so
     * the hop height returns to zero at step 0.
     */
    private static int bounceStart = 0;
    private static int bounceHeight = 0;
    private static int bounceDuration = 0;
    private static int driftX = 0;
    private static int driftY = 0;
    /**
     * Ending animation state; extroPhase runs 0 to 5 in drawFinale and extroTimer counts within
     * the phase.
     */
    private static int extroTimer = 0;
    private static int extroPhase = 0;
    private static int[] walkerFrames = null;
    private static int[] bannerFrames = null;
    private static int walkerX;
    private static int walkerY;
    private static int bannerX;
    private static int bannerY;
    private static int walkerEndX;
    private static int bannerEndY;
    /**
     * Credits state: phase 0 types the text and phase 1 holds it before leaveGame.
     */
    private static int creditsPhase = 0;
    private static int creditsTimer = 0;
    /**
     * Typing progress: charIndex is the last character of textBuffer shown, and lineCount the row
     * reached by the last drawTypedText call.
     */
    private static int charIndex = 0;
    private static int lineCount = 0;
    /**
     * Text box set by showMessage: its position relative to the board, its size in pixels, and its
     * capacity in 11-pixel rows and 8-pixel columns.
     */
    private static int textX = 0;
    private static int textY = 0;
    private static int textWidth = 0;
    private static int textHeight = 0;
    private static int textRows = 0;
    private static int textColumns = 0;
    /**
     * Tile grid size chosen by fillBackground so the tiles cover the whole board.
     */
    private static int tileColumns = 0;
    private static int tileRows = 0;
    /**
     * Bonus screen progress: bonusPhase 0 waits, 1 scrolls the table and 2 shows the bonus and
     * accepts fire. clearTicks counts rendered frames and is reset by each scroll step.
     */
    private static int bonusPhase = 0;
    private static int clearTicks = 0;
    private static int bonusPoints = 0;
    /**
     * bonusRow is the table entry earned, -1 before it is known; tableTop is the first of the five
     * table rows shown.
     */
    private static int bonusRow = 0;
    private static int tableTop = 0;
    /**
     * Four-int records (x, y, w, h) of sheetImage regions shown during the energy ceremony.
     */
    private static int[] ceremonyFrames = null;
    /**
     * While set, playSound starts nothing. stopSound clears it, and setMoveMode calls stopSound
     * whenever it is set.
     */
    private static boolean keyLocked = false;
    /**
     * Sound source ids from soundPlayer, or -1 when not registered; playSound ignores negative
     * ids, so an unregistered sound is silent.
     */
    private static int introMusic = -1;
    private static int extroMusic = -1;
    private static int roundSound = -1;
    private static int clearSound = -1;
    private static int gameOverSound = -1;
    private static int extraLifeSound = -1;
    private static int hitSound = -1;
    private static int powerupSound = -1;
    private static int startSound = -1;
    private static int respawnSound = -1;
    private static int ceremonySound = -1;
    private static int claimSound = -1;
    /**
     * Seven key sequences. processCheatKey checks each against the newest keys in keyHistory, and
     * the position of a matching sequence selects its entry in cheatActions.
     */
    private static final byte[][] codeWords = {{104, 116, 122, 102, 104, 122}, {122, 104, 118, 122, 109, 116},
            {110, 116, 118, 118, 118, 102, 118, 122}, {116, 102, 98, 116, 103, 104, 104, 118, 118, 102, 118},
            {122, 98, 103, 122, 104, 98, 103, 122, 104}, {103, 122, 122, 122, 122, 118, 104, 110},
            {118, 118, 122, 118, 98, 102, 102, 122}};
    /**
     * Ten key values. processCheatKey uses the position of the pressed key in this table as a
     * power-up choice or as a level digit.
     */
    private static final byte[] cheatKeys = {109, 114, 116, 122, 102, 103, 104, 118, 98, 110};
    /**
     * The last 11 keys, oldest first. 11 is the length of the longest sequence in codeWords, so
     * every sequence fits at the tail.
     */
    private static int[] keyHistory = new int[11];
    /**
     * Maps a matched sequence to the action run for it; init fills it with 0 to 6 in order.
     */
    private static int[] cheatActions = null;
    /**
     * Set to 1 once any sequence matches. leaveGame then reports level 0, and startLevel sets
     * startingLevel to -1.
     */
    private static int cheatMode;
    /**
     * 0 matches sequences, 1 reads the next key as a power-up choice, and 2 reads the next keys as
     * a level number while cheatDigits counts the keys taken.
     */
    private static int cheatState;
    /**
     * Power-up action forced on the next givePowerup call, or -1 for none; cheatArg is the level
     * being typed in.
     */
    private static int forcedPowerup;
    private static int cheatArg;
    private static boolean forceBossDestroyed = false;
    private static boolean forceOneCut = false;
    private static boolean gameCompleted = false;
    private static boolean infiniteLives = false;
    private static int cheatDigits = 0;
    /**
     * Per-actor movement state with one slot per actor: slot 0 is the boss head, 1 to 10 are
     * enemies and 11 to 40 bullets, matching entityBase. subX and subY keep sub-pixel remainders
     * in thousandths, and stepRemainders keeps leftover tenths of a step.
     */
    private static int[] stepRemainders = null;
    private static int[] subX = null;
    private static int[] subY = null;
    private static int[] entityX = null;
    private static int[] entityY = null;
    private static int[] entityState = null;
    /**
     * Per actor kind: 0 boss, 1 enemies, 2 boss bullets, 3 and 4 the player's shot types 1 and 2.
     * kindParams packs speed in tenths per frame at bits 24-31, hit mask at 16-23, wobble interval
     * at 12-15, wobble period at 8-11 and turn interval at 4-7; kindFlags holds the behaviour bits
     * read by moveEntity.
     */
    private static int[] kindParams = null;
    private static int[] kindFlags = null;
    /**
     * Cursor position in board coordinates. resetRound parks it off the board until the respawn
     * sequence places it.
     */
    private static int playerX = 0;
    private static int playerY = 0;
    /**
     * Drains by one every fourth frame while on the border unless power-up value 4 is active, so
     * 900 lasts 3600 frames; reaching zero starts the ceremony.
     */
    private static int energy = 0;
    private static int lives = 0;
    /**
     * moveMode holds a MODE_ value; moveRemainder carries thousandths of a step between movePlayer
     * calls; direction is 0 up, 1 right, 2 down or 3 left and indexes DIR_X and DIR_Y.
     */
    private static int moveMode = 0;
    private static int moveRemainder = 0;
    private static int direction = 0;
    /**
     * Index of the barrierPoints segment the cursor is on.
     */
    private static int borderSegment = 0;
    /**
     * One bit per power-up action from givePowerup: 1 adds a step per move, 2 halts the boss,
     * enemies, boss bullets and the fuse, 4 stops the energy drain, 8 fires single shots and 0x10
     * spread shots. Bits 0x20 and 0x40 only block a repeat of their action.
     */
    private static int powerupMask = 0;
    /**
     * Ticks since the last setMoveMode, advanced by drawPlayer on unfrozen frames and compared
     * with modeDurations by updatePlayer.
     */
    private static int modeTicks = 0;
    /**
     * moveBullets fires the next player shot once frame has passed this value.
     */
    private static int nextShotFrame = 0;
    /**
     * respawnStep is the phase of the respawn animation; respawnPos packs its sprite position as x
     * << 16 | y.
     */
    private static int respawnStep = 0;
    private static int respawnPos = 0;
    /**
     * Trail length drawn but not yet turned into score; it is kept below 7.
     */
    private static int drawDistance = 0;
    /**
     * Number of completed cuts this round; exactly one at the end earns the largest bonus.
     */
    private static int cutCount = 0;
    /**
     * Index in scoreThresholds of the next threshold not yet rewarded, so each threshold pays once
     * per game.
     */
    private static int extraLifeIndex = 0;
    /**
     * Set when the ceremony ends. Contacts then count on the border too, the outline turns red and
     * the border marker is hidden.
     */
    private static boolean chaseEnabled = false;
    /**
     * Hit burst: 16 particles with three trail points each, stored at particle * 3 + age; the sub
     * arrays keep per-particle thousandths.
     */
    private static int[] particleX = null;
    private static int[] particleY = null;
    private static int[] particleSubX = null;
    private static int[] particleSubY = null;
    /**
     * Sprite records from /_player.dat. markerFrames and respawnFrames point into sheetImage,
     * cursorFrames holds four ints per direction, and playerBox is the cursor hit box (x offset, y
     * offset, w, h).
     */
    private static int[] cursorFrames = null;
    private static int[] markerFrames = null;
    private static int[] respawnFrames = null;
    private static int[] playerBox = null;
    /**
     * Ticks each moveMode may last before updatePlayer returns to MODE_BORDER; zero or less means
     * no limit.
     */
    private static int[] modeDurations = null;
    /**
     * Scratch for rebuildHull: two candidate outlines, side 1 starting at index count, with their
     * lengths in splitCounts.
     */
    private static int[] splitPoints = null;
    private static int[] splitCounts = null;
    /**
     * enemyType picks the enemy files, enemyCount is the number of filled enemy slots, and
     * enemyCapacity, from the level file, sizes the enemy arrays.
     */
    private static int enemyType = 0;
    private static int enemyCount = 0;
    private static int enemyCapacity = 0;
    /**
     * Per enemy: bit 0 live and bits 8-11 state. enemyTimers count rendered frames in the state,
     * enemyValues is the score paid on reaching ENEMY_SCORED, and enemyBounces counts wall hits.
     */
    private static int[] enemyFlags = null;
    private static int[] enemyTimers = null;
    private static int[] enemyValues = null;
    /**
     * enemyFrames lists enemyFrameW cell indices per animation frame, negative meaning empty;
     * enemyFrameData holds six ints per cell: source x, source y, anchor x, anchor y, width,
     * height.
     */
    private static int[] enemyFrames = null;
    private static int[] enemyFrameData = null;
    private static int enemyFrameW = 0;
    private static int enemyFrameH = 0;
    private static int enemyFrameCount = 0;
    private static int enemyFrameDelay = 0;
    /**
     * Effect pool of 30 slots. effectPos packs x << 16 | y, and effectState has bit 0 live, bits
     * 8-11 type and, from bit 16, the number shown by type 4.
     */
    private static int[] effectPos = null;
    private static int[] effectState = null;
    private static int[] effectTimers = null;
    /**
     * Ring of free slot numbers: spawnEffect takes from effectHead, removeEffect returns to
     * effectTail, and effectCount is the number in use.
     */
    private static int[] effectFreeList = null;
    private static int effectHead = 0;
    private static int effectTail = 0;
    private static int effectCount = 0;
    /**
     * Per effect type: lifetime in frames, and the offset of its frame list in effectFrames.
     */
    private static int[] effectDurations = null;
    private static int[] effectFrameStart = null;
    private static int[] effectFrames = null;
    /**
     * Current boss size stage; it indexes the per-stage tables and the box at boxes[4 * stage].
     */
    private static int bossStage = 0;
    /**
     * Per-stage clearance limits: above the current stage's value the boss leans toward shrinking,
     * below the next stage's value toward growing.
     */
    private static int[] bossClearance = null;
    /**
     * Pixels the head must travel, summed in drift, before stage changes are considered.
     */
    private static int stageCheckDistance = 87;
    private static int drift = 0;
    /**
     * Counts up toward a shrink and down toward a grow; a change needs it above 12 or below -12.
     */
    private static int stageCounter = 0;
    /**
     * Calls in a row the head has not moved, and the heading it takes once that count passes 4.
     */
    private static int stuckCount = 0;
    private static int reverseHeading = 0;
    /**
     * Results of computeClearance: free width, free height and the smaller of the two.
     */
    private static int clearanceX = 0;
    private static int clearanceY = 0;
    private static int clearance = 0;
    /**
     * Boss head history of 96 entries, newest first; body part k is drawn at entry k *
     * partSpacing[bossStage].
     */
    private static int[] bodyX = null;
    private static int[] bodyY = null;
    private static int[] bodyDir = null;
    private static int[] partSpacing = null;
    /**
     * bossState 0 to 5 selects the movement in moveBoss; bossTicks counts rendered frames in that
     * state.
     */
    private static int bossState = 0;
    private static int bossType = 0;
    private static int bossTicks = 0;
    /**
     * Ticks since the current burst fired.
     */
    private static int waveDelay = 0;
    /**
     * Starts at 100 each level. Spread shots remove 30 per hit, so the fourth hit (100, 70, 40,
     * 10, -20) ends the round.
     */
    private static int bossHealth = 0;
    /**
     * Per boss state length in ticks; -1 never times out and 0 makes setBossState skip the state.
     */
    private static int[] bossDurations = null;
    /**
     * When set, render draws the boss before the enemies, so enemies appear on top.
     */
    private static boolean enemiesOnTop = false;
    /**
     * Frames per boss animation step; loadBossData keeps it at least 1 so divisions by it never
     * fail.
     */
    private static int bossFrameDelay = 0;
    private static int bossStages = 0;
    /**
     * Boss tables from /boss<id>.dat. Each per-stage start array gives an offset into a flat data
     * array shared by all stages.
     */
    private static int[] bossPartStart = null;
    private static int[] bossPartData = null;
    private static int[] bossPartCount = null;
    private static int[] bossImageIndex = null;
    private static int[] bossStateAnims = null;
    private static int[] bossAnimCount = null;
    private static int[] bossAnimStart = null;
    private static int[] bossAnimOffset = null;
    private static int[] bossAnimMode = null;
    private static int[] bossAnimWidth = null;
    private static int[] bossAnimFrames = null;
    private static int[] bossCellStart = null;
    private static int[] bossCells = null;
    private static int[] bossSpriteStart = null;
    private static int[] bossSprites = null;
    /**
     * Per-stage spread in pixels of the end-of-round explosions along the body.
     */
    private static int[] bossSpread = null;
    private static int bossSpriteLength = 0;
    /**
     * Chooses the bullet file; value 2 also makes the boss wait until its own bullets are gone
     * before moving on.
     */
    private static int attackMode = 0;
    /**
     * homingCounter is reset to homingDelay by each burst and counts down on bullet turn frames;
     * below zero the bullets start homing.
     */
    private static int homingDelay = 0;
    private static int homingCounter = 0;
    /**
     * waveIndex and burstIndex are the running wave and burst, -1 meaning start the next; nextWave
     * and nextBurst count those already started.
     */
    private static int waveIndex = 0;
    private static int burstIndex = 0;
    private static int nextWave = 0;
    private static int nextBurst = 0;
    /**
     * Aim used for relative shot headings in the current burst.
     */
    private static int burstBaseDir = 0;
    /**
     * Attack script from the level file: [0] flags (1 relative headings, 2 re-aim every burst),
     * [1] waves, [2] bursts per wave, then for burst i its shot-list offset at 3 + 2 * i and its
     * wait at 4 + 2 * i; each shot list is a count followed by headings.
     */
    private static int[] attackPattern = null;
    /**
     * Boss bullets alive, counted only in attack mode 2.
     */
    private static int bossBulletCount = 0;
    /**
     * headingSpeeds gives tenths of a step per frame for each of the 16 headings; bounceHeadings
     * lists headings picked after a bounce, used as two halves.
     */
    private static int[] headingSpeeds = null;
    private static int[] bounceHeadings = null;
    private static int[] enemyBounces = null;
    /**
     * Hit boxes of four ints (x offset, y offset, width, height): boss stages from 0, the enemy at
     * 24, boss bullets from 28, player single shots at 68 and 72, and the spread shot at 76.
     * hitBoxOffset maps actors to these records.
     */
    private static int[] boxes = null;
    /**
     * Bullet pool of 30 slots run like the effect pool. bulletFlags has bit 0 live, bit 1 homing
     * lock and bits 8-11 type: 0 boss bullet, 1 single shot, 2 spread shot.
     */
    private static int[] bulletFlags = null;
    private static int[] bulletTimers = null;
    private static int[] bulletFreeList = null;
    private static int bulletHead = 0;
    private static int bulletTail = 0;
    private static int bulletCount = 0;
    /**
     * Bullet sprite layout from /bullet<id>.dat: groups, animation frames, orientation variants,
     * how orientation picks a variant (bulletStride), frame delay and the hit-box grid size.
     */
    private static int bulletGroups = 0;
    private static int bulletFramesX = 0;
    private static int bulletFrameDelay = 0;
    private static int bulletFramesY = 0;
    private static int bulletStride = 0;
    private static int[] bulletFrameData = null;
    private static int bulletSpriteW = 0;
    private static int bulletSpriteH = 0;
    private static int[] shotFrames = null;
    private static int[] spreadFrames = null;
    /**
     * Claimable outline as axis-aligned points packed x << 16 | y, with the first point repeated
     * at the end; barrierCount includes that repeat.
     */
    private static int[] barrierPoints = null;
    private static int barrierCount = 0;
    /**
     * Frames left of the white outline flash after a claim.
     */
    private static int outlineFlash = 0;
    /**
     * Items from powerup<itemSet>.dat. itemPos packs x << 16 | y, itemWalls holds five
     * closed-square corners per item, and itemTimers counts rendered frames in the item's state.
     */
    private static int itemSet = 0;
    private static int itemCount = 0;
    private static int[] itemPos = null;
    private static int[] itemFlags = null;
    private static int[] itemWalls = null;
    /**
     * Item sprite records of six ints each (source x, source y, anchor x, anchor y, width, height)
     * from /_powerups.dat.
     */
    private static int[] targetFrames = null;
    private static int[] spinFrames = null;
    private static int[] powerupFrames = null;
    private static int[] itemFrames = null;
    private static int[] itemBox = null;
    /**
     * givePowerup draws from the first poolSizes[group] entries of powerupPool.
     */
    private static int[] powerupPool = null;
    private static int[] poolSizes = null;
    /**
     * Item state machine: after itemStateTicks[state] frames an item moves to
     * itemNextState[state], and powerupDurations[power] limits an active power-up.
     */
    private static int[] itemNextState = null;
    private static int[] itemTimers = null;
    private static int[] powerupDurations = null;
    private static int[] itemStateTicks = null;
    /**
     * Drawn line as packed points; trailLength counts them, and the slot just past the end is
     * reused to hold the cursor.
     */
    private static int[] trailPoints = null;
    private static int trailLength = 0;
    /**
     * Outline segment on which the trail ended; rebuildHull starts its walks there.
     */
    private static int closingSegment = 0;
    /**
     * Fuse head at index 0 with five trailing copies. fuseSegment is the trail segment it runs on,
     * fuseDirection its cardinal direction (-1 to recompute) and fuseCounter its step count,
     * negative during the start delay.
     */
    private static int[] fusePath = null;
    private static int fuseSegment;
    private static int fuseDirection;
    private static int fuseCounter;
    private static boolean fuseLit;
    private static int[] sparkFrames = null;
    /**
     * Off-screen copy of the board, one pixel larger each way. The cover picture goes in at level
     * start, and revealed parts are painted over it.
     */
    private static Image boardImage = null;
    private static Graphics boardGraphics = null;
    /**
     * pictureImage is the revealed picture recoloured with pictureColors; coverImage is held only
     * while it is copied into boardImage.
     */
    private static Image pictureImage = null;
    private static Image coverImage = null;
    private static Image sheetImage = null;
    private static Image enemyImage = null;
    private static Image bulletImage = null;
    private static Image introTiles = null;
    private static Image introScenery = null;
    private static Image introSprite = null;
    private static Image extroImage = null;
    private static Image[] bossImages = null;
    /**
     * 96 colours of the revealed picture, copied from /_palettes.dat by loadLevel.
     */
    private static short[] pictureColors = null;
    /**
     * Set by fire while on the border; the next move off the outline then starts drawing.
     */
    private static boolean drawArmed = false;
    /**
     * Set while the first ceremony steps run; it stops movement, item and enemy timers, bullet
     * animation and mode timing.
     */
    private static boolean frozen = false;
    /**
     * claimedArea counts claimed units against areaLimit; addProgress derives percent and
     * percentTenths from them.
     */
    private static int claimedArea = 0;
    private static int areaLimit = 0;
    private static int percent = 0;
    private static int percentTenths = 0;
    private static int score = 0;
    private static int bestScore = 0;
    /**
     * 29 bonus amounts for 80 to 99 percent and then 99.1 to 99.9 percent.
     */
    private static int[] bonusValues = null;
    /**
     * Shared scratch for building text; each user clears it first.
     */
    private static StringBuffer textBuffer = null;
    private static int[] digits = null;
    /**
     * Ceremony step and its frame timer, both -1 when idle. endStage 0 to 3 runs the round end and
     * endTicks counts its frames, both -1 when idle.
     */
    private static int ceremonyStep = -1;
    private static int ceremonyTimer = -1;
    private static int endStage = -1;
    private static int endTicks = -1;
    /**
     * Progress 0 to 32 of the explosion sweep along the boss body.
     */
    private static int sweepStep = 0;
    /**
     * chosenLevel is the level startLevel loads, savedLevel the round picked in the menu;
     * selectedRound, selectedRow and blinkTimer drive that menu.
     */
    private static int chosenLevel = 0;
    private static int savedLevel = 0;
    private static int selectedRound = 0;
    private static int selectedRow = 0;
    private static int blinkTimer = 0;
    /**
     * Help screen page 0 to 9 and the laid-out title.
     */
    private static int helpPage = 0;
    private static String helpTitle = null;
    private static String helpBody = null;
    private static int helpTitleWidth = 0;
    private static int helpTitleX = 0;
    /**
     * Offset 0 to 10 of the title arrows, bouncing by blinkDirection.
     */
    private static int blinkOffset = 0;
    private static int blinkDirection = 1;
    /**
     * menuDirty rebuilds the help text; fullRedraw repaints the whole help screen instead of only
     * the title strip.
     */
    private static boolean menuDirty = true;
    private static boolean fullRedraw = true;
    /**
     * Saved bytes: [0] rounds cleared, read unsigned, and [1] a flag set on every tenth clear and
     * cleared when fire is pressed in the round menu.
     */
    private static byte[] savedData = null;
    private static final int[] ENEMY_NEXT_STATE = {0, 2, -1};
    private static final int[] ENEMY_LIFETIME = {-1, 6, 12};
    /**
     * Cardinal steps for direction 0 up, 1 right, 2 down and 3 left; a 16-way heading h uses
     * cardinal h / 4.
     */
    private static final int[] DIR_X = {0, 1, 0, -1};
    private static final int[] DIR_Y = {-1, 0, 1, 0};
    /**
     * Entry i is 2000 times the sine of (i - 4) * 22.5 degrees. Heading h moves by sinTable[(h +
     * 4) % 16] in x and sinTable[h] in y, so 0 is up, 4 right, 8 down and 12 left.
     */
    private static final int[] sinTable = {-2000, -1848, -1414, -766, 0, 766, 1414, 1848, 2000, 1848, 1414, 766, 0, -766,
            -1414, -1848};
    /**
     * Scores that each give one extra life, ended by -1.
     */
    private static final int[] scoreThresholds = {100000, 250000, 500000, 1000000, 2000000, 5000000, 7500000, -1};
    /**
     * First entity slot for mode 0 (boss), 1 (enemies) and 2 (bullets).
     */
    private static final int[] entityBase = {0, 1, 11};
    /**
     * Spawn offsets for up to seven enemies: one at the level's point and six around it 16 pixels
     * away.
     */
    private static final int[] enemyOffsetX = {0, 16, 8, -8, -16, -8, 8};
    private static final int[] enemyOffsetY = {0, 0, 16, 16, 0, -16, -16};

    // Runs the garbage collector, then waits the given number of milliseconds.
    private static void collectGarbage(int delay) {
        System.gc();
        try {
            Thread.sleep(delay);
        }
        catch (Exception e) {
            // An interrupted wait ends early without further action.
            return;
        }
    }

    /**
     * Must be called before setupGame, which centres the board in this size.
     */
    public static void setSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * One-time setup: takes the shared services from GameConfig, loads saved progress, sounds and
     * the shared data files, and allocates fixed pools. Progress is reported as 70 at the start
     * and 100 at the end.
     */
    public static void init() {
        soundPlayer = GameConfig.soundPlayer;
        gameScreen = GameConfig.gameScreen;
        gameData = GameConfig.gameData;
        GameConfig.setLoadProgress(70);
        textBuffer = new StringBuffer();
        savedData = new byte[2];
        savedLevel = 0;
        loadSavedData();
        loadSoundIds();
        lastSoundTime = 0L;
        cheatActions = new int[7];
        cheatActions[0] = 0;
        cheatActions[1] = 1;
        cheatActions[2] = 2;
        cheatActions[3] = 3;
        cheatActions[4] = 4;
        cheatActions[5] = 5;
        cheatActions[6] = 6;
        // 16 hit particles with three positions each, plus one sub-pixel remainder per particle.
        particleX = new int[48];
        particleY = new int[48];
        particleSubX = new int[16];
        particleSubY = new int[16];
        // 41 slots: the boss head, 10 enemies and 30 bullets, laid out by entityBase.
        entityState = new int[41];
        entityX = new int[41];
        entityY = new int[41];
        stepRemainders = new int[41];
        subX = new int[41];
        subY = new int[41];
        // Six fuse positions, then 30 effect slots and 30 bullet slots, each pool with its own
        // free list.
        fusePath = new int[6];
        effectFreeList = new int[30];
        effectPos = new int[30];
        effectTimers = new int[30];
        effectState = new int[30];
        bulletFreeList = new int[30];
        bulletFlags = new int[30];
        bulletTimers = new int[30];
        // boxes must exist before loadMisc, which writes its tail entries.
        boxes = new int[80];
        // Each loader reads one file; when a file is missing its tables stay null.
        loadFont();
        loadPowerups();
        loadEffects();
        loadPlayer();
        loadMisc();
        // The tables read above must be loaded before loadBonusValues runs.
        loadBonusValues();
        // barrierPoints holds up to 200 outline points and trailPoints up to 100 trail points,
        // including the cursor slot past the end.
        barrierPoints = new int[200];
        trailPoints = new int[100];
        // A fixed-size scratch buffer. bossSpriteLength is the fill level and restarts at zero.
        bossSprites = new int[1056];
        bossSpriteLength = 0;
        // Matches the 96-colour stride used when loadLevel copies a palette.
        pictureColors = new short[96];
        collectGarbage(50);
        random = new Random();
        GameConfig.setLoadProgress(100);
    }

    public static void reset() {
        // The next render draws the wait screen and raises subState, after which updateGame runs
        // setupGame.
        screenState = -1;
        subState = 0;
    }

    private static void setupGame() {
        // cheatMode starts cleared for each new game.
        cheatMode = 0;
        originX = (screenWidth - SCREEN_W) / 2;
        originY = (screenHeight - SCREEN_H) / 2;
        topRightWidth = 56;
        topLeftWidth = 65;
        bottomLeftWidth = 33;
        bottomMidWidth = 44;
        bottomRightWidth = 17;
        // HUD panels are laid out above and below the 162x188 board
        int width = Math.max(SCREEN_W, topLeftWidth + topRightWidth + 30);
        // With the widths above, width is max(162, 65 + 56 + 30) = 162, so left is originX and
        // right is originX + 162; a wider HUD would overhang the board equally on both sides.
        int left;
        int right = (left = originX + (SCREEN_W - width) / 2) + width;
        topLeftX = left;
        topRightX = right - topRightWidth;
        bottomLeftX = left;
        bottomRightX = right - bottomRightWidth;
        // Centres the middle panel in the gap between the bottom-left and bottom-right panels.
        // Example: bottomRightX = originX + 145, the gap is 145 - 33 - 44 = 68, half is 34, so
        // bottomMidX = originX + 33 + 34 = originX + 67.
        bottomMidX = bottomLeftX + bottomLeftWidth + (bottomRightX - bottomLeftX - bottomLeftWidth - bottomMidWidth) / 2;
        // The top row sits 10 pixels above the board and the bottom row 2 pixels below it.
        topRightY = originY - 9 - 1;
        topLeftY = topRightY;
        bottomLeftY = originY + SCREEN_H + 2;
        bottomMidY = bottomLeftY;
        bottomRightY = bottomLeftY;
        // Both images are kept between levels; leaveGame drops them, so they are recreated for the
        // next game.
        if (boardImage == null) {
            boardImage = Image.createImage(SCREEN_W + 1, SCREEN_H + 1);
            boardGraphics = boardImage.getGraphics();
        }
        if (sheetImage == null) {
            sheetImage = DrawUtil.loadImage("/game.png");
        }
        // A round chosen in the menu goes straight to loading; otherwise the intro plays first.
        resetSession();
        resetRound();
        startingLevel = savedLevel;
        if (savedLevel > 0) {
            selectLevel(savedLevel);
        }
        else {
            changeState(GAME_STATE_INTRO);
        }
        collectGarbage(50);
        // Clears held keys so a key still down from the menu does not steer the cursor.
        KeyMap.keyState = 0;
        screenState = 1;
    }

    private static void loadFont() {
        // Four sections, each a count byte then that many unsigned bytes: glyph x, font y, glyph
        // widths and font heights.
        int pos = 0;
        collectGarbage(50);
        byte[] data;
        if ((data = DrawUtil.loadBytes("/_font.dat")) != null) {
            pos++;
            glyphX = new int[data[0]];
            for (int idx = 0; idx < glyphX.length; idx++) {
                glyphX[idx] = data[pos++] & 0xff;
            }
            fontY = new int[data[pos++]];
            for (int idx = 0; idx < fontY.length; idx++) {
                fontY[idx] = data[pos++] & 0xff;
            }
            glyphWidths = new int[data[pos++]];
            for (int idx = 0; idx < glyphWidths.length; idx++) {
                glyphWidths[idx] = data[pos++] & 0xff;
            }
            fontHeights = new int[data[pos++]];
            for (int idx = 0; idx < fontHeights.length; idx++) {
                fontHeights[idx] = data[pos++] & 0xff;
            }
        }
    }

    private static void loadMisc() {
        // Sections in order: ceremony, spark, shot and spread frames, heading speeds, bounce
        // headings, part spacing, palette, then hit-box parameters. Each starts with a count byte.
        byte[] data = DrawUtil.loadBytes("/_misc.dat");
        int pos = 0;
        if (data != null) {
            ceremonyFrames = null;
            pos++;
            ceremonyFrames = new int[data[0]];
            for (int idx = 0; idx < ceremonyFrames.length; idx++) {
                ceremonyFrames[idx] = data[pos++] & 0xff;
            }
            sparkFrames = null;
            sparkFrames = new int[data[pos++]];
            for (int idx = 0; idx < sparkFrames.length; idx++) {
                sparkFrames[idx] = data[pos++] & 0xff;
            }
            shotFrames = null;
            shotFrames = new int[data[pos++]];
            for (int idx = 0; idx < shotFrames.length; idx++) {
                shotFrames[idx] = data[pos++] & 0xff;
            }
            spreadFrames = null;
            spreadFrames = new int[data[pos++]];
            for (int idx = 0; idx < spreadFrames.length; idx++) {
                spreadFrames[idx] = data[pos++] & 0xff;
            }
            headingSpeeds = null;
            headingSpeeds = new int[data[pos++]];
            for (int idx = 0; idx < headingSpeeds.length; idx++) {
                // Multiplying by 60 and then dividing by 60 keeps the signed byte value.
                headingSpeeds[idx] = 60 * data[pos++] / 60;
            }
            bounceHeadings = null;
            bounceHeadings = new int[data[pos++]];
            for (int idx = 0; idx < bounceHeadings.length; idx++) {
                bounceHeadings[idx] = data[pos++];
            }
            partSpacing = null;
            partSpacing = new int[data[pos++]];
            for (int idx = 0; idx < partSpacing.length; idx++) {
                partSpacing[idx] = data[pos++];
            }
            palette = null;
            // The palette count is in bytes, three per colour, so 12 bytes give four colours.
            palette = new int[data[pos++] / 3];
            for (int idx = 0; idx < palette.length; idx++) {
                palette[idx] = (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            }
            byte paramCount = data[pos++];
            for (int idx = 0; idx < paramCount; idx++) {
                // boxes has 80 entries, so at most 12 parameters fit from index 68 onward.
                boxes[68 + idx] = data[pos++];
            }
        }
    }

    private static void loadPowerups() {
        // Ten tables in the order below, each a count byte followed by signed bytes.
        int pos = 0;
        byte[] data;
        if ((data = DrawUtil.loadBytes("/_powerups.dat")) != null) {
            pos++;
            targetFrames = new int[data[0]];
            for (int idx = 0; idx < targetFrames.length; idx++) {
                targetFrames[idx] = data[pos++];
            }
            spinFrames = new int[data[pos++]];
            for (int idx = 0; idx < spinFrames.length; idx++) {
                spinFrames[idx] = data[pos++];
            }
            powerupFrames = new int[data[pos++]];
            for (int idx = 0; idx < powerupFrames.length; idx++) {
                powerupFrames[idx] = data[pos++];
            }
            itemFrames = new int[data[pos++]];
            for (int idx = 0; idx < itemFrames.length; idx++) {
                itemFrames[idx] = data[pos++];
            }
            powerupPool = new int[data[pos++]];
            for (int idx = 0; idx < powerupPool.length; idx++) {
                powerupPool[idx] = data[pos++];
            }
            poolSizes = new int[data[pos++]];
            for (int idx = 0; idx < poolSizes.length; idx++) {
                poolSizes[idx] = data[pos++];
            }
            powerupDurations = new int[data[pos++]];
            for (int idx = 0; idx < powerupDurations.length; idx++) {
                powerupDurations[idx] = 60 * data[pos++] / 60;
            }
            itemStateTicks = new int[data[pos++]];
            for (int idx = 0; idx < itemStateTicks.length; idx++) {
                itemStateTicks[idx] = data[pos++];
                // Zero and negative ticks are kept as read; updateItems then never times that
                // state out.
                if (itemStateTicks[idx] > 0) {
                    itemStateTicks[idx] = 60 * itemStateTicks[idx] / 60;
                }
            }
            itemBox = new int[data[pos++]];
            for (int idx = 0; idx < itemBox.length; idx++) {
                itemBox[idx] = data[pos++];
            }
            itemNextState = new int[data[pos++]];
            for (int idx = 0; idx < itemNextState.length; idx++) {
                itemNextState[idx] = data[pos++];
            }
        }
    }

    private static void loadEffects() {
        // Durations and frame-start offsets are unsigned; then come the number of effect types,
        // the total length of effectFrames and each type's frames.
        byte[] data = DrawUtil.loadBytes("/_effects.dat");
        int pos = 0;
        if (data != null) {
            pos++;
            effectDurations = new int[data[0]];
            for (int idx = 0; idx < effectDurations.length; idx++) {
                effectDurations[idx] = 60 * (data[pos++] & 0xff) / 60;
            }
            effectFrameStart = new int[data[pos++]];
            for (int idx = 0; idx < effectFrameStart.length; idx++) {
                effectFrameStart[idx] = data[pos++] & 0xff;
            }
            byte effectTypes = data[pos++];
            int out = 0;
            effectFrames = new int[data[pos++]];
            // each effect: its frame count, then six values per frame
            for (int effect = 0; effect < effectTypes; effect++) {
                byte frameCount = data[pos++];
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
        // Five tables read as signed bytes: cursor, marker and respawn frames, the player box and
        // per-mode durations.
        byte[] data = DrawUtil.loadBytes("/_player.dat");
        int pos = 0;
        if (data != null) {
            pos++;
            cursorFrames = new int[data[0]];
            for (int idx = 0; idx < cursorFrames.length; idx++) {
                cursorFrames[idx] = data[pos++];
            }
            markerFrames = new int[data[pos++]];
            for (int idx = 0; idx < markerFrames.length; idx++) {
                markerFrames[idx] = data[pos++];
            }
            respawnFrames = new int[data[pos++]];
            for (int idx = 0; idx < respawnFrames.length; idx++) {
                respawnFrames[idx] = data[pos++];
            }
            playerBox = new int[data[pos++]];
            for (int idx = 0; idx < playerBox.length; idx++) {
                playerBox[idx] = data[pos++];
            }
            modeDurations = new int[data[pos++]];
            for (int idx = 0; idx < modeDurations.length; idx++) {
                modeDurations[idx] = 60 * data[pos++] / 60;
            }
        }
    }

    private static boolean loadSavedData() {
        // Record 1 must hold at least two bytes, and only those are kept. On failure savedData
        // keeps its current bytes.
        byte[] data;
        if ((data = DrawUtil.readRecord("rstGameData", 1)) == null) {
            return false;
        }
        savedData[0] = data[0];
        savedData[1] = data[1];
        collectGarbage(50);
        return true;
    }

    private static boolean saveData() {
        // A negative result from writeRecord means the write failed.
        if (DrawUtil.writeRecord(savedData, "rstGameData", 1) < 0) {
            return false;
        }
        return true;
    }

    public static int quit() {
        // Stops all sound and hands control back by setting GameConfig.screenId to 1; it always
        // returns -1.
        stopSound();
        GameConfig.screenId = 1;
        collectGarbage(50);
        return -1;
    }

    public static void resume() {
        // The intro restarts from its beginning and the credits fall back to the ending, since
        // changeState resets their timers and reloads their images.
        if (currentState == GAME_STATE_INTRO) {
            changeState(GAME_STATE_INTRO);
        }
        else if (currentState == GAME_STATE_EXTRO || currentState == GAME_STATE_CREDITS) {
            changeState(GAME_STATE_EXTRO);
        }
        subState = 0;
        ignoreNextKey = true;
        KeyMap.keyState = 0;
    }

    private static void leaveGame() {
        // Releases sound and images before returning to the menu. The level handed to returnToMenu
        // is 0 after cheating, setting 0 plus one after a completed game, and otherwise the score.
        stopSound();
        if (extroMusic >= 0) {
            soundPlayer.clearSource(extroMusic);
            extroMusic = -1;
        }
        boardImage = null;
        sheetImage = null;
        enemyImage = null;
        bulletImage = null;
        coverImage = null;
        pictureImage = null;
        // bossImages must be non-null by this point, or the loop throws.
        for (int idx = 0; idx < bossImages.length; idx++) {
            bossImages[idx] = null;
        }
        collectGarbage(50);
        boolean fromGame;
        int level;
        if (cheatMode == 1) {
            fromGame = true;
            level = 0;
        }
        else if (gameCompleted) {
            fromGame = true;
            level = DrawUtil.readSetting(0) + 1;
        }
        else {
            fromGame = true;
            level = score;
        }
        GameConfig.returnToMenu(fromGame, level);
        loadedLevel = -1;
    }

    private static void resetRound() {
        // Per-round reset. The cursor starts off the board until the respawn sequence puts it at
        // (80, 188).
        percent = 0;
        percentTenths = 0;
        claimedArea = 0;
        areaLimit = 30107;
        frame = 0;
        playerX = -SCREEN_W;
        playerY = -SCREEN_H;
        energy = 900;
        borderSegment = 0;
        powerupMask = 0;
        modeTicks = 0;
        nextShotFrame = 0;
        respawnStep = 0;
        drawDistance = 0;
        cutCount = 0;
        chaseEnabled = false;
        // start with the whole board area marked for redraw
        barrierPoints[0] = 0;
        // The outline starts as the board rectangle (0,0), (162,0), (162,188), (0,188) and back to
        // (0,0), five points in all.
        barrierPoints[1] = SCREEN_W << 16;
        barrierPoints[2] = SCREEN_W << 16 | SCREEN_H;
        barrierPoints[3] = SCREEN_H;
        barrierPoints[4] = 0;
        barrierCount = 5;
        trailLength = 0;
        ceremonyTimer = -1;
        ceremonyStep = -1;
        endTicks = -1;
        endStage = -1;
        resetEffects();
        resetBullets();
        frozen = false;
        fuseLit = false;
    }

    private static void resetSession() {
        // Per-game reset: best score from setting 0, score zero, five lives and no thresholds
        // passed.
        bestScore = DrawUtil.readSetting(0);
        score = 0;
        currentLevel = 0;
        lives = 5;
        extraLifeIndex = 0;
    }

    private static void selectLevel(int level) {
        // levelState -1 makes updateGame wait for one wait-screen render, then call startLevel.
        chosenLevel = level;
        stopSound();
        levelState = -1;
        subState = 0;
    }

    private static void startLevel() {
        // savedLevel is used once; a later game starts from round 1 unless the menu sets it again.
        savedLevel = 0;
        if (cheatMode == 1) {
            startingLevel = -1;
        }
        resetRound();
        loadLevel(chosenLevel);
        changeState(GAME_STATE_ROUND);
        // currentLevel is assigned after changeState(GAME_STATE_ROUND), so that call still sees the
        // previous level.
        currentLevel = chosenLevel;
        collectGarbage(50);
        // Per-level cheat effects are cleared after every level load, so each one lasts a single
        // level.
        forcedPowerup = -1;
        cheatArg = -1;
        forceBossDestroyed = false;
        forceOneCut = false;
        gameCompleted = false;
        infiniteLives = false;
        cheatState = 0;
        levelState = 1;
    }

    private static void loadLevel(int levelIndex) {
        // The level file is read in order: a six-byte header, the boss block, the enemy block,
        // then the boss bullet block with the attack script and homing delay. The method also
        // rebuilds the boss body, spawns enemies and paints the cover into boardImage.
        int pos = 0;
        byte[] levelData = DrawUtil.loadBytes("/level" + levelIndex + ".dat");

        // Kinds 3 and 4, the player shots, use fixed params: speed 0x32 (50 tenths, 5 steps per
        // frame) and hit mask 0x34 (item boxes, enemies and boss parts), with no behaviour flags.
        kindParams = new int[5];
        kindParams[3] = 0x32340000;
        kindParams[4] = 0x32340000;
        kindFlags = new int[5];
        kindFlags[3] = 0;
        kindFlags[4] = 0;

        // Header bytes: boss type, enemy type, item set, cover picture, revealed picture and enemy
        // capacity.
        bossType = typeMap[levelData[pos++]];
        enemyType = typeMap[levelData[pos++]];
        itemSet = levelData[pos++];
        int coverPicture = pictureMap[levelData[pos++] & 0xFF];
        int revealedPicture = pictureMap[levelData[pos++] & 0xFF];
        
        enemyCapacity = (levelData[pos++] & 0xFF);
        
        // Restarting the same level keeps the loaded assets and only resets the items.
        if (loadedLevel != chosenLevel) {
            loadBossData(bossType);
            loadEnemyData(enemyType);
            loadItems(itemSet);
        } else {
            resetItems();
        }
        
        // Start points are percentages of the board: 50 gives x 81 and y 94.
        int bossX = levelData[pos++] * SCREEN_W / 100;
        int bossY = levelData[pos++] * SCREEN_H / 100;
        byte bossHeading = levelData[pos++];
        byte bossTurn = levelData[pos++];
        
        // Five bytes packed as speed at bit 24, hit mask at 16, wobble interval at 12, wobble
        // period at 8 and turn interval at 4; moveEntity reads them back with the same shifts.
        kindParams[0] = levelData[pos++] * 60 / 60 << 24 | levelData[pos++] << 16
                | (levelData[pos++] * 60 / 60 << 12) | levelData[pos++] << 8
                | (levelData[pos++] * 60 / 60 << 4);
        kindFlags[0] = levelData[pos++];

        int enemyX = levelData[pos++] * SCREEN_W / 100;
        int enemyY = levelData[pos++] * SCREEN_H / 100;
        byte enemyHeading = levelData[pos++];
        byte enemyGroup = levelData[pos++];
        
        kindParams[1] = levelData[pos++] * 60 / 60 << 24 | levelData[pos++] << 16
                | (levelData[pos++] * 60 / 60 << 12) | levelData[pos++] << 8 | (levelData[pos++] * 60 / 60 << 4);
        kindFlags[1] = levelData[pos++];
        
        // attackMode selects /bullet<attackMode>.dat, loaded only for a new level.
        attackMode = levelData[pos++];

        if (loadedLevel != chosenLevel) {
            loadBulletData(attackMode);
        }       
    
        attackPattern = new int[levelData[pos++] & 0xFF];
        for (int i = 0; i < attackPattern.length; i++) {
            attackPattern[i] = levelData[pos++] & 0xFF;
        }

        // attackPattern[2] is the number of entries, stored in pairs from index 4. Only the first
        // value of each pair goes through the same no-op "60 * x / 60" scaling.
        for (int i = 0; i < attackPattern[2]; i++) {
            attackPattern[4 + 2 * i] = 60 * attackPattern[4 + 2 * i] / 60;
        }

        kindParams[2] = levelData[pos++] * 60 / 60 << 24 | levelData[pos++] << 16
                | (levelData[pos++] * 60 / 60 << 12) | levelData[pos++] << 8 | (levelData[pos++] * 60 / 60 << 4);
        kindFlags[2] = levelData[pos++];
        // The last byte is read without advancing pos.
        homingDelay = 60 * levelData[pos] / 60;
        bossTicks = 0;
        nextBurst = 0;
        nextWave = 0;
        bossStage = 0;
        bossHealth = 100;
        bodyX = new int[96];
        bodyY = new int[96];
        bodyDir = new int[96];
        // entityX, entityY and entityState must already be allocated before this runs; this method
        // only writes slot 0.
        entityX[0] = bossX;
        entityY[0] = bossY;
        // Every body slot starts on the start point, so the first drawn body does not stretch
        // back to the origin.
        for (int i = 0; i < bodyX.length; i++) {
            bodyX[i] = bossX;
            bodyY[i] = bossY;
        }
        // Packs bossTurn from bit 16 and bossHeading from bit 12, with the low bit set.
        entityState[0] = bossTurn << 16 | bossHeading << 12 | 1;
        setBossState(0);

        bossBulletCount = 0;

        enemyCount = 0;
        
        // Enemy type 7 starts with no enemies. addEnemy receives the heading in its type argument;
        // a negative level heading spreads them, so capacity 4 gives headings 4, 8, 12 and 0.
        if (enemyType != 7) {
            for (int i = 0; i < enemyFlags.length; i++) {
                addEnemy(enemyX + enemyOffsetX[i], enemyY + enemyOffsetY[i],
                        enemyHeading < 0 ? (4 + i * (16 / enemyCapacity)) % 16 : enemyHeading,
                        enemyGroup);
            }
        }
        
        //overwrite color palette
        if (loadedLevel != chosenLevel) {
            byte[] paletteData = DrawUtil.loadBytes("/_palettes.dat");
            // Each palette is 96 entries long; pictureColors.length entries are copied starting at
            // the chosen palette.
            int paletteOffset = revealedPicture * 96;
            if (paletteData != null) {
                int outIdx = 0;
                for (int j = 0; j < pictureColors.length; j++) {
                    pictureColors[outIdx++] = (short) (paletteData[paletteOffset++] & 0xFF);
                }
            }
            pictureImage = DrawUtil.loadImage("/level" + revealedPicture + ".png", pictureColors);
        }
        
        // The cover is reloaded and painted every time, because parts of boardImage revealed in
        // the last play must be covered again.
        coverImage = DrawUtil.loadImage("/level" + coverPicture + ".png");
        boardGraphics.setClip(0, 0, boardImage.getWidth(), boardImage.getHeight());
        DrawUtil.drawImage(boardGraphics, coverImage, 0, 0, 0); //draw the level image into the back buffer
        coverImage = null; //release img

        //draw the power-ups of the first two groups
        int baseX = itemFrames[0];
        // Group 0 and 1 items are painted into boardImage once, with the first itemFrames record
        // as the source cell.
        int baseY = itemFrames[1];
        int clipW = itemFrames[4];
        int clipH = itemFrames[5];
        // Stops at the first power-up of group 2 or higher. This relies on loadItems storing
        // the entries in ascending group order.
        for (int idx = 0; idx < itemCount && ((itemFlags[idx] >> 4) & 0xF) < 2; idx++) {
            int px = ((itemPos[idx] >> 16) & 0xFFFF) - itemFrames[2];
            int py = (itemPos[idx] & 0xFFFF) - itemFrames[3];
            // Clips to one power-up cell so only that cell of sheetImage is copied.
            boardGraphics.setClip(px, py, clipW, clipH);
            DrawUtil.drawImage(boardGraphics, sheetImage, px - baseX, py - baseY, 0);
        }

        loadedLevel = levelIndex;
    }

    private static void loadItems(int index) {
        // File format: three group sizes, then four bytes per item (x percent, x tens, y percent,
        // y tens). itemCount stays zero when the set is negative or the file is missing.
        itemCount = 0;
        if (index < 0) {
            return;
        }
        byte[] data = null;
        int pos = 0;
        try {
            data = DrawUtil.loadBytes("powerup" + index + ".dat");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (data != null) {
            byte countA = data[pos++];
            byte countB = data[pos++];
            byte countC = data[pos++];
            int total = countA + countB + countC; 
            
            itemPos = new int[total];
            itemFlags = new int[total];
            itemWalls = new int[total * 5];
            itemTimers = new int[total];

            for (int group = 0; group < 3; group++) {
                // data[group] rereads the group sizes from the header while pos walks the item
                // records.
                byte groupSize = data[group];
                for (int item = 0; item < groupSize; item++) {
                    byte xTile = data[pos++];
                    byte xSub = data[pos++];
                    // An x of 50 percent and 0 tens gives 6 + 75 = 81; a y of 50 and 0 gives 6 +
                    // 88 = 94.
                    int px = 6 + xTile * 151 / 100 + xSub * 10;
                    byte yTile = data[pos++];
                    byte ySub = data[pos++];
                    int py = 6 + yTile * 177 / 100 + ySub * 10;
                    
                    //Set the position x 16bit, y 16bit
                    itemPos[itemCount] = px << 16 | py;                  
                    //group in bits 4-7, lowest bit marks the state
                    itemFlags[itemCount] = group << 4 | 0x1;
                    //corners of the 10x10 box: top left, top right, bottom right, bottom left, then top left again
                    itemWalls[itemCount * 5 + 0] = (px - itemBox[0]) << 16 | py - itemBox[1];
                    itemWalls[itemCount * 5 + 1] = (px - itemBox[0] + 10 - 1) << 16 | py - itemBox[1];
                    itemWalls[itemCount * 5 + 2] = (px - itemBox[0] + 10 - 1) << 16 | py - itemBox[1] + 10 - 1;
                    itemWalls[itemCount * 5 + 3] = (px - itemBox[0]) << 16 | py - itemBox[1] + 10 - 1;
                    itemWalls[itemCount * 5 + 4] = (px - itemBox[0]) << 16 | py - itemBox[1];

                    itemCount++;
                }
            }
        }
    }

    private static void resetItems() {
        // Puts every loaded item back in state 0 and marks it live; the group bits are kept.
        for (int idx = 0; idx < itemCount; idx++) {
            itemFlags[idx] &= ~0xF00;
            itemFlags[idx] |= 0x1;
        }
    }

    private static void resetEffects() {
        // The free list is refilled with slots 0 to 29 in order, so allocation restarts from slot
        // 0.
        effectHead = 0;
        effectTail = 0;
        effectCount = 0;
        for (int idx = 0; idx < effectFreeList.length; idx++) {
            effectFreeList[idx] = idx;
        }
        for (int idx = 0; idx < effectState.length; idx++) {
            effectState[idx] = 0;
        }
    }

    private static void resetBullets() {
        bulletHead = 0;
        bulletTail = 0;
        bulletCount = 0;
        // Same reset as resetEffects, for the bullet pool.
        for (int idx = 0; idx < bulletFreeList.length; idx++) {
            bulletFreeList[idx] = idx;
        }
        for (int idx = 0; idx < bulletFlags.length; idx++) {
            bulletFlags[idx] = 0;
        }
    }

    /**
     * Records each key and runs the code state machine; onKeyPressed calls it for every key before
     * any other handling.
     */
    private static void processCheatKey(int value) {
        //shift the key history left and append the new key
        int idx;
        for (idx = 0; idx < keyHistory.length - 1; idx++) {
            keyHistory[idx] = keyHistory[idx + 1];
        }
        keyHistory[idx] = value;
        
        int found = -1;
        
        switch (cheatState) {
            case 0:
                // Every sequence is checked on each key, so one key can complete more than one
                // sequence.
                for (int seq = 0; seq < codeWords.length; seq++) {
                    for (idx = 0; idx < codeWords[seq].length; idx++) {
                        // keyHistory.length - length + idx lines the sequence up with the newest
                        // keys.
                        if (codeWords[seq][idx] != keyHistory[keyHistory.length - codeWords[seq].length + idx]) {
                            break;
                        }
                    }
                    if (idx == codeWords[seq].length) {
                        // Actions 1 and 2 wait for more keys through cheatState; the others act at
                        // once.
                        cheatMode = 1;
                        switch (cheatActions[seq]) {
                            case 0:
                                infiniteLives = !infiniteLives;
                                break;
                            case 1:
                                cheatState = 1;
                                break;
                            case 2:
                                cheatState = 2;
                                cheatDigits = 0;
                                break;
                            case 3:
                                forceOneCut = true;
                                break;
                            case 4:
                                forceBossDestroyed = true;
                                break;
                            case 5:
                                energy = 1;
                                break;
                            case 6:
                                gameCompleted = true;
                                // cheatMode is cleared before the state change, unlike the
                                // other actions.
                                cheatMode = 0;
                                changeState(GAME_STATE_GAMEOVER);
                                break;
                        }
                    }
                }
                break;
            case 1:
                forcedPowerup = -1;
                // Only the first cheatKeys.length - 3 keys are accepted as a selection. If none
                // match, forcedPowerup stays -1.
                for (idx = 0; idx < cheatKeys.length - 3; idx++) {
                    if (cheatKeys[idx] == keyHistory[keyHistory.length - 1]) {
                        forcedPowerup = idx;
                        break;
                    }
                }
                cheatState = 0;
                break;
            case 2:
                found = -1;
                // The loop does not break, so the last matching position wins.
                for (idx = 0; idx < cheatKeys.length; idx++) {
                    if (cheatKeys[idx] == keyHistory[keyHistory.length - 1]) {
                        found = idx;
                    }
                }
                switch (cheatDigits) {
                    case 0:
                        // Two-key level entry. The first key gives the tens digit (0 or 1) and the
                        // second the units. Tens 0 accepts 1..9 and tens 1 accepts 0..6, so the
                        // level is 1..16, passed to selectLevel zero-based. For example, indices 1
                        // then 3 give level 13, so selectLevel(12).
                        if (found < 2) {
                            // An unmatched key (found -1) also takes this branch and gives
                            // cheatArg -10, which the second key then fails.
                            cheatArg = found * 10;
                            cheatDigits = 1;
                        } else {
                            cheatArg = -1;
                            cheatState = 0;
                        }
                        break;
                    case 1:
                        if (cheatArg == 0 && found > 0) {
                            cheatArg = found;
                            selectLevel(cheatArg - 1);
                            ignoreNextKey = true;
                        } else if (cheatArg > 0 && found >= 0 && found < 7) {
                            cheatArg += found;
                            selectLevel(cheatArg - 1);
                            ignoreNextKey = true;
                        } else {
                            cheatArg = -1;
                        }
                        cheatState = 0;
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Handles one key press for the current state; transitions driven by fire end in
     * changeState(next).
     */
    public static void onKeyPressed(int key) {
        // Cheat keys are tracked before any state check, so they work on every screen and even
        // while screenState is negative.
        processCheatKey(key);
        if (screenState < 0) {
            return;
        }
        if (ignoreNextKey) {
            ignoreNextKey = false;
            return;
        }
        // next is used only by the cases that break out of the switch; every other case returns.
        int next = GAME_STATE_ROUND;
        switch (currentState) {
            case GAME_STATE_ROUND:
                if (KeyMap.isFireKey(key)) {
                    next = GAME_STATE_PLAY;
                    break;
                }
                return;
            case GAME_STATE_PLAY:
                // During the hit burst and the respawn, game keys are ignored.
                if (moveMode > MODE_DRAW) {
                    return;
                }
                if (KeyMap.isFireKey(key) && !drawArmed && moveMode == MODE_BORDER) {
                    drawArmed = true;
                }
                return;
            case GAME_STATE_CLEAR:
                if (KeyMap.isFireKey(key) && bonusPhase == 2) {
                    // The bonus is added and the clear count saved before the next round, or the
                    // final bonus after round 16, starts.
                    addScore(bonusPoints);
                    savedData[0]++;
                    // The counter is a byte compared as 0..255, so it wraps after 255. Every tenth
                    // value sets savedData[1].
                    if (((savedData[0] & 0xFF) % 10) == 0) {
                        savedData[1] = 1;
                    }
                    saveData();
                    // currentLevel 15 is the 16th round.
                    if (currentLevel == 15) {
                        next = GAME_STATE_FINAL_BONUS;
                        break;
                    } else {
                        selectLevel(currentLevel + 1);
                    }
                }
                return;
            case GAME_STATE_GAMEOVER:
                // Any key stops the game-over jingle; only fire leaves the game.
                stopSound();
                if (KeyMap.isFireKey(key)) {
                    leaveGame();
                }
                return;
            case GAME_STATE_INTRO:
                // The first fire skips the typing straight to the hop; a later fire starts round
                // 1.
                if (KeyMap.isFireKey(key)) {
                    introTimer = 0;
                    if (introPhase < 2) {
                        introPhase = 2;
                        return;
                    }
                    stopSound();
                    selectLevel(0);
                }
                return;
            case GAME_STATE_EXTRO:
                if (KeyMap.isFireKey(key)) {
                    extroTimer = 0;
                    if (extroPhase < 2) {
                        extroPhase = 2;
                        return;
                    }
                    stopSound();
                    next = GAME_STATE_CREDITS;
                    break;
                }
                return;
            case GAME_STATE_CREDITS:
                if (KeyMap.isFireKey(key)) {
                    leaveGame();
                }
                return;
            case GAME_STATE_FINAL_BONUS:
                if (KeyMap.isFireKey(key)) {
                    // The 2000000 shown on this screen is added once as the screen is left.
                    addScore(2000000);
                    next = GAME_STATE_EXTRO;
                    break;
                }
                return;
            default:
                return;
        }
        changeState(next);
    }
    
    /**
     * One game tick: runs a pending setup or level load, otherwise advances play, the round end or
     * the bonus table. Story screens advance in render instead.
     */
    public static void updateGame() {
        if (screenState < 0) {
            if (subState > 0) {
                setupGame();
            }
            return;
        }
        if (levelState < 0) {
            if (subState > 0) {
                startLevel();
            }
            return;
        }
        // frame advances only while a level runs, so it stands still behind the wait screens.
        frame++;
        switch (currentState) {
            case GAME_STATE_PLAY:
                if (endStage < 0) {
                    // Claiming 80 percent starts the round end; endStage then leads the code
                    // below.
                    if (percent >= MIN_PERCENT) {
                        endRound();
                        return;
                    }
                    
                    updatePlayer();

                    updateEffects();

                    // Steering and actor movement stop while frozen or in the hit and respawn
                    // modes; updatePlayer and effect expiry still run.
                    if (!frozen && moveMode < MODE_HIT) {
                        int keys;
                        // Only one direction moves per tick, checked in the order up, right, down,
                        // left.
                        if (((keys = KeyMap.keyState) & 0x81) > 0) {
                            movePlayer(0);
                        } else if ((keys & 0x808) > 0) {
                            movePlayer(1);
                        } else if ((keys & 0x2002) > 0) {
                            movePlayer(2);
                        } else if ((keys & 0x204) > 0) {
                            movePlayer(3);
                        }

                        moveBoss();

                        moveEnemies();

                        moveBullets();

                        if (itemCount > 0) {
                            updateItems();
                        }

                        if (fuseLit) {
                            burnFuse();
                        }
                    }

                    // ceremonyTimer is advanced by render, so each step lasts 21 rendered frames.
                    // Steps 0 to 2 stay frozen, and step 6 ends the ceremony with energy 0 and
                    // chasing on.
                    if (ceremonyStep >= 0 && ceremonyTimer > 20) {
                        if (ceremonyStep == 6) {
                            ceremonyStep = -1;
                            ceremonyTimer = -1;
                            energy = 0;
                            chaseEnabled = true;
                            return;
                        }
                        int step = ceremonyStep + 1;
                        ceremonyStep = step;
                        if (step > 2) {
                            frozen = false;
                        }
                        ceremonyTimer = 0;
                        return;
                    }

                    break;
                }
                switch (endStage) {
                    case 0:
                        // Stage 0 catches every roaming enemy with value 0, so each vanishes
                        // without score once scored.
                        if (enemyCount > 0) {
                            for (int idx = 0; idx < enemyFlags.length; idx++) {
                                if ((enemyFlags[idx] & 0x1) != 0 && ((enemyFlags[idx] >> 8) & 0xF) == 0) {
                                    enemyValues[idx] = 0;
                                    setEnemyState(idx, ENEMY_CAUGHT);
                                }
                            }
                        }
                        endStage = 1;
                        // continues with the enemy check of stage 1
                    case 1:
                        // Caught enemies leave through their state timers: more than 6 ticks
                        // caught, then the zero value removes them.
                        if (enemyCount == 0) {
                            resetEffects();
                            endStage = 2;
                            endTicks = 0;
                            sweepStep = 0;
                        } else {
                            moveEnemies();

                            updateEffects();
                        }
                        break;
                    case 2:
                        // One explosion per tick for 33 ticks, sweepStep 0 to 32.
                        if (sweepStep > 32) {
                            resetEffects();
                            endStage = 3;
                            endTicks = 0;
                            return;
                        }
                        
                        // sweepStep sweeps 0..32 along the body. For example, with bossPartCount
                        // 5 and sweepStep 16, the segment is 4 * 16 / 32 = 2, multiplied by
                        // partSpacing.
                        int partGroup = partSpacing[bossStage] * ((bossPartCount[bossStage] - 1) * sweepStep / 32);
                        // The explosion lands near the chosen body entry, offset by up to half of
                        // bossSpread each way.
                        int randY = Math.abs(random.nextInt()) % bossSpread[bossStage] - bossSpread[bossStage] / 2;
                        int randX = Math.abs(random.nextInt()) % bossSpread[bossStage] - bossSpread[bossStage] / 2;
                        
                        spawnEffect(bodyX[partGroup] + randY, bodyY[partGroup] + randX, 0, 0);

                        sweepStep++;
                        break;
                    case 3:
                        // endTicks is advanced by render; after 61 frames of random explosions the
                        // clear screen follows.
                        if (endTicks > 60) {
                            endStage = -1;
                            endTicks = -1;
                            changeState(GAME_STATE_CLEAR);
                            break;
                        }
                        updateEffects();
                        spawnEffect(Math.abs(random.nextInt()) % SCREEN_W, Math.abs(random.nextInt()) % SCREEN_H, 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            case GAME_STATE_CLEAR:
                // After 21 rendered frames the bonus kind is chosen: under 80 percent or with
                // forceBossDestroyed a flat 100000, one cut 1000000, otherwise the table entry.
                if (bonusPhase == 0 && clearTicks > 20) {
                    if (percent < MIN_PERCENT || forceBossDestroyed) {
                        bonusPoints = 100000;
                        bonusPhase = 2;
                    } else {
                        if (cutCount == 1 || forceOneCut) {
                            bonusPoints = 1000000;
                            bonusPhase = 2;
                        } else {
                            // Percentages 80..98 map to bonusValues 0..18; 99 and above map to 19
                            // + percentTenths.
                            int idx = percent < 99 ? percent - MIN_PERCENT : 19 + percentTenths;
                            bonusPoints = bonusValues[idx];
                            bonusPhase = 1;
                            tableTop = 24;
                            bonusRow = idx;
                        }
                    }
                }
                // clearTicks is zeroed each time, so the table scrolls one row per rendered frame.
                // For bonusRow 28, the first step takes tableTop to 23, below 28, so it settles at
                // 24 and rows 24 to 28 show.
                if (bonusPhase == 1 && clearTicks > 0) {
                    tableTop--;
                    // tableTop counts down from 24 each flashing tick. Phase 2 starts when it
                    // drops below bonusRow, which is capped at 24 afterwards.
                    if (tableTop < bonusRow) {
                        bonusPhase = 2;
                        tableTop = bonusRow > 24 ? 24 : bonusRow;
                    }
                    clearTicks = 0;
                    break;
                }
                break;
        }
    }

    private static void endRound() {
        endStage = 0;
        endTicks = 0;
    }

    private static void updatePlayer() {
        
        // Modes with a positive duration end when modeTicks reaches it exactly; modeTicks is
        // advanced in drawPlayer.
        if (modeDurations[moveMode] > 0) {
            if (modeTicks == modeDurations[moveMode]) {
                // When phase 2 runs out, a life is taken unless infiniteLives is set. Below zero lives the
                // game is over, but the level is still reset.
                if (moveMode == MODE_HIT) {
                    if (!infiniteLives) {
                        lives--;
                    }
                    if (lives < 0) {
                        changeState(GAME_STATE_GAMEOVER);
                    }
                    resetAfterHit();
                }
                setMoveMode(MODE_BORDER);
            }
        }
        
        switch (moveMode) {
            case MODE_BORDER:
                // Energy drains on every fourth frame, so 900 units last 3600 frames. At zero the
                // ceremony starts frozen.
                if ((powerupMask & 4) == 0 && frame % 4 == 0 && energy > 0) {
                    if (--energy == 0) {
                        ceremonyStep = 0;
                        ceremonyTimer = 0;
                        frozen = true;
                    }
                }
                break;
            case MODE_HIT:
                // Each particle moves outward along heading idx by twice sinTable per tick in
                // thousandths, 4 pixels per tick on the axes; older trail points shift every other
                // frame.
                int stepX = 0;
                int stepY = 0;
                int shiftTrail = 0;
                if (frame % 2 == 0) {
                    shiftTrail = 1;
                }
                for (int idx = 0; idx < 16; idx++) {
                    if (shiftTrail != 0) {
                        for (int layer = 2; layer > 0; layer--) {
                            particleX[idx * 3 + layer] = particleX[idx * 3 + layer - 1];
                            particleY[idx * 3 + layer] = particleY[idx * 3 + layer - 1];
                        }
                    }
                    particleSubX[idx] += 2 * sinTable[(idx + 4) % 16];
                    particleSubY[idx] += 2 * sinTable[idx % 16];
                    stepX = particleSubX[idx] / 1000;
                    stepY = particleSubY[idx] / 1000;
                    particleSubX[idx] %= 1000;
                    particleSubY[idx] %= 1000;
                    particleX[idx * 3] += stepX;
                    particleY[idx * 3] += stepY;
                }
                if (shiftTrail != 0) {
                    return;
                }
                break;
            case MODE_RESPAWN:
                int respawnY = respawnPos & 0xFFFF;
                switch (respawnStep) {
                    case 0:
                        // The respawn y moves down to 125, then up to 188, and then holds for
                        // more than 10 ticks of modeTicks before leaving the phase.
                        if ((respawnY -= 4) < 125) {
                            respawnY = 125;
                            respawnStep = 1;
                        }
                        break;
                    case 1:
                        // respawnSound plays as the sprite reaches the bottom edge.
                        if ((respawnY += 6) > SCREEN_H) {
                            respawnY = SCREEN_H;
                            modeTicks = 0;
                            respawnStep = 2;
                            playSound(respawnSound);
                        }
                        break;
                    case 2:
                       if (modeTicks > 10) {
                            // The cursor is placed on the bottom edge of the outline at x 80.
                            playerX = 80;
                            playerY = SCREEN_H;
                            setMoveMode(MODE_BORDER);
                        }
                        break;
                }
                // Only the low 16 bits hold the respawn y; the upper half of respawnPos is kept.
                respawnPos = respawnPos & 0xFFFF0000 | respawnY;
                break;
        }
    }

    /**
     * Moves the boss head for one tick according to bossState, running its attack script in state
     * 3.
     */
    private static void moveBoss() {
        // The value-2 bit of powerupMask stops the boss for this frame, and its timers and state
        // changes are skipped too.
        if ((powerupMask & 2) > 0) {
            return;
        }
        // Head position at the start of the tick, used to aim at the player.
        int x = entityX[0];
        int y = entityY[0];
        if (bossDurations[bossState] > 0 && bossTicks > bossDurations[bossState]) {
            setBossState((bossState + 1) % 6);
        }
        // entityState packs the 16-way heading in bits 12-15, the kind in bits 8-11 and the active
        // flag in bit 0. The same layout is written by addBullet.
        int dir = entityState[0] >> 12 & 0xf;
        int frameOffset = hitBoxOffset(0, 0);
        // The top byte of kindParams is the speed in tenths of a step per frame. stepRemainders
        // keeps the leftover tenths so slow speeds still move. For example, 25 gives 2 steps and
        // keeps 5; the next frame then adds 25 to make 30, which gives 3 steps and keeps 0.
        int speed = kindParams[0];
        int flags = kindFlags[0];
        // Flag 0x10 takes the speed per heading from headingSpeeds instead of the fixed top
        // byte.
        if ((flags & 0x10) > 0) {
            stepRemainders[0] += headingSpeeds[dir];
        } else {
            stepRemainders[0] += speed >> 24 & 0xff;
        }
        int steps = stepRemainders[0] / 10;
        stepRemainders[0] %= 10;
        // periodically turn by the sprite's rotation step
        if (bossType == 0 && bossState != 3 && bossState != 4 && (bossTicks & 0x1f) == 0) {
            int turn = entityState[0] >> 16 & 0xf;
            entityState[0] &= ~0xf000;
            entityState[0] |= (dir + 3 * turn & 0xf) << 12;
        }
        switch (bossState) {
            case 0:
                // State 0 roams at full speed.
                moveEntity(0, speed, flags, 0, frameOffset, steps);
                break;
            case 1:
                {
                    int scaledSteps = steps;
                    switch (bossType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                            // The step count eases from the full value down to 1 as bossTicks
                            // nears bossDurations[1]. With 5 steps, a duration of 40 and a timer
                            // of 20, this gives 1 + 4 * 20 / 40 = 3.
                            scaledSteps = 1 + (steps - 1) * (bossDurations[1] - bossTicks) / bossDurations[1];
                            break;
                        default:
                            break;
                    }
                    moveEntity(0, speed, flags, 0, frameOffset, scaledSteps);
                    return;
                }
            case 2:
                // Type 0 keeps moving until its heading points at the player, then opens fire;
                // other types stand still in state 2 until it times out.
                if (bossType == 0) {
                    if (dir == directionTowards(x, y, playerX, playerY)) {
                        setBossState(3);
                        return;
                    }
                    moveEntity(0, speed, flags, 0, frameOffset, steps);
                    bodyDir[0] = entityState[0] >> 12 & 0xf;
                }
                return;
            case 3:
                {
                    // the body follows the head
                    for (int s = 0; s < steps; s++) {
                        // The head stays put while the history shifts once per step, so the tail
                        // catches up with the head.
                        for (int k = 95; k > 0; k--) {
                            bodyX[k] = bodyX[k - 1];
                            bodyY[k] = bodyY[k - 1];
                            bodyDir[k] = bodyDir[k - 1];
                        }
                    }
                    int waveTotal = attackPattern[1];
                    int burstTotal = attackPattern[2];
                    // waveIndex -1, set by setBossState(3) or after a wave, starts the next wave
                    // with its first burst.
                    if (waveIndex < 0) {
                        waveIndex = nextWave++;
                        burstIndex = -1;
                        nextBurst = 0;
                    }
                    if (burstIndex < 0) {
                        burstIndex = nextBurst++;
                        waveDelay = 0;
                        // Shot lists start after the 2 * burstTotal pair entries, at the burst's
                        // stored offset.
                        int base = 3 + 2 * burstTotal + attackPattern[3 + 2 * burstIndex];
                        int shotCount = attackPattern[base];
                        // The aim is taken for each burst when flag 2 is set, otherwise only in
                        // wave 0, whose last aim is reused later.
                        if ((attackPattern[0] & 2) != 0 || waveIndex == 0) {
                            burstBaseDir = directionTowards(x, y, playerX, playerY);
                        }
                        for (int s = 0; s < shotCount; s++) {
                            // Flag 1 makes shot headings relative to the aim: aim 4 and offset 14
                            // give (4 + 14) % 16 = 2.
                            addBullet(x, y, (attackPattern[0] & 1) != 0
                                    ? (burstBaseDir + attackPattern[base + 1 + s]) % 16
                                    : attackPattern[base + 1 + s], 0);
                        }
                        homingCounter = homingDelay;
                        // Type 7 also spawns enemyCapacity enemies spread evenly over 16 directions.
                        // This happens only when no enemies are alive and the enemy frame box is
                        // smaller than the boss frame box.
                        if (bossType == 7 && enemyCount == 0) {
                            int enemyFrame = hitBoxOffset(1, 0);
                            if (boxes[enemyFrame + 2] * boxes[enemyFrame + 3]
                                    < boxes[frameOffset + 2] * boxes[frameOffset + 3]) {
                                for (int s = 0; s < enemyCapacity; s++) {
                                    addEnemy(entityX[0], entityY[0], s * 16 / enemyCapacity, 1);
                                }
                            }
                        }
                    }
                    if (waveDelay++ > attackPattern[4 + 2 * burstIndex]) {
                        // In attack mode 2 the boss moves on only after every boss bullet is gone.
                        // bossBulletCount is kept by addBullet and removeBullet.
                        if (attackMode == 2) {
                            if (bossBulletCount == 0) {
                                setBossState(4);
                                return;
                            }
                            moveEntity(0, speed, flags, 0, frameOffset, steps);
                            return;
                        }
                        // After all waves the boss waits until the tail entry equals the head,
                        // then enters state 4.
                        if (nextBurst == burstTotal) {
                            if (nextWave == waveTotal) {
                                int tail = (bossPartCount[bossStage] - 1) * partSpacing[bossStage];
                                if (entityX[0] == bodyX[tail] && entityY[0] == bodyY[tail]) {
                                    setBossState(4);
                                    return;
                                }
                                return;
                            }
                            waveIndex = -1;
                            return;
                        }
                        burstIndex = -1;
                        return;
                    }
                    return;
                }
            case 4:
                // Types 3 and 7 keep moving in state 4; other types stand still.
                switch (bossType) {
                    case 3:
                    case 7:
                        moveEntity(0, speed, flags, 0, frameOffset, steps);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                {
                    int scaledSteps = steps;
                    switch (bossType) {
                        case 1:
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            // This ramps the other way from state 1: it goes from 1 step up to
                            // full speed as bossTicks grows. It is scaled by bossDurations[1],
                            // not by bossDurations[5].
                            scaledSteps = 1 + (steps - 1) * bossTicks / bossDurations[1];
                            break;
                        default:
                            break;
                    }
                    moveEntity(0, speed, flags, 0, frameOffset, scaledSteps);
                    break;
                }
            default:
                return;
        }
        // Only states 0 and 5 reach this line; the others return earlier.
        bodyDir[0] = entityState[0] >> 12 & 0xf;
    }

    /**
     * Advances enemy state timers and movement for one tick.
     */
    private static void moveEnemies() {
        if (enemyCount == 0) {
            return;
        }
        // Every slot is visited; moveEntity skips slots whose entityState bit 0 is clear, so
        // caught enemies stand still.
        for (int k = 0; k < enemyFlags.length; k++) {
            if ((enemyFlags[k] & 1) != 0) {
                int type = enemyFlags[k] >> 8 & 0xf;
                // Lifetimes are compared with enemyTimers, which count rendered frames; a lifetime
                // of -1 never ends.
                if (ENEMY_LIFETIME[type] > 0 && enemyTimers[k] > ENEMY_LIFETIME[type]) {
                    setEnemyState(k, ENEMY_NEXT_STATE[type]);
                }
            }
            // Power-up value 2 stops all enemy movement, but the state timers above still run.
            if ((powerupMask & 2) <= 0) {
                int dir = entityState[1 + k] >> 12 & 0xf;
                int frameOffset = hitBoxOffset(1, k);
                int speed = kindParams[1];
                int flags = kindFlags[1];
                if ((flags & 0x10) > 0) {
                    stepRemainders[1 + k] += headingSpeeds[dir];
                } else {
                    stepRemainders[1 + k] += speed >> 24 & 0xff;
                }
                int steps = stepRemainders[1 + k] / 10;
                stepRemainders[1 + k] %= 10;
                moveEntity(1, speed, flags, k, frameOffset, steps);
            }
        }
    }

    /**
     * Takes a free bullet slot and starts it at (x, y) with the given heading and type.
     */
    private static void addBullet(int x, int y, int dir, int type) {
        // When all 30 slots are in use the shot is dropped.
        if (bulletCount == bulletFreeList.length) {
            return;
        }
        int slot = bulletFreeList[bulletHead];
        entityX[11 + slot] = x;
        entityY[11 + slot] = y;
        // Heading, wobble and count fields start at zero with the active bit set.
        entityState[11 + slot] = dir << 12 | type << 8 | 1;
        bulletFlags[slot] = type << 8 | 1;
        bulletTimers[slot] = 0;
        // Only boss bullets (type 0) are counted, and only in attack mode 2.
        if (attackMode == 2 && type == 0) {
            bossBulletCount++;
        }
        bulletHead = (bulletHead + 1) % bulletFreeList.length;
        bulletCount++;
    }

    private static void removeBullet(int slot) {
        // Freeing a slot that is not live does nothing, so a second removal is ignored.
        if ((bulletFlags[slot] & 1) != 0) {
            bulletFreeList[bulletTail] = slot;
            bulletTail = (bulletTail + 1) % bulletFreeList.length;
            if (attackMode == 2 && (bulletFlags[slot] >> 8 & 0xf) == 0) {
                bossBulletCount--;
            }
            bulletFlags[slot] = 0;
            bulletCount--;
        }
    }

    private static void moveBullets() {
        // Active shot power-ups fire every 12 frames, and nextShotFrame 0 (set by givePowerup)
        // fires at once. direction * 4 turns a cardinal into a 16-way heading, and spread shots
        // add one heading each side.
        if (frame - nextShotFrame > 0) {
            if ((powerupMask & 8) > 0) {
                addBullet(playerX, playerY, direction * 4, 1);
                nextShotFrame = frame + 12;
            } else if ((powerupMask & 0x10) > 0) {
                addBullet(playerX, playerY, direction * 4, 2);
                addBullet(playerX, playerY, (direction * 4 + 1) % 16, 2);
                addBullet(playerX, playerY, (direction * 4 + 15) % 16, 2);
                nextShotFrame = frame + 12;
            }
        }
        if (bulletCount == 0) {
            return;
        }
        for (int k = 0; k < bulletFlags.length; k++) {
            if ((bulletFlags[k] & 1) != 0) {
                int type = bulletFlags[k] >> 8 & 0xf;
                // Power-up value 2 halts only boss bullets; player shots keep flying.
                if (!frozen && ((powerupMask & 2) <= 0 || type != 0)) {
                    int frameOffset = hitBoxOffset(type + 2, k);
                    int speed = kindParams[type + 2];
                    int flags = kindFlags[type + 2];
                    stepRemainders[11 + k] += speed >> 24 & 0xff;
                    int steps = stepRemainders[11 + k] / 10;
                    stepRemainders[11 + k] %= 10;
                    moveEntity(2, speed, flags, k, frameOffset, steps);
                    // remove projectiles that left the visible area
                    if ((bulletFlags[k] & 1) != 0 && (flags & 4) == 0) {
                        // Bullets without flag 4 are removed once their box is 16 pixels past the
                        // screen edge, measured in board coordinates.
                        int bx = entityX[11 + k];
                        int by = entityY[11 + k];
                        if (bx + boxes[frameOffset + 2] < -originX - 16
                                || bx - boxes[frameOffset + 2] > originX + 16 + SCREEN_W
                                || by + boxes[frameOffset + 3] < -originY - 16
                                || by - boxes[frameOffset + 3] > originY + 16 + SCREEN_H) {
                            removeBullet(k);
                        }
                    }
                }
            }
        }
    }

    private static void spawnEffect(int x, int y, int type, int extra) {
        // When all 30 slots are in use the effect is dropped.
        if (effectCount == effectFreeList.length) {
            return;
        }
        int slot = effectFreeList[effectHead];
        effectPos[slot] = x << 16 | y;
        effectHead = (effectHead + 1) % effectFreeList.length;
        effectState[slot] = 0;
        // extra is the number shown by type 4 effects; callers pass -1 for none.
        if (extra > 0) {
            effectState[slot] |= extra << 16;
        }
        effectState[slot] |= type << 8 | 1;
        effectTimers[slot] = 0;
        effectCount++;
    }

    private static void removeEffect(int slot) {
        // The slot must be live; updateEffects checks bit 0 before calling.
        effectFreeList[effectTail] = slot;
        effectTail = (effectTail + 1) % effectFreeList.length;
        effectState[slot] = 0;
        effectCount--;
    }

    private static void updateEffects() {
        if (effectCount == 0) {
            return;
        }
        for (int k = 0; k < effectState.length; k++) {
            if ((effectState[k] & 1) != 0) {
                int type = effectState[k] >> 8 & 0xf;
                // effectTimers count rendered frames, advanced by drawEffects; types without a
                // positive duration are never removed here.
                if (effectDurations[type] > 0 && effectTimers[k] > effectDurations[type]) {
                    removeEffect(k);
                }
            }
        }
    }

    private static void burnFuse() {
        // lightFuse sets the counter to -4, so the fuse waits 4 ticks before burning.
        if (fuseCounter < 0) {
            fuseCounter++;
            return;
        }
        if ((powerupMask & 2) > 0) {
            return;
        }
        // The cursor is stored one past the trail end so the last segment leads to the cursor.
        trailPoints[trailLength] = playerX << 16 | playerY;
        // The fuse advances up to 10 pixels per tick along the trail toward the cursor.
        for (int step = 0; step < 10; step++) {
            // the fuse leaves a shadow every 3 steps
            if (fuseCounter % 3 == 0) {
                for (int k = fusePath.length - 2; k >= 0; k--) {
                    fusePath[k + 1] = fusePath[k];
                }
            }
            int fuseX = fusePath[0] >> 16 & 0xffff;
            int fuseY = fusePath[0] & 0xffff;
            int startX = trailPoints[fuseSegment] >> 16 & 0xffff;
            int startY = trailPoints[fuseSegment] & 0xffff;
            int endX = trailPoints[fuseSegment + 1] >> 16 & 0xffff;
            int endY = trailPoints[fuseSegment + 1] & 0xffff;
            // The direction is taken from the segment's orientation, one pixel per step.
            if (fuseDirection < 0) {
                if (startX < endX) {
                    fuseDirection = 1;
                } else if (endX < startX) {
                    fuseDirection = 3;
                }
                if (startY < endY) {
                    fuseDirection = 2;
                } else if (endY < startY) {
                    fuseDirection = 0;
                }
            }
            int nextX = fuseX + DIR_X[fuseDirection];
            int nextY = fuseY + DIR_Y[fuseDirection];
            // Reaching the cursor's pixel is a hit and puts the fuse out.
            if (nextX == playerX && nextY == playerY) {
                setMoveMode(MODE_HIT);
                fuseLit = false;
                return;
            }
            // Inside the segment's bounding box the head moves; otherwise the step is spent moving
            // on to the next segment.
            if ((startX - nextX) * (endX - nextX) <= 0 && (startY - nextY) * (endY - nextY) <= 0) {
                fusePath[0] = nextX << 16 | nextY;
            } else {
                fuseSegment++;
                fuseDirection = -1;
            }
            fuseCounter++;
        }
    }

    private static void updateItems() {
        if (frozen) {
            return;
        }
        // itemTimers count rendered frames, advanced by drawItems.
        for (int k = 0; k < itemFlags.length; k++) {
            if ((itemFlags[k] & 1) > 0) {
                int type = itemFlags[k] >> 8 & 0xf;
                // Timed states move on to itemNextState; a state whose ticks are zero or less
                // stays until changed elsewhere.
                if (itemStateTicks[type] > 0 && itemTimers[k] > itemStateTicks[type]) {
                    setItemState(k, itemNextState[type]);
                } else {
                    int power = itemFlags[k] >> 12 & 0xf;
                    // an active power-up item expires and clears its flag
                    if (type == 6 && powerupDurations[power] > 0 && itemTimers[k] > powerupDurations[power]) {
                        itemFlags[k] = 0;
                        powerupMask &= ~(1 << power);
                    }
                }
            }
        }
    }

    private static void movePlayer(int newDirection) {
        // Any axis move adds 2000, which gives 2 steps of 2 units each per call. Bit 1 of
        // powerupMask adds one more step.
        moveRemainder += Math.abs(DIR_X[direction]) * 2000 + Math.abs(DIR_Y[direction]) * 2000;
        int steps = 0;
        if (moveRemainder >= 1000) {
            steps = moveRemainder / 1000;
            moveRemainder %= 1000;
        }
        if ((powerupMask & 1) > 0) {
            steps++;
        }
        // Set when a step closes or shortens the trail, so the rest of this call's steps are not
        // taken.
        boolean stopAfterStep = false;
        for (int s = 0; s < steps; s++) {
            int previousDirection = direction;
            direction = newDirection;
            int nextX = playerX + DIR_X[direction] * 2;
            int nextY = playerY + DIR_Y[direction] * 2;
            // An intact item box blocks the step and ends the move.
            if (itemCount > 0 && findItemAt(nextX, nextY, 0) >= 0) {
                return;
            }
            switch (moveMode) {
                case MODE_BORDER:
                    {
                        // moving along the border
                        int startX = barrierPoints[borderSegment] >> 16 & 0xffff;
                        int startY = barrierPoints[borderSegment] & 0xffff;
                        int endX = barrierPoints[borderSegment + 1] >> 16 & 0xffff;
                        int endY = barrierPoints[borderSegment + 1] & 0xffff;
                        // Inside the current segment, end point excluded, the cursor slides along
                        // it.
                        if ((startX - nextX) * (endX - nextX) <= 0 && (startY - nextY) * (endY - nextY) <= 0
                                && (nextX != endX || nextY != endY)) {
                            playerX = nextX;
                            playerY = nextY;
                            break;
                        }
                        int segment;
                        // findBarrierSegment matches a segment's start point but not its end, so
                        // at a corner the following segment is found.
                        if ((segment = findBarrierSegment(nextX, nextY)) >= 0) {
                            int midX = (playerX + nextX) / 2;
                            int midY = (playerY + nextY) / 2;
                            // A midpoint on the outline means a turn onto an adjacent edge;
                            // otherwise the step jumped between two edges 2 pixels apart.
                            if (findBarrierSegment(midX, midY) >= 0) {
                                playerX = nextX;
                                playerY = nextY;
                                borderSegment = segment;
                                break;
                            }
                            // a short cut across the inside closes an area at once
                            if (isInside(midX, midY, barrierPoints, 0, barrierCount) && drawArmed) {
                                trailPoints[0] = playerX << 16 | playerY;
                                trailPoints[1] = nextX << 16 | nextY;
                                trailLength = 2;
                                closingSegment = segment;
                                playerX = nextX;
                                playerY = nextY;
                                borderSegment = segment;
                                rebuildHull();
                                stopAfterStep = true;
                            }
                            break;
                        }
                        // With fire armed, a step to an inside point starts drawing; a step to an
                        // outside point ends the move.
                        if (drawArmed) {
                            if (!isInside(nextX, nextY, barrierPoints, 0, barrierCount)) {
                                return;
                            }
                            setMoveMode(MODE_DRAW);
                            playerX = nextX;
                            playerY = nextY;
                        }
                        break;
                    }
                case MODE_DRAW:
                    {
                        // drawing a line inside the field
                        int segment;
                        if ((segment = findBarrierSegment(nextX, nextY)) >= 0) {
                            // Returning to the start before any corner cancels the draw.
                            if (trailPoints[0] == (nextX << 16 | nextY) && trailLength == 1) {
                                playerX = nextX;
                                playerY = nextY;
                                borderSegment = segment;
                                setMoveMode(MODE_BORDER);
                            } else {
                                // A quarter turn made just before reaching the outline stores the
                                // corner.
                                if (direction == (previousDirection + 1) % 4 || direction == (previousDirection + 3) % 4) {
                                    trailPoints[trailLength++] = playerX << 16 | playerY;
                                }
                                playerX = nextX;
                                playerY = nextY;
                                trailPoints[trailLength++] = playerX << 16 | playerY;
                                closingSegment = segment;
                                setMoveMode(MODE_BORDER);
                                rebuildHull();
                            }
                            stopAfterStep = true;
                            break;
                        }
                        // crossedSegment is the trail segment, newest first, holding the next
                        // point; the newest runs from the last stored point to the cursor.
                        int crossedSegment = findTrailSegment(nextX, nextY);
                        int lastX = trailPoints[trailLength - 1] >> 16 & 0xffff;
                        int lastY = trailPoints[trailLength - 1] & 0xffff;
                        if (crossedSegment < 0) {
                            // A corner is stored unless the step continues straight away from the
                            // last point. With last (10,50) and cursor (20,50), a step to (20,48)
                            // gives products 0 and 0 and stores (20,50); a step to (22,50) gives
                            // -20 and stores nothing.
                            if ((lastX - playerX) * (nextX - playerX) >= 0 && (lastY - playerY) * (nextY - playerY) >= 0) {
                                trailPoints[trailLength++] = playerX << 16 | playerY;
                            }
                        } else if (crossedSegment >= trailLength - 2) {
                            if (fuseLit) {
                                int fuseX = fusePath[0] >> 16 & 0xffff;
                                int fuseY = fusePath[0] & 0xffff;
                                if ((fuseX - nextX) * (fuseX - playerX) <= 0 && (fuseY - nextY) * (fuseY - playerY) <= 0) {
                                    playerX = fuseX;
                                    playerY = fuseY;
                                    setMoveMode(MODE_HIT);
                                    return;
                                }
                            }
                            // Stepping back onto the last corner removes it, undoing the turn.
                            if (nextX == lastX && nextY == lastY) {
                                trailLength--;
                                stopAfterStep = true;
                            }
                        } else if (crossedSegment < trailLength - 2) {
                            // Touching an older trail segment blocks the move.
                            return;
                        }
                        // Each step adds 2; past 7 the score gets 10 per whole 7, so 8 units give
                        // 10 points and keep 1.
                        drawDistance += Math.abs(DIR_X[direction] * 2) + Math.abs(DIR_Y[direction] * 2);
                        if (drawDistance > 7) {
                            addScore(drawDistance / 7 * 10);
                            drawDistance %= 7;
                        }
                        playerX = nextX;
                        playerY = nextY;
                        break;
                    }
                default:
                    break;
            }
            // Contact counts only while drawing or when chaseEnabled is set, and only with
            // type 0 enemies and projectiles.
            if (moveMode == MODE_DRAW || chaseEnabled) {
                for (int k = 0; k < enemyFlags.length; k++) {
                    if ((enemyFlags[k] & 1) != 0 && (enemyFlags[k] >> 8 & 0xf) == 0) {
                        int frameOffset = hitBoxOffset(1, k);
                        if (rectsOverlap(entityX[1 + k] - boxes[frameOffset + 0], entityY[1 + k] - boxes[frameOffset + 1],
                                boxes[frameOffset + 2], boxes[frameOffset + 3],
                                playerX - playerBox[0], playerY - playerBox[1], playerBox[2], playerBox[3])) {
                            setMoveMode(MODE_HIT);
                            return;
                        }
                    }
                }
                for (int k = 0; k < bulletFlags.length; k++) {
                    if ((bulletFlags[k] & 1) != 0 && (bulletFlags[k] >> 8 & 0xf) == 0) {
                        int frameOffset = hitBoxOffset(2, k);
                        if (rectsOverlap(entityX[11 + k] - boxes[frameOffset + 0], entityY[11 + k] - boxes[frameOffset + 1],
                                boxes[frameOffset + 2], boxes[frameOffset + 3],
                                playerX - playerBox[0], playerY - playerBox[1], playerBox[2], playerBox[3])) {
                            setMoveMode(MODE_HIT);
                            return;
                        }
                    }
                }
                int bodyIndex = 0;
                int frameOffset = hitBoxOffset(0, 0);
                // Boss parts sit every partSpacing entries in the body history, all with the stage
                // box.
                for (int k = 0; k < bossPartCount[bossStage]; k++) {
                    if (rectsOverlap(bodyX[bodyIndex] - boxes[frameOffset + 0], bodyY[bodyIndex] - boxes[frameOffset + 1],
                            boxes[frameOffset + 2], boxes[frameOffset + 3],
                            playerX - playerBox[0], playerY - playerBox[1], playerBox[2], playerBox[3])) {
                        setMoveMode(MODE_HIT);
                        return;
                    }
                    bodyIndex += partSpacing[bossStage];
                }
            }
            if (stopAfterStep) {
                return;
            }
        }
    }

    // Advances one actor by the given number of steps, handling collisions and turning
    private static void moveEntity(int mode, int params, int flags, int actor, int boxBase, int steps) {
        if (steps == 0)
            return;

        // Slot is 0 for the boss head, 1 + actor for an enemy and 11 + actor for a bullet.
        int slot = entityBase[mode] + actor;
        int boxIdx = boxBase;

        int curX = entityX[slot];
        int curY = entityY[slot];
        int packed = entityState[slot];

        int hit = 0;
        int handled = 0;

        // Unpacks the kind params written by loadLevel.
        int turnPeriod = (params >> 8) & 0xF;
        int moveInterval = (params >> 12) & 0xF;
        int turnInterval = (params >> 4) & 0xF;

        int hitY1 = 0;
        int hitY2 = 0;

        int hitX1 = 0;
        int hitX2 = 0;

        int ox1 = 0;
        int ox2 = 0;
        int oy = 0;

        // hitMask bits: 0x1 outline, 0x2 trail, 0x4 item boxes, 0x8 player contact, 0x10 enemies,
        // 0x20 boss parts.
        int hitMask = (params >> 16) & 0xFF;

        // Bit 0 of entityState marks the slot as active. Bits 12-15 hold dir, 16-19 stepDir and 20-23
        // stepCount. The low 12 bits are kept unchanged by the repack at the end.
        if ((packed & 1) != 0) {
            int dir = (packed >> 12) & 0xF;
            int boxW = boxes[boxIdx + 2];
            int boxH = boxes[boxIdx + 3];
            int stepDir = (packed >> 16) & 0xF;
            int stepCount = (packed >> 20) & 0xF;

            // Each step adds one sinTable entry per axis; a pixel move happens only when a whole
            // thousand has built up.
            for (int step = 0; step < steps; step++) {
                subX[slot] += sinTable[((dir + 4) % 16)];
                subY[slot] += sinTable[dir];

                // The sub-pixel remainder stays in subX/subY across steps. At 766 per step,
                // X moves one pixel on the second step (1532 -> 1, 532 kept), so slow diagonals
                // still add up.
                int dx = subX[slot] / 1000;
                subX[slot] %= 1000;
                int dy = subY[slot] / 1000;
                subY[slot] %= 1000;

                if ((dx != 0) || (dy != 0)) {
                    int nx = curX + dx;
                    int ny = curY + dy;

                    // ox1 is the box left edge before the x move, ox2 after it, and oy the top
                    // after the y move.
                    ox1 = curX - boxes[boxIdx];
                    ox2 = nx - boxes[boxIdx];
                    oy = ny - boxes[boxIdx + 1];

                    int dist = 0;
                    hit = -1;
                    handled = 0;

                    // -- Collision: trail --
                    if (moveMode == MODE_DRAW && (hitMask & 0x2) != 0) {
                        // The slot just past the last trail point is overwritten with the player
                        // position, so the path includes the open segment to the player.
                        // trailPoints needs room for trailLength + 1 entries.
                        trailPoints[trailLength] = (playerX << 16) | playerY;

                        // The first test uses the old x with horizontal edges only (flags 1),
                        // catching the y move; the second uses the new x with vertical edges only
                        // (flags 2).
                        hit = findNearestEdge(ox1, oy, boxW, boxH, trailPoints, 0, trailLength + 1, 1);
                        if (hit < 0)
                            hit = findNearestEdge(ox2, oy, boxW, boxH, trailPoints, 0, trailLength + 1, 2);

                        if (hit >= 0) {
                            lightFuse(nx, ny, hit);

                            // For modes 2 and up, a trail hit only lights the fuse and never
                            // makes the actor bounce.
                            if (mode < 2) {
                                handled = 1;
                            } else {
                                hit = -1;
                            }
                        }
                    }

                    // -- Collision: Attack --
                    if (handled == 0 && (hitMask & 0x8) != 0) {
                        // A homing bullet within 13 pixels of the player sets the lock bit and
                        // then turns back to the boss head.
                        if (mode == 2 && homingCounter < 0) {
                            int distX = nx - playerX;
                            int distY = ny - playerY;
                            // 169 is 13 squared, so this tests for being within 13 pixels of the
                            // player. The abs calls have no effect on squares; both sums can
                            // overflow only for very large distances.
                            dist = Math.abs((distX * distX)) + Math.abs((distY * distY));
                            if (dist < 169) {
                                bulletFlags[actor] |= 0x2;
                            }
                        }

                        // On contact the player is hit; an enemy or the boss returns without
                        // moving, while a bullet goes on.
                        if ((moveMode == MODE_DRAW || chaseEnabled)) {
                            if (rectsOverlap(playerX - playerBox[0],
                                    playerY - playerBox[1],
                                    playerBox[2],
                                    playerBox[3],
                                    ox2,
                                    oy,
                                    boxW,
                                    boxH)) {
                                setMoveMode(MODE_HIT);
                                if (mode < 2)
                                    return;
                            }
                        }
                    }

                    // -- Collision: border --
                    if (handled == 0 && (hitMask & 0x1) != 0) {
                        hit = findNearestEdge(ox1, oy, boxW, boxH, barrierPoints, 0, barrierCount, 1);
                        if (hit < 0)
                            hit = findNearestEdge(ox2, oy, boxW, boxH, barrierPoints, 0, barrierCount, 2);

                        // hitY1 and hitY2 feed the bounce below.
                        if (hit >= 0) {
                            hitY1 = barrierPoints[hit] & 0xFFFF;
                            hitY2 = barrierPoints[hit + 1] & 0xFFFF;
                            handled = 1;
                        }
                    }

                    // -- Collision: item boxes --
                    if (itemCount > 0 && (handled == 0 && (hitMask & 0x4) != 0)) {
                        for (int k = 0; k < itemFlags.length; k++) {
                            // A wall group counts only when bit 0 is set and bits 8-11 are zero.
                            // Each group takes 5 consecutive itemWalls entries, starting at k *
                            // 5.
                            if ((itemFlags[k] & 1) > 0 && ((itemFlags[k] >> 8) & 0xF) == 0) {
                                hit = findNearestEdge(ox1, oy, boxW, boxH, itemWalls, k * 5, 5, 1);
                                if (hit < 0)
                                    hit = findNearestEdge(ox2, oy, boxW, boxH, itemWalls, k * 5, 5, 2);

                                if (hit >= 0) {
                                    hitX1 = ((itemWalls[hit] >> 16) & 0xFFFF);
                                    hitY1 = itemWalls[hit] & 0xFFFF;
                                    hitX2 = ((itemWalls[hit + 1] >> 16) & 0xFFFF);
                                    hitY2 = itemWalls[hit + 1] & 0xFFFF;

                                    // A bullet is removed on an item wall; any other actor
                                    // bounces.
                                    if (mode == 2) {
                                        // A bullet hit an item box
                                        int kind = (bulletFlags[actor] >> 8) & 0xF;
                                        if (kind == 1) {
                                            // A kind-1 bullet sparks at the nearest
                                            // point on the hit wall segment. The type is 2 for a
                                            // vertical move (dx == 0) and 1 otherwise.
                                            int packedPt = nearestOnSegment(hitX1, hitY1, hitX2, hitY2, curX, curY);
                                            int px = (packedPt >> 16) & 0xFFFF;
                                            int py = packedPt & 0xFFFF;

                                            spawnEffect(px, py, (dx == 0) ? 2 : 1, -1);
                                        } else if (kind == 2) {
                                            spawnEffect(nx, ny, 3, -1);
                                        }

                                        // Remove the bullet
                                        removeBullet(actor);
                                        // removeBullet has already run, so returning skips the
                                        // entityX/entityY/entityState write-back for this slot.
                                        return;
                                    } else {
                                        handled = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // -- Collision: enemies --
                    if (handled == 0 && (hitMask & 0x10) != 0) {
                        for (int k = 0; k < enemyFlags.length; k++) {
                            if ((enemyFlags[k] & 1) != 0 && ((enemyFlags[k] >> 8) & 0xF) == 0) {
                                // Enemies live at slot 1 + k in the shared position buffers.
                                // Slot 0 is the boss head.
                                int ex = entityX[1 + k];
                                int ey = entityY[1 + k];

                                int ebox = hitBoxOffset(1, k);
                                int ebx = (ex - boxes[ebox + 0]);
                                int eby = (ey - boxes[ebox + 1]);
                                int ebw = boxes[ebox + 2];
                                int ebh = boxes[ebox + 3];

                                if (rectsOverlap(ebx, eby, ebw, ebh, ox2, oy, boxW, boxH)) {
                                    enemyValues[k] = 1000;
                                    setEnemyState(k, ENEMY_CAUGHT);

                                    if (mode == 2) {
                                        int kind = ((bulletFlags[actor] >> 8) & 0xF);
                                        // A single shot sparks on the enemy's edge and flies on; a
                                        // spread shot is removed.
                                        if (kind == 1) {
                                            int sparkX = curX;
                                            int sparkY = curY;
                                            // dir % 8 == 0 means straight up or down, so the
                                            // spark lands on the enemy's top or bottom edge.
                                            // Otherwise it lands on the left or right edge, and
                                            // this assumes dir is 4 or 12.
                                            if (((dir % 8) == 0))
                                                sparkY = ey - (((dir == 0) ? -ebh : ebh) / 2);
                                            else
                                                sparkX = ex - (((dir == 4) ? ebw : -ebw) / 2);

                                            spawnEffect(sparkX, sparkY, ((dir % 8) == 0) ? 2 : 1, -1);
                                        } else if (kind == 2) {
                                            spawnEffect(nx, ny, 3, -1);
                                            removeBullet(actor);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // -- Collision: boss parts --
                    if (handled == 0 && (hitMask & 0x20) != 0) {
                        int bossBox = hitBoxOffset(0, 0);
                        int unit = 0;
                        // The body is sampled every partSpacing[bossStage] entries, once per
                        // part. This assumes bossPartCount * partSpacing stays within the 96-entry
                        // trail.
                        for (int p = 0; p < bossPartCount[bossStage]; p++) {
                            int dirV = bodyDir[p];
                            int ptx = bodyX[unit];
                            int pty = bodyY[unit];

                            int rx = (ptx - boxes[bossBox + 0]);
                            int ry = (pty - boxes[bossBox + 1]);
                            int rw = boxes[bossBox + 2];
                            int rh = boxes[bossBox + 3];

                            unit += partSpacing[bossStage];

                            if (mode == 2 && (flags & 0x4) > 0) {
                                if ((bulletFlags[actor] & 0x2) > 0) {
                                    int distX = nx - ptx;
                                    int distY = ny - pty;
                                    dist = Math.abs((distX * distX)) + Math.abs((distY * distY));
                                    if (dist < 169) {
                                        removeBullet(actor);
                                        return;
                                    }
                                }
                            } else if (rectsOverlap(rx, ry, rw, rh, ox2, oy, boxW, boxH)) {
                                if (mode == 2) {
                                    int kind = (bulletFlags[actor] >> 8) & 0xF;
                                    // A single shot sparks on the part's edge, a spread shot also
                                    // damages the boss, and either is removed.
                                    if (kind == 1) {
                                        int sx, sy;
                                        if (dx == 0) {
                                            sx = nx;
                                            // (dirV >> 2) & 3 maps the 16-step direction to one of
                                            // the four DIR_X/DIR_Y cardinals. This offsets by half
                                            // the box toward the part's facing.
                                            sy = ((pty) + (DIR_Y[(dirV >> 2) & 3] * ((rh >> 1) & 0xFFFF)));
                                        } else {
                                            sx = ((ptx) + (DIR_X[(dirV >> 2) & 3] * ((rw >> 1) & 0xFFFF)));
                                            sy = ny;
                                        }

                                        spawnEffect(sx, sy, (dx == 0) ? 2 : 1, -1);
                                    } else if (kind == 2) {
                                        spawnEffect(nx, ny, 3, -1);

                                        // Each kind-2 hit costs 30 bossHealth; endRound runs once
                                        // it reaches zero or below.
                                        bossHealth -= 30;
                                        if (bossHealth <= 0) {
                                            endRound();
                                        }
                                    }

                                    removeBullet(actor);
                                    return;
                                }
                            }
                        }
                    }

                    // -- Response --
                    if (hit >= 0) {
                        // Enemy type 7 is caught without score on its fifth bounce.
                        if (mode == 1) {
                            enemyBounces[actor] += 1;

                            if (enemyType == 7 && enemyBounces[actor] == 5) {
                                enemyValues[actor] = 0;
                                setEnemyState(actor, ENEMY_CAUGHT);
                                return;
                            }
                        }

                        // hitY1 and hitY2 come from the low halves of two consecutive points. They
                        // match only when the segment's second coordinates agree, and that case is
                        // taken as a horizontal segment.
                        boolean horizontal = (hitY1 == hitY2);
                        if (horizontal) {
                            // Horizontal segment hit
                            if ((flags & 0x10) > 0) {
                                // Heading 8 picks a random bounce heading, headings 4 to 11 pick
                                // from one half of bounceHeadings by side, and the rest reflect,
                                // so 14 becomes 10.
                                if (dir == 8) {
                                    // Initialize Direction
                                    dir = bounceHeadings[Math.abs(random.nextInt()) % bounceHeadings.length];
                                } else if (((dir + 12) % 16) < 8) {
                                    // Previous Direction Favored
                                    dir = bounceHeadings[(dir < 8 ? 0 : bounceHeadings.length / 2) + Math.abs(random.nextInt()) % bounceHeadings.length / 2];
                                } else {
                                    // Reflect
                                    dir = (16 - ((dir + 8) % 16));
                                }

                                // The wobble turns clockwise for headings below 8 and
                                // anticlockwise otherwise, with a fresh count.
                                stepDir = (dir < 8 ? 1 : 15);
                                stepCount = 0;
                            } else {
                                // This mirrors the Y component: 16 - ((d+8)%16) takes dir 2 to 6
                                // and dir 8 to 16, which % 16 turns back into 0.
                                dir = (16 - ((dir + 8) % 16)) % 16;
                            }
                        } else {
                            // Vertical segment hit
                            if ((flags & 0x10) > 0) {
                                // Headings 4 to 11 mirror, so 5 becomes 11; the others pick from
                                // one half of bounceHeadings.
                                if (((dir + 12) % 16) < 8)
                                {
                                    // Back-Step
                                    dir = (16 - dir);
                                } else {
                                    // Randomize
                                    dir = bounceHeadings[(dir < 8 ? bounceHeadings.length / 2 : 0) + Math.abs(random.nextInt()) % bounceHeadings.length / 2];
                                }

                                stepDir = (dir < 8 ? 1 : 15);
                                stepCount = 0;
                            } else {
                                // This mirrors the X component: dir 4 becomes 12, and dir 0 gives
                                // 16, which % 16 turns back into 0.
                                dir = (16 - dir) % 16;
                            }
                        }

                        // A type-0 boss bouncing in state 2 after 100 ticks turns straight at the
                        // player.
                        if (mode == 0 && bossType == 0 && bossState == 2 && bossTicks > 100) {
                            dir = directionTowards(curX, curY, playerX, playerY);
                        }

                        // Enemies without flag 8 never leave a bounce on a cardinal heading: 4
                        // becomes 5.
                        if (mode == 1 && (flags & 0x8) == 0 && (dir % 4) == 0) {
                            dir = (dir + 1) % 16;
                        }

                        // After a bounce the rest of this call's steps are dropped and the
                        // position stays.
                        break;
                    }

                    // -- Movement: Position --
                    curX = nx;
                    curY = ny;

                    // -- Movement: Record / Follow --
                    if (mode == 0) {
                        // Shift
                        // This shifts the 96-entry trail back by one, then writes index 0, so
                        // index 0 is always the newest position and index 1 the one before.
                        for (int p = 95; p > 0; p--) {
                            // Front->Back
                            bodyX[p] = bodyX[p - 1];
                            bodyY[p] = bodyY[p - 1];
                            bodyDir[p] = bodyDir[p - 1];
                        }
                        bodyX[0] = curX;
                        bodyY[0] = curY;
                        bodyDir[0] = dir;

                        // Only the boss head records its path; drift sums the pixels moved.
                        drift += (Math.abs(dx) + Math.abs(dy));
                    }
                }
            }

            if (mode == 0) {
                // If the boss head has not moved for more than 4 calls, it turns to reverseHeading, the
                // reverse of its last moving heading.
                if (entityX[slot] == curX && entityY[slot] == curY) {
                    stuckCount += 1;
                    if (stuckCount > 4) {
                        dir = reverseHeading;
                        stuckCount = 0;
                    }
                } else {
                    reverseHeading = ((dir + 8) & 0xF);
                    stuckCount = 0;
                }

                // Stage changes are checked only after the boss head has moved more than
                // stageCheckDistance pixels since the last change. Both branches reset drift to zero.
                if (drift > stageCheckDistance)
                {
                    // Compute the clearance around the boss head
                    computeClearance(entityX[0], entityY[0]);

                    // drift is zeroed only when a stage actually changes, so once past the
                    // threshold the check repeats on every call until it does.
                    if (!shrinkBoss(curX, curY))
                        growBoss();
                }
            }

            // -- Update State --
            entityX[slot] = curX;
            entityY[slot] = curY;

            // moveMode picks detection bit 0x1 or 0x2. At 2 or more, detection is off and only
            // the wobble branch can turn the actor.
            if (moveMode < MODE_HIT && (flags & (0x1 << moveMode)) != 0) {
                // If Enemy has Detection
                if (frame % turnInterval == 0) {
                    // This runs every turnInterval frames, one heading per turn, so a detecting
                    // kind needs a non-zero interval.
                    if (mode == 2) {
                        homingCounter--;
                        if (homingCounter < 0) {
                            if ((flags & 0x4) > 0 && (bulletFlags[actor] & 0x2) > 0) {
                                // While its counter is negative, a mode-2 actor that has locked on
                                // (bulletFlags bit 0x2) homes on the boss head. Otherwise it
                                // homes on the player and locks on once the counter drops
                                // below -100.
                                dir = turnToward(dir, directionTowards(curX, curY, entityX[0], entityY[0]));
                            } else {
                                dir = turnToward(dir, directionTowards(curX, curY, playerX, playerY));
                                if (homingCounter < -100) {
                                    bulletFlags[actor] |= 0x2;
                                }
                            }
                        }
                    } else {
                        dir = turnToward(dir, directionTowards(curX, curY, playerX, playerY));
                    }
                }
            } else if ((flags & 0x8) != 0 && frame % moveInterval == 0 && !((flags & 0x10) != 0 && dir == 8)) {
                // If Enemy can Move
                dir = (dir + stepDir) % 16;
                // stepCount counts wobble turns; after turnPeriod of them stepDir flips, making
                // the heading swing back and forth.
                stepCount++;

                if (turnPeriod > 0 && (stepCount % turnPeriod) == 0) {
                    stepDir = ((stepDir == 1) ? 15 : 1);
                    stepCount = 0;
                }
            }

            entityState[slot] = ((stepCount << 20) | (stepDir << 16) | (dir << 12) | (entityState[slot] & 0xFFF));
        }
    }

    /**
     * Tries to drop one stage when the head has more room than this stage's limit for 13 checks
     * and the smaller box touches no outline edge. History entries from the current tail onward
     * are then gathered onto the tail point.
     */
    private static boolean shrinkBoss(int curX, int curY) {
        boolean result = false;
        if (bossStage > 0 && (clearance > bossClearance[bossStage])) {
            stageCounter += 1;

            if (stageCounter > 12) {
                int baseIdx = 4 * (bossStage - 1);
                int relX = curX - boxes[baseIdx + 0];
                int relY = curY - boxes[baseIdx + 1];
                int boxW = boxes[baseIdx + 2];
                int boxH = boxes[baseIdx + 3];

                // If outside barrier
                if (findNearestEdge(relX, relY, boxW, boxH, barrierPoints, 0, barrierCount, 3) < 0) {
                    // blocked stays 1 unless the smaller box touches an intact item's walls, and
                    // the stage drops only while it is still 1.
                    int blocked = 1;

                    if (itemCount > 0) {
                        for (int j = 0; j < itemFlags.length; j++) {
                            if ((itemFlags[j] & 1) > 0 && ((itemFlags[j] >> 8) & 0xF) == 0) {
                                if (findNearestEdge(relX, relY, boxW, boxH, itemWalls, (j * 5), 5, 3) >= 0) {
                                    blocked = 0;
                                }
                            }
                        }
                    }

                    if (blocked != 0) {
                        int idx = (partSpacing[bossStage] * (bossPartCount[bossStage] - 1));
                        int px = bodyX[idx];
                        int py = bodyY[idx];

                        for (int t = idx; t < bodyX.length; t++) {
                            bodyX[t] = px;
                            bodyY[t] = py;
                        }

                        bossStage--;
                        stageCounter = 0;
                        drift = 0;
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private static boolean growBoss() {
        boolean result = false;
        // This is the opposite of shrinkBoss. Needing more than 12 tight-clearance checks in a row
        // gives hysteresis between the two.
        if (bossStage < (bossStages - 1) && clearance < bossClearance[bossStage + 1]) {
            stageCounter -= 1;
            if (stageCounter < -12) {
                // Growing needs no space test; the larger box applies from the next move.
                bossStage++;
                stageCounter = 0;
                drift = 0;
                result = true;
            }
        }

        return result;
    }

    /**
     * Scans outline edges spanning the point: vertical ones give the nearest wall left and right,
     * horizontal ones above and below. Without a wall the limits stay at the board size each way,
     * so clearanceX can reach 324. A head at x 80 between walls at 20 and 150 gets -60 and 70, so
     * 130.
     */
    private static void computeClearance(int x, int y) {
        int ax, ay, bx, by, d;
        int px = x;
        int py = y;

        int right = SCREEN_W;
        int left = -SCREEN_W;

        int down = SCREEN_H;
        int up = -SCREEN_H;

        for (int k = 0; k < (barrierCount - 1); k++) {
            // Find distance to next Segment
            ax = (barrierPoints[k] >> 16) & 0xFFFF;
            ay = barrierPoints[k] & 0xFFFF;
            bx = (barrierPoints[k + 1] >> 16) & 0xFFFF;
            by = barrierPoints[k + 1] & 0xFFFF;

            // Vertical Segment
            if (ax == bx) {
                if ((py - ay) * (py - by) <= 0) {
                    // A wall exactly through the point (d 0) is ignored.
                    d = (ax - px);
                    if (d < 0) {
                        if (d > left)
                            left = d;
                    } else if (d > 0) {
                        if (d < right)
                            right = d;
                    }
                }
            // Horizontal Segment
            } else if (ay == by) {
                if ((px - ax) * (px - bx) <= 0) {
                    d = (ay - py);
                    if (d < 0) {
                        if (d > up)
                            up = d;
                    } else if (d > 0) {
                        if (d < down)
                            down = d;
                    }
                }
            }
        }

        clearanceX = (right - left);
        clearanceY = (down - up);
        clearance = Math.min(clearanceX, clearanceY);
    }

    /**
     * Returns the nearest of 16 headings by comparing |dy| with |dx| at ratios 4, 4/3, 3/4 and
     * 1/4. For dx 10, dy -10, d is 2 and the up-right result is 2; for dx -10, dy 10 it is 8 + 2 =
     * 10. A target on the source gives 4.
     */
    private static int directionTowards(int fromX, int fromY, int toX, int toY) {
        int d = 0;
        int dirInv = 0;
        int dirOut = 0;

        int dxT = toX - fromX;
        int dyT = toY - fromY;
        int absDx = Math.abs(dxT);
        int absDy = Math.abs(dyT);

        if (absDy > absDx * 4) {
            d = 0;
        } else if (absDy * 3 > absDx * 4) {
            d = 1;
        } else if (absDy * 4 > absDx * 3) {
            d = 2;
        } else if (absDy * 4 > absDx) {
            d = 3;
        } else {
            d = 4;
        }

        dirInv = (4 - d);

        if (dxT < 0) {
            if (dyT < 0) {
                dirOut = ((12 + dirInv) % 16);
            } else {
                dirOut = (8 + d);
            }
        } else {
            if (dyT > 0) {
                dirOut = (4 + dirInv); // Down-Right
            } else {
                return d;
            }
        }

        return dirOut;
    }

    /**
     * Moves one heading toward target by the shorter way: 14 to 2 gives diff -12, so it steps up
     * to 15. An exact half turn steps down for diff 8 and up for diff -8.
     */
    private static int turnToward(int cur, int target) {
        int result = cur;
        if (cur != target) {
            int diff = target - cur;
            int absDiff = Math.abs(diff);

            int dir = 0;
            if (absDiff < 8) {
                // Choose smaller rotation direction
                dir = (diff >= 0) ? 1 : 15;
            } else {
                dir = (diff < 0) ? 1 : 15;
            }

            result = (cur + dir) % 16;
        }

        return result;
    }

    /**
     * Starts the fuse at the point of trail segment index nearest to (x, y), unless that point is
     * the cursor.
     */
    private static void lightFuse(int x, int y, int index) {
        // Once fuseLit is set, later trail hits cannot change the target.
        if (fuseLit)
            return;

        int result = 0;
        int packed = nearestOnSegment(trailPoints[index] >> 16 & 0xFFFF,
                trailPoints[index] & 0xFFFF,
                trailPoints[index + 1] >> 16 & 0xFFFF,
                trailPoints[index + 1] & 0xFFFF,
                x,
                y);

        int tx = (packed >> 16) & 0xFFFF;
        int ty = (packed) & 0xFFFF;

        // If the nearest trail point is the player itself, the player is hit and no fuse is
        // lit.
        if (tx == playerX && ty == playerY) {
            setMoveMode(MODE_HIT);
        } else {
            result = ((tx << 16) | ty);

            // The fuse starts from that point of the trail.
            fuseSegment = index;

            for (int k = 0; k < fusePath.length; k++) {
                // Every fusePath entry gets the same packed point, so readers see the new target
                // at any index.
                fusePath[k] = result;
            }

            fuseDirection = -1;
            fuseCounter = -4;

            fuseLit = true;
        }
    }

    // Nearest point on the segment (x1, y1)-(x2, y2) to (midX, midY), packed as (x << 16) | y
    private static int nearestOnSegment(int x1, int y1, int x2, int y2, int midX, int midY) {
        int x;
        int y;

        // Segments are axis-aligned; a point beyond the ends snaps to the closer end, so
        // (0,0)-(0,10) with (5,15) gives (0,10).
        if (x1 == x2) {
            // Vertical Segment
            x = x1;
            if ((y1 - midY) * (y2 - midY) <= 0) {
                y = midY;
            } else
                y = (Math.abs(y1 - midY) < Math.abs(y2 - midY)) ? y1 : y2;
        } else {
            // Horizontal Segment
            y = y1;
            if ((x1 - midX) * (x2 - midX) <= 0) {
                x = midX;
            } else
                x = (Math.abs(x1 - midX) < Math.abs(x2 - midX)) ? x1 : x2;
        }

        return ((x << 16) | y);
    }

    /**
     * Runs the entry work of the new state, then records it and marks the first frame.
     */
    private static void changeState(int state) {
        switch (state) {
        case GAME_STATE_ROUND:
            // Intro images are dropped when a round starts.
            introTiles = null;
            introScenery = null;
            introSprite = null;
            playSound(roundSound);
            break;
        case GAME_STATE_PLAY:
            // Play begins with the respawn animation, and the intro music source is released.
            setMoveMode(MODE_RESPAWN);
            stopSound();
            if (introMusic >= 0) {
                soundPlayer.clearSource(introMusic);
                introMusic = -1;
            }
            playSound(startSound);
            break;
        case GAME_STATE_CLEAR:
            // bonusRow -1 keeps every table row from blinking until the earned row is known.
            bonusRow = -1;
            bonusPhase = 0;
            clearTicks = 0;
            tableTop = 24;
            playSound(clearSound);
            break;
        case GAME_STATE_GAMEOVER:
            playSound(gameOverSound);
            break;
        case GAME_STATE_INTRO:
            introTimer = 0;
            introPhase = 0;
            // Intro text spans the board width in a 62-pixel box of five rows; loadIntroData
            // paints the intro scene into boardImage, replacing the board.
            showMessage(Palette.getString("vi"), SCREEN_W, 62);
            if (introTiles == null) {
                introTiles = DrawUtil.loadImage("/intro0.png");
            }
            if (introScenery == null) {
                introScenery = DrawUtil.loadImage("/intro1.png");
            }
            if (introSprite == null) {
                introSprite = DrawUtil.loadImage("/intro2.png");
            }
            introMusic = playMusic(introMusic, "/bgm_01.mid");
            loadIntroData();
            break;
        case GAME_STATE_EXTRO:
            extroTimer = 0;
            extroPhase = 0;
            showMessage(Palette.getString("ve"), SCREEN_W, 62);
            extroImage = DrawUtil.loadImage("/extro.png");
            extroMusic = playMusic(extroMusic, "/bgm_04.mid");
            loadExtroData();
            break;
        case GAME_STATE_CREDITS:
            creditsTimer = 0;
            creditsPhase = 0;
            // Credits use a 115-pixel box, ten rows of text.
            showMessage(Palette.getString("c"), SCREEN_W, 115);
            break;
        case GAME_STATE_FINAL_BONUS:
            // With startingLevel set, the bonus screen is skipped. The recursive call sets currentState
            // itself, hence the early return.
            if (startingLevel != 0) {
                changeState(GAME_STATE_EXTRO);
                return;
            }
            break;
        }

        currentState = state;
        // stateEntered marks the first frame after a change, so render draws the one-off parts (backdrop
        // and caption) once.
        stateEntered = true;
    }

    /**
     * Covers the board with 16-pixel tiles: 10 columns give 160, short of 162, so 11 are used; 11
     * rows give 176, so 12.
     */
    private static void fillBackground() {
        tileColumns = 10;

        if (tileColumns * TILE_SIZE < SCREEN_W) {
            tileColumns++;
        }

        tileRows = 11;

        if (tileRows * TILE_SIZE < SCREEN_H) {
            tileRows++;
        }
        
        int count = tileColumns * tileRows;
        for (int index = 0; index < count; index++) {
            int x = (index % tileColumns) * TILE_SIZE;
            int y = (index / tileColumns) * TILE_SIZE;
            
            // Picks one of five 16-pixel tile variants laid side by side in introTiles.
            int offset = Math.abs(random.nextInt()) % 5;

            boardGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
            DrawUtil.drawImage(boardGraphics, introTiles, x - offset * TILE_SIZE, y, 0);
        }
    }

    /**
     * Enters a movement mode and restarts its tick count.
     */
    private static void setMoveMode(int mode) {
        modeTicks = 0;
        if (keyLocked) {
            stopSound();
        }
        switch (mode) {
        case MODE_BORDER:
            // Back on the border, the armed fire and the fuse are reset.
            drawArmed = false;
            fuseLit = false;
            for (int index = 0; index < enemyFlags.length; index++) {
                int type = (enemyFlags[index] >> 8) & 0xf;
                if ((enemyFlags[index] & 0x1) != 0 && type == 0) {
                    entityState[1 + index] |= 1;
                }
            }
            break;
        case MODE_DRAW:
            // A new trail starts with one point at the cursor.
            trailPoints[0] = ((playerX << 16) | playerY);
            trailLength = 1;
            break;
        case MODE_HIT:
            // Burst particles start on a ring of radius 6 around the cursor, three copies each.
            for (int index = 0; index < 16; index++) {
                int x = playerX + (3 * sinTable[(index + 4) % 16]) / 1000;
                int y = playerY + (3 * sinTable[index]) / 1000;
                for (int copy = 0; copy < 3; copy++) {
                    particleX[index * 3 + copy] = x;
                    particleY[index * 3 + copy] = y;
                }
            }

            // moveMode still holds the previous mode here. Leaving MODE_DRAW closes the trail
            // at the player and puts the player back on the first trail point.
            if (moveMode == MODE_DRAW) {
                trailPoints[trailLength++] = ((playerX << 16) | playerY);
                playerX = (trailPoints[0] >> 16) & 0xffff;
                playerY = trailPoints[0] & 0xffff;
            }
            fuseLit = false;
            stopSound();
            // play sound
            playSound(hitSound);
            break;
        case MODE_RESPAWN:
            respawnStep = 0;
            // The high bits hold x 81, the board's middle; the low 16 bits hold y, respawnFrames[3]
            // below the board's lower edge.
            respawnPos = (SCREEN_W / 2) << 16 | (SCREEN_H + respawnFrames[3]);
            break;
        }
        // The mode is kept in moveMode, and other code compares it against the MODE_ constants.
        moveMode = mode;
    }

    /**
     * Enters a boss state; zero-length states are skipped to the next, wrapping after 5.
     */
    private static void setBossState(int action) {
        if (bossDurations[action] == 0) {
            setBossState((action + 1) % 6);
            return;
        }
        switch (action) {
        case 2:
            // State 2 starts with no boss bullets counted, and state 3 restarts the attack script.
            bossBulletCount = 0;
            break;
        case 3:
            nextWave = 0;
            nextBurst = 0;
            waveDelay = 0;
            waveIndex = -1;
            break;
        }
        bossTicks = 0;
        bossState = action;
    }

    /**
     * Negative values remove the enemy. Caught stops it and spawns effect 0; scored pays
     * enemyValues, or removes a zero-value enemy, and shows the amount.
     */
    private static void setEnemyState(int enemyID, int value) {
        if (value < 0) {
            enemyFlags[enemyID] = 0;
            enemyCount--;
            return;
        }
        enemyTimers[enemyID] = 0;
        switch (value) {
        case ENEMY_CAUGHT:
            {
                entityState[1 + enemyID] &= ~ 1;
                int x = entityX[1 + enemyID];
                int y = entityY[1 + enemyID];
                spawnEffect(x, y, 0, -1);
            }
            break;
        case ENEMY_SCORED:
            {
                if (enemyValues[enemyID] == 0) {
                    setEnemyState(enemyID, -1);
                    return;
                }
                addScore(enemyValues[enemyID]);
                int x = entityX[1 + enemyID];
                int y = entityY[1 + enemyID];
                spawnEffect(x, y, 4, enemyValues[enemyID]);
            }
            break;
        }
        enemyFlags[enemyID] &= ~0xf00;
        enemyFlags[enemyID] |= value << 8;
    }

    /**
     * Negative actions remove the item. Groups 0 and 1 turn states 1 to 3 back into 0. In group 2,
     * state 0 becomes 1 when the item was touched or something now touches it; state 3 removes
     * touched items; 4 spawns an effect, 5 pays 100 and 6 gives a power-up.
     */
    private static void setItemState(int unitID, int action) {
        if (action < 0) {
            itemFlags[unitID] = 0;
            return;
        }

        int subAction = action;
        int unitType = ((itemFlags[unitID] >> 4) & 0xf);
        int px = (itemPos[unitID] >> 16) & 0xffff;
        int py = itemPos[unitID] & 0xffff;
        if (unitType < 2 && subAction < 4) {
            subAction = 0;
        } else if (unitType < 2 && (powerupMask & 2) > 0 && subAction < 4) {
            itemTimers[unitID] = 0;
            return;
        } else {
            switch (subAction) {
            case 0:
            {
                if (unitType < 2) {
                    break;
                }
                if ((itemFlags[unitID] & 0x2) > 0) {
                    subAction = 1;
                    break;
                }
                int ax = (itemPos[unitID] >> 16) & 0xffff;
                int ay = itemPos[unitID] & 0xffff;
                boolean hit;
                // A point outside the barrier polygon counts as a hit at once. Inside it, the
                // unit's box is then tested against the barrier edges, the trail, live enemies
                // and boss parts, stopping at the first hit.
                if (!(hit = !isInside(ax, ay, barrierPoints, 0, barrierCount))) {
                    int dx = ax - itemBox[0];
                    int dy = ay - itemBox[1];
                    if (!(hit = findNearestEdge(dx, dy, itemBox[2], itemBox[3], barrierPoints, 0, barrierCount, 3) >= 0)) {
                        if (moveMode == MODE_DRAW) {
                            // While in MODE_DRAW the player position is written one past the trail
                            // end, so the open segment to the cursor is tested too; trailLength
                            // itself is not advanced.
                            trailPoints[trailLength] = ((playerX << 16) | playerY);
                            hit = findNearestEdge(dx, dy, itemBox[2], itemBox[3], trailPoints, 0, trailLength + 1, 3) >= 0;
                        }
                        if (!hit) {
                            for (int index = 0; index < enemyFlags.length && !hit; index++) {
                                if ((enemyFlags[index] & 0x1) > 0) {
                                    int boxOffset = hitBoxOffset(1, index);
                                    int boxX = entityX[1 + index] - boxes[boxOffset + 0];
                                    int boxY = entityY[1 + index] - boxes[boxOffset + 1];
                                    int boxW = boxes[boxOffset + 2];
                                    int boxH = boxes[boxOffset + 3];
                                    hit = rectsOverlap(dx, dy, itemBox[2], itemBox[3], boxX, boxY, boxW, boxH);
                                }
                            }
                            if (!hit) {
                                int boxOffset = hitBoxOffset(0, 0);
                                int boxW = boxes[boxOffset + 2];
                                int boxH = boxes[boxOffset + 3];
                                int step = 0;
                                // Boss parts are read from bodyX and bodyY every
                                // partSpacing[bossStage] entries, and all of them use the frame 0
                                // box size.
                                for (int index = 0; index < bossPartCount[bossStage] && !hit; index++) {
                                    int partX = bodyX[step] - boxes[boxOffset + 0];
                                    int partY = bodyY[step] - boxes[boxOffset + 1];
                                    hit = rectsOverlap(dx, dy, itemBox[2], itemBox[3], partX, partY, boxW, boxH);
                                    step += partSpacing[bossStage];
                                }
                            }
                        }
                    }
                }
                if (hit) {
                    itemFlags[unitID] |= 0x2;
                    subAction = 1;
                }
            }
                break;
            case 3:
                if ((itemFlags[unitID] & 0x2) > 0) {
                    itemFlags[unitID] = 0;
                    return;
                }
                break;
            case 4:
                spawnEffect(px, py, 0, -1);
                break;
            case 5:
                addScore(100);
                spawnEffect(px, py, 4, 100);
                break;
            case 6:
                givePowerup(unitID);
                break;
            }
        }
        // The chosen state and a zeroed timer are stored for updateItems.
        itemFlags[unitID] &= ~0xf00;
        itemFlags[unitID] |= (subAction << 8);
        itemTimers[unitID] = 0;
    }

    /**
     * Returns the index of a four-int box (x, y, w, h) in boxes. Unknown kinds return 0.
     */
    private static int hitBoxOffset(int kind, int index) {
        // Kind 0 follows the boss stage, kind 1 is the single enemy box, kinds 2 and 3 depend on
        // the bullet heading, and kind 4 is fixed.
        int result;
        switch (kind) {
            case 0:
                result = 4 * bossStage;
                break;

            case 1:
                result = 24;
                break;

            case 2:
            {
                int extra = 0;
                if (bulletSpriteW > 1) {
                    int heading;
                    // Headings other than 0 and 8 select the second box of the pair, four ints
                    // further on.
                    extra = (heading = (entityState[11 + index] >> 12) & 0xf) != 0 && heading != 8 ? 4 : 0;
                }
                int rowOffset = 0;
                if (bulletSpriteH > 1) {
                    // Example: bulletSpriteW = 2, bulletSpriteH = 2, bossStage = 2 gives 28 + 16
                    // = 44, or 48 with the alternate heading.
                    rowOffset = 4 * bulletSpriteW * bossStage;
                }
                result = 28 + rowOffset + extra;
            }
                break;

            case 3:
            {
                int heading = (entityState[11 + index] >> 12) & 0xf;
                result = 68 + ((heading != 0 && heading != 8) ? 4 : 0);
            }
                break;

            case 4:
                result = 76;
                break;

            default:
                return 0;
        }
        return result;
    }

    /**
     * After a lost life: energy refills to 200 only if it ran out, the ceremony and chase end,
     * items past state 3 and all power-ups are cleared, and the trail is dropped.
     */
    private static void resetAfterHit() {
        if (energy == 0) {
            energy = 200;
        }
        ceremonyStep = -1;
        ceremonyTimer = -1;
        chaseEnabled = false;
        if (itemCount > 0) {
            for (int index = 0; index < itemFlags.length; index++) {
                if ((itemFlags[index] & 0x1) != 0 && ((itemFlags[index] >> 8) & 0xf) > 3) {
                    itemFlags[index] = 0;
                }
            }
        }
        powerupMask = 0;
        trailLength = 0;
    }

    /**
     * Picks an action, refuses it when already active, applies it and sets its mask bit; the
     * action is stored in bits 12-15 of the item.
     */
    private static void givePowerup(int unitID) {
        int kind = ((itemFlags[unitID] >> 4) & 0xf);
        int action;
        // A pending forcedPowerup forces the next action once and is then cleared.
        if (forcedPowerup >= 0) {
            action = forcedPowerup;
            forcedPowerup = -1;
        } else {
            // poolSizes[kind] limits how many leading powerupPool entries this kind may draw.
            action = powerupPool[Math.abs(random.nextInt()) % poolSizes[kind]];
        }
        // each action can only be active once at a time
        if ((powerupMask & (1 << action)) > 0) {
            itemFlags[unitID] = 0;
            return;
        }
        switch (action) {
        // A single shot (3) is refused during spread shots, while spread (4) replaces single
        // shots.
        case 3:
            if ((powerupMask & 0x10) > 0) {
                itemFlags[unitID] = 0;
                return;
            }
            nextShotFrame = 0;
            break;
        case 4:
            powerupMask &= ~8;
            nextShotFrame = 0;
            break;
        case 5:
            // Extra life, capped at MAX_LIVES.
            lives = Math.min(MAX_LIVES, lives + 1);
            playSound(extraLifeSound);
            break;
        case 6:
            // Each active enemy gets a doubling reward (1000, 2000, 4000, and so on) before it
            // is turned into a base.
            int value = 1000;
            for (int index = 0; index < enemyFlags.length; index++) {
                if ((enemyFlags[index] & 0x1) != 0) {
                    enemyValues[index] = value;
                    setEnemyState(index, ENEMY_CAUGHT);
                    value *= 2;
                }
            }
            break;
        }
        itemFlags[unitID] |= (action << 12);
        powerupMask |= (1 << action);
        // The extra life plays its own sound instead.
        if (action != 5) {
            playSound(powerupSound);
        }
    }

    private static void drawBackdrop(Graphics graphics) {
        DrawUtil.setColor(graphics, 0);
        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws one frame and advances the render-driven timers: ceremonyTimer, endTicks and
     * clearTicks here, and item, enemy, effect, bullet, boss and mode timers in the draw helpers.
     */
    public static boolean render(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // While setup or a level load is pending the wait text shows and subState rises, letting
        // updateGame proceed.
        if (screenState < 0 || levelState < 0) {
            drawBackdrop(graphics);
            if (screenState > 0) {
                drawMeters(graphics);
            }
            DrawUtil.setColor(graphics, -1);
            DrawUtil.drawString(graphics, Palette.getString("w"), 0, 0, 3);

            ++subState;

            return true;
        }

        switch (currentState) {
        case GAME_STATE_ROUND:
            // The round title is drawn once on entry; later frames redraw only the HUD and prompt.
            if (stateEntered) {
                drawBackdrop(graphics);

                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(Palette.getString("vgro")).append(" ").append(currentLevel + 1);
                DrawUtil.setColor(graphics, -1);
                DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, originY + 94, 7);
            }

            drawMeters(graphics);
            drawPressStart(graphics, true);
            break;
        case GAME_STATE_PLAY:
            if (endStage < 0) {
                drawBackdrop(graphics);
                drawMeters(graphics);
                DrawUtil.drawImage(graphics, boardImage, originX, originY, 0);
                drawTrail(graphics);
                drawOutline(graphics);
                if (fuseLit) {
                    drawFuse(graphics);
                }
                if (itemCount > 0) {
                    drawItems(graphics);
                }
                drawBullets(graphics);
                // Effects and actors are hidden while the respawn sprite shows.
                if (moveMode < MODE_RESPAWN) {
                    drawEffects(graphics);
                    if (enemiesOnTop) {
                        drawBoss(graphics);
                        drawEnemies(graphics);
                    } else {
                        drawEnemies(graphics);
                        drawBoss(graphics);
                    }
                }
                drawPlayer(graphics);
                if (ceremonyTimer >= 0) {
                    // The ceremony image index lags the step by two and never goes below entry 0;
                    // each entry in ceremonyFrames is four ints (x, y, w, h) into sheetImage.
                    int idx = Math.max(0, ceremonyStep - 2) * 4;
                    if (ceremonyTimer > 10) {
                        int ox = ceremonyFrames[idx];
                        int oy = ceremonyFrames[idx + 1];
                        int w = ceremonyFrames[idx + 2];
                        int h = ceremonyFrames[idx + 3];
                        int x = originX + (SCREEN_W - w) / 2;
                        int y = originY + (SCREEN_H - h) / 2;
                        graphics.setClip(x, y, w, h);
                        DrawUtil.drawImage(graphics, sheetImage, x - ox, y - oy, 0);
                    }
                    if (ceremonyTimer == 10) {
                        playSound(ceremonySound);
                    }
                    ceremonyTimer++;
                }
            } else {
                // Round end: stages 0 to 2 show the board with enemies, stage 3 drops enemies, and
                // after 30 frames the board as well.
                drawBackdrop(graphics);
                drawMeters(graphics);
                if (endStage < 3) {
                    DrawUtil.drawImage(graphics, boardImage, originX, originY, 0);
                    drawOutline(graphics);
                    drawEffects(graphics);
                    drawEnemies(graphics);
                    drawPlayer(graphics);
                } else if (endStage == 3 && endTicks < 30) {
                    DrawUtil.drawImage(graphics, boardImage, originX, originY, 0);
                    drawOutline(graphics);
                    drawEffects(graphics);
                    drawPlayer(graphics);
                } else {
                    drawPlayer(graphics);
                    drawEffects(graphics);
                }
                endTicks++;
            }
            break;
        case GAME_STATE_CLEAR:
            DrawUtil.setColor(graphics, -1);
            drawBackdrop(graphics);
            drawMeters(graphics);
            DrawUtil.drawString(graphics, Palette.getString("vgcg"), originX + 81, originY + 9, 5);

            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(Palette.getString("vgro")).append(" ").append(currentLevel + 1).append(" ")
                    .append(Palette.getString("vgcl"));
            DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, originY + 27, 5);

            // Below 80 percent, or with forceBossDestroyed set, the score table is not shown.
            if (percent < MIN_PERCENT || forceBossDestroyed) {
                DrawUtil.setColor(graphics, 0xffff00);
                DrawUtil.drawString(graphics, Palette.getString("vgsp"), originX + 81, originY + 94, 5);
                DrawUtil.setColor(graphics, -1);
                if (bonusPhase > 0) {
                    drawBonusLabel(graphics);

                    // draw bonus number
                    drawExtraLives(graphics);
                }
            } else {
                if (cutCount == 1 || forceOneCut) {
                    DrawUtil.setColor(graphics, 0xffff00);
                    DrawUtil.drawString(graphics, Palette.getString("vgfl"), originX + 81, originY + 94, 5);
                    DrawUtil.setColor(graphics, -1);
                    if (bonusPhase > 0) {
                        drawBonusLabel(graphics);
                        drawExtraLives(graphics);
                    }
                } else {
                    DrawUtil.setColor(graphics, 0xff0000);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(Palette.getString("vgpc")).append(" ").append(percent).append(",")
                            .append(percentTenths).append("%");
                    DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, originY + 54, 5);
                    // five rows of the score table, the current entry blinks
                    int top = originY + 72;
                    // Row indices run from tableTop to tableTop + 4, so bonusValues must hold
                    // at least tableTop + 5 entries; after changeState(GAME_STATE_CLEAR) that is
                    // 29.
                    for (int row = 0; row < 5; ++row) {
                        int index = tableTop + row;
                        // The entry equal to bonusRow is red for four frames of every eight.
                        // bonusRow is -1 after entering the state, so no row blinks until it is
                        // set.
                        DrawUtil.setColor(graphics,
                                (index == bonusRow && (frame % 8) < 4) ? 0xff0000 : -1);

                        // Rows 0 to 19 are labelled 80,0 to 99,0, and rows 20 to 28 are 99,1 to
                        // 99,9.
                        int code = (index < 20) ? MIN_PERCENT + index : 99;
                        int sub = (index < 20) ? 0 : (index - 19);
                        int value = bonusValues[index];
                        textBuffer.delete(0, textBuffer.length());
                        // A leading space lines up amounts under 100000.
                        textBuffer.append(code).append(",").append(sub).append(" ... ")
                                .append((value < 100000) ? " " : "").append(value);
                        DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, top + row * 9, 5);
                    }
                    if (bonusPhase == 2) {
                        drawBonusLabel(graphics);
                        drawExtraLives(graphics);
                    }
                }
            }

            if (bonusPhase == 2) {
                drawPressStart(graphics, true);
            }

            ++clearTicks;
            break;
        case GAME_STATE_GAMEOVER:
            if (stateEntered) {
                drawBackdrop(graphics);
                DrawUtil.setColor(graphics, -1);
                DrawUtil.drawString(graphics, Palette.getString("gov"), originX + 81, originY + 94, 7);
            }
            drawMeters(graphics);
            drawPressStart(graphics, true);
            break;
        case GAME_STATE_INTRO:
            drawBackdrop(graphics);
            drawMeters(graphics);
            drawIntro(graphics);
            break;
        case GAME_STATE_EXTRO:
            drawBackdrop(graphics);
            drawMeters(graphics);
            drawFinale(graphics);
            break;
        case GAME_STATE_CREDITS:
            drawBackdrop(graphics);
            drawMeters(graphics);
            drawCredits(graphics);
            break;
        case GAME_STATE_FINAL_BONUS:
            if (stateEntered) {
                drawBackdrop(graphics);
                drawMeters(graphics);
                DrawUtil.setColor(graphics, -1);
                DrawUtil.drawString(graphics, Palette.getString("vgbt"), originX + 81, originY + 76, 7);
                stateEntered = false;
            }
            DrawUtil.setColor(graphics, palette[(frame / 2) % palette.length]);
            DrawUtil.drawString(graphics, "2000000", originX + 81, originY + 112, 7);
            drawPressStart(graphics, true);
            break;
        }
        stateEntered = false;
        return true;
    }

    /**
     * Shows how many lives the pending bonus would add; nothing is shown on round 16.
     */
    private static void drawExtraLives(Graphics graphics) {
        if (currentLevel == 15) {
            return;
        }
        // The bonus shown is capped so lives cannot pass MAX_LIVES.
        int min = Math.min(MAX_LIVES - lives, extraLivesFor(score + bonusPoints));
        if (min > 0) {
            DrawUtil.setColor(graphics, palette[(frame / 2) % palette.length]);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append("+").append(min).append(" ").append(Palette.getString("vgex")).append(" ")
                    .append(Palette.getString((min > 1) ? "vglv" : "vglf"));
            DrawUtil.drawString(graphics, textBuffer.toString(), originX + 81, originY + SCREEN_H - 36, 5);
        }
    }

    /**
     * With width 162 the box starts at x 0 and holds 20 columns; height 62 gives 5 rows.
     */
    private static void showMessage(String text, int width, int height) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        textWidth = width;
        textHeight = height;
        textX = (SCREEN_W - textWidth) / 2;
        textY = 9;
        textRows = textHeight / 11;
        textColumns = textWidth / 8;
        charIndex = 0;
        lineCount = 0;
    }

    // ---- Drawing ----
    // Types the text buffer one more character per call; returns true once all of it is shown.
    private static boolean drawTypedText(Graphics graphics) {
        boolean done = false;
        DrawUtil.setColor(graphics, -1);
        graphics.setClip(originX + textX, originY + textY,
                         textWidth, textHeight);
        // charIndex stops at the last character, and the call that finds it there reports done.
        if (charIndex + 1 == textBuffer.length()) {
            done = true;
        } else {
            charIndex++;
        }
        int col = 0;
        int row = 0;
        int nextSpace = 0;
        boolean firstTime = true;
        // When more rows have been laid out than fit (textRows rows), drawing starts at this row
        // so the newest lines stay visible. For example lineCount 7 and textRows 5 give startRow
        // 3.
        int startRow = Math.max(0, lineCount - textRows + 1);
        for (int i = 0; i <= charIndex; i++) {
            char c = textBuffer.charAt(i);
            if (c == ' ') {
                nextSpace = 1;
                while (i + nextSpace != textBuffer.length()
                        && textBuffer.charAt(i + nextSpace) != ' '
                        && textBuffer.charAt(i + nextSpace) != '\n') {
                    nextSpace++;
                }
                // textColumns is the row width in characters: if the space plus the
                // coming word would pass it, the row wraps and the space itself is not drawn.
                if (col + nextSpace > textColumns) {
                    row++;
                    col = 0;
                } else {
                    col++;
                }
            } else if (c == '\n') {
                row++;
                col = 0;
            } else {
                // Characters on rows scrolled off the top are skipped; firstTime only defers
                // drawing until a visible row is reached.
                if (firstTime) {
                    if (row >= startRow) {
                        firstTime = false;
                        DrawUtil.drawChar(graphics, c,
                            originX + textX + col * 8,
                            originY + textY + 11 * (row - startRow), 0);
                    }
                } else {
                    DrawUtil.drawChar(graphics, c,
                        originX + textX + col * 8,
                        originY + textY + 11 * (row - startRow), 0);
                }
                col++;
            }
        }
        lineCount = row;
        return done;
    }

    /**
     * Intro frame: the painted scene from boardImage, then the phase's text or hop sprite, then
     * the prompt.
     */
    private static void drawIntro(Graphics g) {
        int dx = 0;
        int dy = 0;
        int d = 0;
        int fi = 0;

        g.setClip(originX, originY, SCREEN_W, SCREEN_H);

        g.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.drawImage(g, boardImage, originX, originY, 0);
        switch (introPhase) {
        case 0:
            if (drawTypedText(g)) {
                introTimer = 0;
                introPhase = 1;
            }
            break;
        case 1:
            drawTypedText(g);
            introTimer++;
            // The full text stays up for 31 frames before the hop.
            if (introTimer > 30) {
                introTimer = 0;
                introPhase = 2;
            }
            break;
        case 2:
            // Two frames per hop step, steps 0 to 20, then phase 3.
            d = introTimer / 2;
            if (d > 20) {
                introTimer = 0;
                introPhase = 3;
            } else {
                // At the final step the last frame is put exactly at introEX/introEY, so the hop
                // always ends at the same place whatever the drift rounding left.
                if (d == 20) {
                    fi = 6 * 6;
                    dx = introEX - introFrames[fi + 2];
                    dy = introEY - introFrames[fi + 3];
                } else {
                    // parabolic hop while drifting along the path
                    int adx = d - bounceStart;
                    // Parabola in d: ady equals bounceHeight when d == bounceStart and drops to 0
                    // when (d - bounceStart)^2 == bounceDuration. For example height 20, centre
                    // 10 and duration 100 give 0 at d = 0 and 20 at d = 10.
                    int ady = -bounceHeight * (adx * adx) / bounceDuration + bounceHeight;
                    // Seven sprite frames play across the hop: 7 * d / 20 gives frame 0 for d 0 to
                    // 2 and frame 6 from d 18.
                    fi = 6 * Math.min(6, 7 * d / 20);
                    // driftX and driftY are per-mille steps per d, so d = 20 with driftX 1500
                    // moves the sprite 30 pixels.
                    dx = introSX - introFrames[fi + 2]
                        + d * driftX / 1000;
                    dy = introSY - introFrames[fi + 3]
                        + d * driftY / 1000 + ady;
                }

                g.setClip(dx, dy, introFrames[fi + 4], introFrames[fi + 5]);
                DrawUtil.setColor(g, 0xFF0000);
                DrawUtil.drawImage(g, introSprite,
                    dx - introFrames[fi + 0],
                    dy - introFrames[fi + 1], 0);
                introTimer++;
            }
            break;
        case 3:
            introTimer++;
            // After 11 more frames round 1 loads.
            if (introTimer > 10) {
                selectLevel(0);
            }
            break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPressStart(g, false);
    }

    /**
     * Ending frame over the ground strip: typed text, a hold, the walker and banner meeting, the
     * banner animation, the banner leaving, then a pause before the credits.
     */
    private static void drawFinale(Graphics g) {
        drawTiledBackground(g);
        g.setClip(originX, originY, SCREEN_W, SCREEN_H);
        switch (extroPhase) {
        case 0:
            if (drawTypedText(g)) {
                extroTimer = 0;
                extroPhase = 1;
            }
            break;
        case 1:
            drawTypedText(g);
            extroTimer++;
            // With the increment at the end of the call, extroTimer rises by two per frame here,
            // so the hold lasts about 25 frames.
            if (extroTimer > 50) {
                extroTimer = 0;
                extroPhase = 2;
            }
            break;
        case 2:
            // The banner drops 2 pixels a frame to bannerEndY while the walker steps 1 pixel
            // right; the walker reaching walkerEndX ends the phase.
            bannerY += 2;
            if (bannerY > bannerEndY) {
                bannerY = bannerEndY;
            }
            walkerX++;
            if (walkerX > walkerEndX) {
                walkerX = walkerEndX;
                extroTimer = 0;
                extroPhase = 3;
            }
            // Switches between the first two frame records every six ticks. extroTimer is also
            // incremented once at the end of each call.
            int walkerBase = 6 * (extroTimer / 6 % 2);
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(walkerX, walkerY, 
                    walkerFrames[walkerBase + 4],walkerFrames[walkerBase + 5]);
            DrawUtil.drawImage(g, extroImage, 
                    walkerX - walkerFrames[walkerBase + 0], 
                    walkerY - walkerFrames[walkerBase + 1], 0);

            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(bannerX, bannerY, 88, 27);
            DrawUtil.drawImage(g, extroImage, bannerX, 
                    bannerY - 29, 0);

            break;
        case 3:
            // Six frames per banner record; after the last record the phase ends holding it.
            int bannerBase = 6 * (extroTimer / 6);
            if (bannerBase == bannerFrames.length) {
                bannerBase -= 6;
                extroTimer = 0;
                extroPhase = 4;
            }
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(bannerX, 
                    bannerY, 
                    88, 27);
            DrawUtil.drawImage(g, extroImage, bannerX, 
                    bannerY - 29, 0);
            
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(
                bannerX - bannerFrames[bannerBase + 2], 
                bannerY - bannerFrames[bannerBase + 3], 
                bannerFrames[bannerBase + 4],
                bannerFrames[bannerBase + 5]);
            DrawUtil.drawImage(g, extroImage, 
                    bannerX - bannerFrames[bannerBase + 2] 
                                - bannerFrames[bannerBase + 0], 
                    bannerY - bannerFrames[bannerBase + 3] 
                             - bannerFrames[bannerBase + 1],
                     0);
            break;
        case 4:
            // The banner rises until it is fully above the board.
            bannerY -= 2;
            if (bannerY < originY - 27) {
                extroTimer = 0;
                extroPhase = 5;
            }
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(bannerX, bannerY, 88, 27);
            DrawUtil.drawImage(g, extroImage, 
                    bannerX, bannerY - 29, 0);

            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            // Uses the last six-int record of bannerFrames, which is the frame state 3 ended on.
            g.clipRect(bannerX - bannerFrames[bannerFrames.length - 4], 
                    bannerY - bannerFrames[bannerFrames.length - 3], 
                    bannerFrames[bannerFrames.length - 2], 
                    bannerFrames[bannerFrames.length - 1]);
            DrawUtil.drawImage(g, extroImage, 
                    bannerX - bannerFrames[bannerFrames.length - 4] 
                      - bannerFrames[bannerFrames.length - 6], 
                    bannerY - bannerFrames[bannerFrames.length - 3] 
                      - bannerFrames[bannerFrames.length - 5], 0);

            break;
        case 5: // linger, then go to state 6
            // With the increment at the end of the call, extroTimer rises by two per frame here,
            // so the credits follow after about 25 frames.
            extroTimer++;
            if (extroTimer > 50) {
                changeState(GAME_STATE_CREDITS);
            }
            break;
        }

        extroTimer++;

        g.setClip(0, 0, screenWidth, screenHeight);
        drawPressStart(g, false);
    }

    /**
     * Types the credits, holds them for 51 frames, then returns to the menu through leaveGame.
     */
    private static void drawCredits(Graphics g) {
        g.setClip(originX, originY, SCREEN_W, SCREEN_H);
        drawTiledBackground(g);
        if (creditsPhase == 0) {
            if (drawTypedText(g)) {
                creditsTimer = 0;
                creditsPhase = 1;
            }
        } else if (creditsPhase == 1) {
            drawTypedText(g);
            creditsTimer++;
            if (creditsTimer > 50) {
                leaveGame();
                return;
            }
        }
        drawPressStart(g, true);
    }

    /**
     * Draws 11 tiles of 16 by 28 pixels, cut from extroImage at x 72, as a strip 55 pixels above
     * the board bottom.
     */
    private static void drawTiledBackground(Graphics g) {
        for (int i = 0; i < SCREEN_W / TILE_SIZE + 1; i++) {
            int dx = originX + i * TILE_SIZE;
            int dy = originY + SCREEN_H - 45 - 10;
            g.setClip(originX, originY, SCREEN_W, SCREEN_H);
            g.clipRect(dx, dy, TILE_SIZE, 28);
            DrawUtil.drawImage(g, extroImage, dx - 72, dy, 0);
        }
    }

    // blinking "press" prompt; on the off phase optionally clears its line
    private static void drawPressStart(Graphics g, boolean showVersion) {
        if (frame % 8 < 4) {
            DrawUtil.setColor(g, -1);
            DrawUtil.drawString(g, Palette.getString("vgpr"), originX + 81, originY + SCREEN_H -  18, 5);
            return;
        }
        if (showVersion) {
            DrawUtil.setColor(g, 0x000000);
            DrawUtil.fillRect(g, originX, originY + SCREEN_H - 18, SCREEN_W, 9);
        }
    }

    private static void drawBonusLabel(Graphics g) {
        DrawUtil.setColor(g, -1);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Palette.getString("vgbn")).append(" ").append(bonusPoints);
        DrawUtil.drawString(g, textBuffer.toString(), originX + 81, originY + SCREEN_H - 54, 5);
    }

    /**
     * Help screen: rebuilds the page text when menuDirty, repaints the whole screen or just the
     * 36-pixel title strip, and draws the title between two bouncing arrows.
     */
    public static void drawMenu(Graphics g) {
        if (menuDirty) {
            switch (helpPage) {
                case 0:
                    helpTitle = Palette.getString("vhh0");
                    // Page 0 also appends a navigation note.
                    helpBody = Palette.getString("vhb0") + "\n\n" + Palette.getString("vhn");
                    break;
                case 1:
                    helpTitle = Palette.getString("vhh1");
                    helpBody = Palette.getString("vhb1");
                    break;
                case 2:
                    helpTitle = Palette.getString("vhh2");
                    helpBody = Palette.getString("vhb2");
                    break;
                case 3:
                    helpTitle = Palette.getString("vhh3");
                    helpBody = Palette.getString("vhb3");
                    break;
                case 4:
                    helpTitle = Palette.getString("vhh4");
                    helpBody = Palette.getString("vhb4");
                    break;
                case 5:
                    helpTitle = Palette.getString("vhh5");
                    helpBody = Palette.getString("vhb5");
                    break;
                case 6:
                    helpTitle = Palette.getString("vhh6");
                    helpBody = Palette.getString("vhb6");
                    break;
                case 7:
                    helpTitle = Palette.getString("vhh7");
                    helpBody = Palette.getString("vhb7");
                    break;
                case 8:
                    helpTitle = Palette.getString("vhh8");
                    helpBody = Palette.getString("vhb8");
                    break;
                case 9:
                    helpTitle = Palette.getString("vhh9");
                    helpBody = Palette.getString("vhb9");
                    break;
            }
            helpTitleWidth = DrawUtil.stringWidth(null, helpTitle);
            helpTitleX = (screenWidth - helpTitleWidth) / 2;
            
            gameScreen.clear();
            // A body equal to "!" is replaced by fixed about text.
            gameScreen.addText( helpBody.compareTo("!") == 0 ? "%bVolfied%b\n\n\u00A9 Taito\n\n2007\n\n1.12" : helpBody );
            gameScreen.layout(10, 36, screenWidth-10, 
                    screenHeight-9, 0, true);
            int fh = gameScreen.visibleLines;
            int rh = gameScreen.lineCount;
            // pad short texts so they fill the visible area
            if ( rh < fh )
            {
                int count = fh - rh;
                for ( int i = 0; i < count; i ++ )
                {
                    gameScreen.addText( "\n" );
                }
                gameScreen.layout(10, 36, screenWidth-10, 
                        screenHeight-9, 0, true);
            }
            menuDirty = false;
        }

        DrawUtil.setColor(g, 0x000000);
        if (fullRedraw) {
            DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            DrawUtil.setColor(g, 0xFFFFFF);
            gameScreen.draw(g, true);
            fullRedraw = false;
        } else {
            DrawUtil.fillRect(g, 0, 0, screenWidth, 36);
        }

        DrawUtil.setColor(g, 0xFFFFFF);

        blinkOffset += blinkDirection;
        // The offset bounces between 0 and 10, and the arrow glyphs swap with the direction.
        if (blinkOffset >= 10 || blinkOffset <= 0)
            blinkDirection = blinkDirection * -1;

        DrawUtil.drawString(g, helpTitle, helpTitleX, 9, 0 );
        DrawUtil.drawChar(g, blinkDirection > 0 ? '&' : '\u00A7', helpTitleX - 10 - blinkOffset - DrawUtil.charWidth(null, '&'), 9, 0 );
        DrawUtil.drawChar(g, blinkDirection > 0  ? '\u00A7' : '&', helpTitleX + helpTitleWidth + 10 + blinkOffset, 9 , 0  );
    }

    /**
     * Left and right flip through ten help pages, up and down scroll, and any other key resets the
     * help screen and saves settings.
     */
    public static void handleKey( int k )
    {
        if ( KeyMap.isLeftKey( k ) ) {
            helpPage = (helpPage + 10 - 1) % 10;
            menuDirty = true;
        } else if ( KeyMap.isRightKey( k ) ) {
            helpPage = (helpPage + 1) % 10;
            menuDirty = true;
        }
        else if ( KeyMap.isUpKey( k ) )
        {
            gameScreen.scroll( -1 );
        }
        else if ( KeyMap.isDownKey( k ) )
        {
            gameScreen.scroll( 1 );
        }
        else
        {
            helpPage = 0;
            blinkOffset = 0;
            blinkDirection = 1; 
            menuDirty = true;
            gameScreen.clear();
            collectGarbage( 50 );
            GameConfig.saveSettings();	
        }
        fullRedraw = true;
    }

    /**
     * Draws the HUD: each icon is a 9 by 7 coloured block under a sheetImage overlay, then the
     * numbers. Score is top right, best score top left, energy bottom left, percent with tenths
     * bottom middle and lives bottom right.
     */
    private static void drawMeters(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.setColor(g, 0xFFFF00);
        g.setClip(topLeftX, topLeftY, 9, 7);
        DrawUtil.fillRect(g, topLeftX, topLeftY, 9, 7);
        DrawUtil.drawImage(g, sheetImage, topLeftX - 54, 
                            topLeftY - 132, 0);
        drawEnergy(g);

        // Colour thresholds for percent: 70 and above is red, 30 to 69 is yellow, anything
        // lower is green.
        if (percent >= 70) {
            DrawUtil.setColor(g, 0xFF0000);
        } else if (percent >= 30) {
            DrawUtil.setColor(g, 0xFFFF00);
        } else {
            DrawUtil.setColor(g, 0x00FF00);
        }
        g.setClip(bottomMidX, bottomMidY, 9, 7);
        DrawUtil.fillRect(g, bottomMidX, bottomMidY, 9, 7);
        DrawUtil.drawImage(g, sheetImage, bottomMidX - 81,
                                         bottomMidY - 132, 0);

        // Two more sheet cells, 3 and 8 pixels wide, are drawn beside the percent number.
        g.setClip(bottomMidX + 9 + 16, bottomMidY, 3, 7);
        DrawUtil.drawImage(g, sheetImage, bottomMidX 
           - 123 + 9 + 16, bottomMidY - 60, 0);

        g.setClip(bottomMidX + 9 + 16 + 3 + 8,
                  bottomMidY, 8, 7);
        DrawUtil.drawImage(g, sheetImage, bottomMidX 
                - 115 + 9 + 16 + 3 + 8, bottomMidY - 60, 0);

        // Negative lives hide both the lives icon and its number. Zero shows the icon in red.
        if (lives >= 0) {
            if (lives > 0) {
                DrawUtil.setColor(g, 0x00FF00);
            } else {
                DrawUtil.setColor(g, 0xFF0000);
            }
            g.setClip(bottomRightX, bottomRightY, 9, 7);
            DrawUtil.fillRect(g, bottomRightX, bottomRightY, 9, 7);
            DrawUtil.drawImage(g, sheetImage, 
                        bottomRightX - 72, bottomRightY - 132, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        drawNumber(g, score, topRightX, topRightY, 1, false, topRightWidth);
        drawNumber(g, bestScore, topLeftX, topLeftY, 1, false, 
                   topLeftWidth);
        if (lives >= 0) {
            drawNumber(g, lives, bottomRightX + 9, bottomRightY,
                    1, false, -1);
        }
        drawNumber(g, percent, bottomMidX + 9, bottomMidY, 1, false, 16);
        drawNumber(g, percentTenths, 
                bottomMidX + 9 + 16 + 3, bottomMidY, 1, false, -1);

        g.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.setColor(g, -1);
    }

    // energy icon, coloured by level, and its value
    private static void drawEnergy( Graphics g )
    {
        // Green above 500, yellow above 100, red otherwise.
        if (energy > 500) {
            DrawUtil.setColor(g, 0x00FF00);
        } else if (energy > 100) {
            DrawUtil.setColor(g, 0xFFFF00);
        } else if (energy > 0) {
            DrawUtil.setColor(g, 0xFF0000);
        } else {
            DrawUtil.setColor(g, 0xFF0000);
        }
        g.setClip(bottomLeftX, bottomLeftY, 9, 7);
        DrawUtil.fillRect(g, bottomLeftX, bottomLeftY, 9, 7);
        DrawUtil.drawImage(g, sheetImage, bottomLeftX - 63, bottomLeftY - 132, 0);
        drawNumber(g, energy, bottomLeftX, bottomLeftY, 1, false, bottomLeftWidth);
    }

    /**
     * Shows the trail only while drawing or during the hit burst, in the cycling palette colour.
     */
    private static void drawTrail(Graphics g) {
        int color = palette[frame / 2 % palette.length];

        if ((moveMode == MODE_DRAW || moveMode == MODE_HIT)) {
            DrawUtil.setColor(g, color);

            int x0 = 0;
            int x1 = 0;
            int y0 = 0;
            int y1 = 0;

            for (int i = 0; i < trailLength - 1; i++) {
                x0 = (trailPoints[i] >> 16) & 0xFFFF;
                y0 = trailPoints[i] & 0xFFFF;
                x1 = (trailPoints[i + 1] >> 16) & 0xFFFF;
                y1 = trailPoints[i + 1] & 0xFFFF;
                DrawUtil.drawLine(g, originX + x0, originY + y0, 
                                  originX + x1, originY + y1);
            }

            // Only in state 1 is the trail still open: a last segment joins the final stored point
            // to the player. With trailLength 0 this index would be -1.
            if (moveMode == MODE_DRAW) {
                // draw line to current pos
                x0 = (trailPoints[trailLength - 1] >> 16) & 0xFFFF;
                y0 = trailPoints[trailLength - 1] & 0xFFFF; 
                DrawUtil.drawLine(g, originX + x0, originY + y0, 
                            originX + playerX, originY + playerY);
            }
        }
    }

    /**
     * outlineFlash counts down on each call, giving 6 white frames after a claim; then red while
     * chasing and green otherwise.
     */
    private static void drawOutline(Graphics g) {
        if (outlineFlash-- > 0) {
            DrawUtil.setColor(g, -1);
        } else if (chaseEnabled) {
            DrawUtil.setColor(g, 0xFF0000);
        } else {
            DrawUtil.setColor(g, 0x00FF00);
        }
        for (int i = 0; i < 
                        barrierCount - 1; i++) {
            DrawUtil.drawLine(g, originX + (barrierPoints[i] >> 16) & 0xFFFF, 
                    originY + barrierPoints[i] & 0xFFFF, 
                    originX + (barrierPoints[i + 1] >> 16) & 0xFFFF, 
                    originY + barrierPoints[i + 1] & 0xFFFF);
        }
    }

    /**
     * Draws live items and advances their timers when not frozen.
     */
    private static void drawItems(Graphics g) {
        int group = 0;
        int power = 0;
        int type = 0;
        int x = 0;
        int y = 0;
        int fi = 0;
        int rx = 0;
        int ry = 0;
        int rw = 0;
        int rh = 0;
        for (int i = 0; i < itemFlags.length; i++) {
            // Layout of itemFlags: bit 0 is visible, bits 4-7 are the group, bits 8-11 are type, bits
            // 12-15 are the index into powerupDurations and powerupFrames.
            if ((itemFlags[i] & 1) > 0) { // visible
                group = (itemFlags[i] >> 4) & 0xF;
                type = (itemFlags[i] >> 8) & 0xF;
                power = (itemFlags[i] >> 12) & 0xF;
                x = (itemPos[i] >> 16) & 0xFFFF;
                y = itemPos[i] & 0xFFFF;

                // blink near the end of the animation
                if (type == 6 && powerupDurations[power] > 0
                        && (powerupDurations[power] - itemTimers[i]) < 10
                        && (frame % 4) < 2) {
                    // This continue also skips the itemTimers increment at the end of the loop,
                    // so the timer pauses on hidden frames.
                    continue;
                }
                if (type < 3) {
                    if (group == 2) {
                        switch (type) {
                        case 0:
                            fi = (group == 2 ? 6 : 0);
                            break;
                        case 1:
                            fi = 6 + 6 * Math.min(3, 4 * itemTimers[i]
                                    / itemStateTicks[type]);
                            break;
                        case 2:
                            fi = 6 + 6 * Math.max(0, 3 - 4 * itemTimers[i]
                                    / itemStateTicks[type]);
                            break;
                        }
                        int srcX = itemFrames[fi + 0];
                        int srcY = itemFrames[fi + 1];
                        rx = x - itemFrames[fi + 2];
                        ry = y - itemFrames[fi + 3];
                        rw = itemFrames[fi + 4];
                        rh = itemFrames[fi + 5];
                        g.setClip(originX + rx, originY + ry, rw, rh);
                        DrawUtil.drawImage(g, sheetImage, 
                                    originX + rx - srcX,
                                    originY + ry - srcY, 0);
                    }
                    if (type == 0) {
                        if (group == 1) {
                            fi = (frame / 2) % 4;
                            rx = x - spinFrames[2];
                            ry = y - spinFrames[3];
                            rw = spinFrames[4];
                            rh = spinFrames[5];
                            int sx = spinFrames[0] + (fi) * rw;
                            int sy = spinFrames[1];
                            g.setClip(originX + rx, originY + ry, rw, rh);
                            DrawUtil.drawImage(g, sheetImage, 
                                        originX + rx - sx, 
                                        originY + ry - sy, 0);
                        }
                        // Only the item found at the player gets the charge overlay, which
                        // alternates between two frames every tick.
                        if (findItemAt(playerX, playerY, 3) == 
                                   i) {
                            fi = 6 * (frame & 1);
                            rx = x - targetFrames[fi + 2];
                            ry = y - targetFrames[fi + 3];
                            rw = targetFrames[fi + 4];
                            rh = targetFrames[fi + 5];
                            int sx = targetFrames[fi + 0];
                            int sy = targetFrames[fi + 1];
                            g.setClip(originX + rx, originY + ry, rw, rh);
                            DrawUtil.drawImage(g, sheetImage, 
                                        originX + rx - sx, 
                                        originY + ry - sy, 0);
                        }
                    }
                } else {
                    if (type == 6) {
                        if (power != 4) {
                            int sx = powerupFrames[0];
                            int sy = powerupFrames[1];
                            rx = x - powerupFrames[2];
                            ry = y - powerupFrames[3];
                            rw = powerupFrames[4];
                            rh = powerupFrames[5];
                            g.setClip(originX + rx, originY + ry, rw, rh);
                            DrawUtil.drawImage(g, sheetImage, 
                                        originX + rx - sx, 
                                        originY + ry - sy, 0);
                        }

                        // Record 0 of powerupFrames is the shared body; records 1 and up are picked
                        // by power. With power 4 only the power record is drawn.
                        fi = 6 + 6 * power;
                        int sx = powerupFrames[fi + 0];
                        int sy = powerupFrames[fi + 1];
                        rx = x - powerupFrames[fi + 2];
                        ry = y - powerupFrames[fi + 3];
                        rw = powerupFrames[fi + 4];
                        rh = powerupFrames[fi + 5];
                        g.setClip(originX + rx, originY + ry, rw, rh);
                        DrawUtil.drawImage(g, sheetImage, 
                                    originX + rx - sx, originY + ry - sy, 0);
                    }
                }
             
            }
            if (!frozen) {
                itemTimers[i]++;
            }
        }
    }

    private static void drawFuse(Graphics graphics) {
        // Positions are packed as (x << 16) | y.
        for (int k = fusePath.length - 1; k >= 0; k--) {
            int cx = fusePath[k] >> 16 & 0xffff;
            int cy = fusePath[k] & 0xffff;
            // Each fuse spark starts at a different frame of a five-frame cycle that advances every
            // second frame.
            int base = 6 * ((k + frame / 2) % 5);
            graphics.setClip(originX + cx - sparkFrames[base + 2], originY + cy - sparkFrames[base + 3], sparkFrames[base + 4], sparkFrames[base + 5]);
            DrawUtil.drawImage(graphics, sheetImage, originX + cx - sparkFrames[base + 2] - sparkFrames[base + 0], originY + cy - sparkFrames[base + 3] - sparkFrames[base + 1], 0);
        }
    }

    private static void drawBoss(Graphics graphics) {
        int frame = 0;

        int typeOffset = 0;
        // Each boss type has six rows of animation state, one per bossState value, so bossState
        // must stay below 6.
        int animState = bossStateAnims[bossStage * 6 + bossState];
        int animDim = bossAnimStart[bossStage];
        int frameCount = bossAnimFrames[animDim + animState];
        int animWidth = bossAnimWidth[animDim + animState];
        int mode = bossAnimMode[animDim + animState];
        int partWidth = animWidth / bossPartCount[bossStage];

        // Low two bits of mode choose the playback: 0 loops, 1 stretches frameCount frames over
        // bossDurations ticks (or steps by bossFrameDelay when no limit), 2 plays once and stops drawing
        // after the last frame.
        switch (mode & 3) {
            case 0:
                frame = bossTicks / bossFrameDelay % frameCount;
                break;
            case 1:
                if (bossDurations[bossState] > 0) {
                    frame = bossTicks * frameCount / bossDurations[bossState];
                } else {
                    frame = bossTicks / bossFrameDelay;
                }
                break;
            case 2:
                frame = bossTicks / bossFrameDelay;
                if (frame > frameCount - 1) return;
                break;
            default:
                break;
        }

        frame = Math.min(frame, frameCount - 1);
        int drawY = frame * animWidth;
        if (drawY >= 0) {
            for (int k = 0; k < bossPartCount[bossStage]; k++) {
                int srcStart;
                int part;
                srcStart = bossPartData[bossPartStart[bossStage] + k];
                part = srcStart * partWidth;
                // Bits 2-3 of mode select per-part frame offsets; value 3 takes the offset from
                // bodyDir, and values 1 and 2 keep whatever offset the previous part set.
                switch ((mode >> 2) & 3) {
                    case 0:
                        typeOffset = 0;
                        break;
                    case 3:
                        typeOffset = bodyDir[partSpacing[bossStage] * srcStart];
                        break;
                    default:
                        break;
                }
                for (int c = 0; c < partWidth; c++) {
                    int imageData = bossCellStart[bossStage] + bossAnimOffset[animDim + animState] + drawY + part;
                    int sprite = bossSpriteStart[bossStage] + 6 * (bossCells[imageData] + typeOffset);
                    int ox = bodyX[partSpacing[bossStage] * srcStart] - bossSprites[sprite + 2];
                    int oy = bodyY[partSpacing[bossStage] * srcStart] - bossSprites[sprite + 3];
                    int srcX = bossSprites[sprite + 0];
                    int srcY = bossSprites[sprite + 1];
                    int width = bossSprites[sprite + 4];
                    int height = bossSprites[sprite + 5];
                    graphics.setClip(originX + ox, originY + oy, width, height);
                    DrawUtil.drawImage(graphics, bossImages[bossImageIndex[bossStage]], originX + ox - srcX, originY + oy - srcY, 0);
                    part++;
                }
            }
        }

        if (!frozen && (powerupMask & 2) == 0 && endTicks < 0) {
            bossTicks++;
        }
    }

    private static void drawEnemies(Graphics graphics) {
        if (enemyCount == 0) return;
        int imageOffset = 0;
        for (int k = 0; k < enemyFlags.length; k++) {
            if ((enemyFlags[k] & 1) > 0) {
                int type = enemyFlags[k] >> 8 & 0xf;
                if (type == 0) {
                    // Enemy animation frame comes from its own timer: with enemyFrameDelay 4 and 3
                    // frames, counter 13 gives frame 0 (13/4 = 3, 3 % 3 = 0).
                    int base = enemyFrameW * (enemyTimers[k] / enemyFrameDelay % enemyFrameCount);
                    imageOffset = 0;
                    if (enemyFrameH > 1) {
                        // Enemy slots in entityState, entityX and entityY start at index 1; bits 12-15
                        // carry the facing used as a frame offset.
                        imageOffset = entityState[1 + k] >> 12 & 0xf;
                    }

                    for (int c = 0; c < enemyFrameW; c++) {
                        int cellIndex = enemyFrames[base + c];
                        if (cellIndex >= 0) {
                            int idx = 6 * (cellIndex + imageOffset);
                            int sx = enemyFrameData[idx + 0];
                            int sy = enemyFrameData[idx + 1];
                            int ox = entityX[1 + k] - enemyFrameData[idx + 2];
                            int oy = entityY[1 + k] - enemyFrameData[idx + 3];
                            int width = enemyFrameData[idx + 4];
                            int height = enemyFrameData[idx + 5];
                            graphics.setClip(originX + ox, originY + oy, width, height);
                            DrawUtil.drawImage(graphics, enemyImage, originX + ox - sx, originY + oy - sy, 0);
                        }
                    }
                }

                if (!frozen) {
                    if ((powerupMask & 2) == 0 || type != 0) {
                        enemyTimers[k]++;
                    }
                }
            }
        }
    }

    private static void drawEffects(Graphics graphics) {
        if (effectCount == 0) return;
        for (int k = 0; k < effectState.length; k++) {
            if ((effectState[k] & 1) != 0) {
                int cx = effectPos[k] >> 16 & 0xffff;
                int cy = effectPos[k] & 0xffff;
                int type = effectState[k] >> 8 & 0xf;
                if (type == 4) {
                    drawNumber(graphics, effectState[k] >> 16 & 0xffff, originX + cx, originY + cy, 0, true, -1);
                } else {
                    int effectId = effectFrameStart[type];
                    int frameCount = effectFrames[effectId];
                    int frameIndex = effectTimers[k] / (effectDurations[type] / frameCount);
                    if (frameIndex < frameCount) {
                        // effectFrames holds a frame count at effectId followed by six values per
                        // frame.
                        int base = effectId + 1 + 6 * frameIndex;
                        int sx = effectFrames[base + 0];
                        int sy = effectFrames[base + 1];
                        int ox = cx - effectFrames[base + 2];
                        int oy = cy - effectFrames[base + 3];
                        int w = effectFrames[base + 4];
                        int h = effectFrames[base + 5];
                        graphics.setClip(originX + ox, originY + oy, w, h);
                        DrawUtil.drawImage(graphics, sheetImage, originX + ox - sx, originY + oy - sy, 0);
                    }
                }

                effectTimers[k]++;
            }
        }
    }

    private static void drawPlayer(Graphics graphics) {
        switch (moveMode) {
            case MODE_BORDER:
                if (!chaseEnabled) {
                    int markerFrame = frame / 2 % 4;
                    int markerBase = 6 * markerFrame;
                    // direction indexes DIR_X/DIR_Y, so it must stay in 0..3; the marker is nudged
                    // one pixel in that direction.
                    int sx0 = playerX - markerFrames[markerBase + 2] + DIR_X[direction];
                    int sy0 = playerY - markerFrames[markerBase + 3] + DIR_Y[direction];
                    int cx0 = originX + sx0;
                    int cy0 = originY + sy0;
                    graphics.setClip(cx0, cy0, markerFrames[markerBase + 4], markerFrames[markerBase + 5]);
                    DrawUtil.drawImage(graphics, sheetImage, originX + playerX - markerFrames[markerBase + 2] + DIR_X[direction] - markerFrames[markerBase + 0], originY + playerY - markerFrames[markerBase + 3] + DIR_Y[direction] - markerFrames[markerBase + 1], 0);
                }
                // falls through to draw the cursor
            case MODE_DRAW:
                // The cursor image is shifted 28 pixels left in the source strip whenever chasing
                // is on or moveMode is MODE_DRAW, selecting a second cursor set.
                int offset = chaseEnabled ? 28 : (moveMode == MODE_DRAW) ? 28 : 0;
                int cursorBase = 4 * direction;
                int sx1 = playerX - cursorFrames[cursorBase + 2];
                int sy1 = playerY - cursorFrames[cursorBase + 3];
                int cx1 = originX + sx1;
                int cy1 = originY + sy1;
                // The cursor clip is a fixed 7 by 7 pixels; cursorFrames is read in groups of four per
                // direction, not six.
                graphics.setClip(cx1, cy1, 7, 7);
                DrawUtil.drawImage(graphics, sheetImage, originX + playerX - offset - cursorFrames[cursorBase + 2] - cursorFrames[cursorBase + 0], originY + playerY - cursorFrames[cursorBase + 3] - cursorFrames[cursorBase + 1], 0);
                // The centre pixel colour cycles through palette, changing every second frame.
                DrawUtil.setColor(graphics, palette[frame / 2 % palette.length]);
                DrawUtil.fillRect(graphics, originX + playerX, originY + playerY, 1, 1);
                break;
            case MODE_HIT:
                // Draws 16 particles with three trail points each; degree 2 is drawn first so the
                // newest point (degree 0, spark frame 2) lands on top.
                for (int k = 0; k < 16; k++) {
                    for (int degree = 2; degree >= 0; degree--) {
                        int px = particleX[k * 3 + degree];
                        int py = particleY[k * 3 + degree];
                        int sparkBase = Math.max(0, -degree + 2) * 6;
                        int sx = sparkFrames[sparkBase + 0];
                        int sy = sparkFrames[sparkBase + 1];
                        int ox = px - sparkFrames[sparkBase + 2];
                        int oy = py - sparkFrames[sparkBase + 3];
                        int cx2 = originX + ox;
                        int cy2 = originY + oy;
                        graphics.setClip(cx2, cy2, sparkFrames[sparkBase + 4], sparkFrames[sparkBase + 5]);
                        DrawUtil.drawImage(graphics, sheetImage, originX + ox - sx, originY + oy - sy, 0);
                    }
                }
                break;
            case MODE_RESPAWN:
                int gx = respawnPos >> 16 & 0xffff;
                int gy = respawnPos & 0xffff;
                switch (respawnStep) {
                    case 0:
                        offset = respawnFrames[0];
                        int srcY = respawnFrames[1];
                        int w = respawnFrames[2];
                        int h = respawnFrames[3];
                        graphics.setClip(originX + gx - w / 2, originY + gy - h / 2, w, h);
                        DrawUtil.drawImage(graphics, sheetImage, originX + gx - offset - w / 2, originY + gy - srcY - h / 2, 0);
                        break;
                    case 1:
                        int index = 0;
                        if (gy > 167) {
                            index = 12;
                        } else if (gy > 146) {
                            index = 8;
                        } else {
                            index = 4;
                        }

                        offset = respawnFrames[index];
                        srcY = respawnFrames[index + 1];
                        int w2 = respawnFrames[index + 2];
                        int h2 = respawnFrames[index + 3];
                        graphics.setClip(originX + gx - w2 / 2, originY + gy - h2 / 2, w2, h2);
                        DrawUtil.drawImage(graphics, sheetImage, originX + gx - offset - w2 / 2, originY + gy - srcY - h2 / 2, 0);
                        break;
                    case 2:
                        index = 0;
                        // modeTicks counts up once per unfrozen frame, so entries cycle 16, 20,
                        // 24, 20 over the first nine frames and then stay on 16.
                        if (modeTicks <= 8) {
                            if (modeTicks > 6) {
                                index = 20;
                            } else if (modeTicks > 4) {
                                index = 24;
                            } else if (modeTicks > 2) {
                                index = 20;
                            } else {
                                index = 16;
                            }
                        } else {
                            index = 16;
                        }

                        offset = respawnFrames[index];
                        srcY = respawnFrames[index + 1];
                        int w3 = respawnFrames[index + 2];
                        int h3 = respawnFrames[index + 3];
                        graphics.setClip(originX + gx - w3 / 2, originY + gy - h3 / 2, w3, h3);
                        DrawUtil.drawImage(graphics, sheetImage, originX + gx - offset - w3 / 2, originY + gy - srcY - h3 / 2, 0);
                        break;
                    default:
                        break;
                }
        }

        // modeTicks advances every unfrozen frame regardless of which case drew, so fade timing
        // continues across state changes.
        if (!frozen) {
            modeTicks++;
        }
    }

    private static void drawBullets(Graphics graphics) {
        if (bulletCount == 0) return;
        Image image = null;
        int cx = 0;
        int cy = 0;
        int w = 0;
        int h = 0;
        int sx = 0;
        int sy = 0;
        int frameOffset = 0;
        for (int k = 0; k < bulletFlags.length; k++) {
            frameOffset = 0;
            if ((bulletFlags[k] & 1) != 0) {
                int type = bulletFlags[k] >> 8 & 0xf;
                int orientation = entityState[11 + k] >> 12 & 0xf;
                switch (type) {
                    case 0:
                        int groupIndex = 0;
                        if (bulletGroups > 1) {
                            groupIndex = bossStage;
                        }

                        image = bulletImage;
                        // The bullet's animation holds on its last frame once its timer passes
                        // bulletFramesX * bulletFrameDelay.
                        int animFrame = Math.min(bulletTimers[k] / bulletFrameDelay, bulletFramesX - 1);
                        int kind = 0;
                        switch (bulletStride) {
                            case 0:
                                kind = bulletTimers[k] % bulletFramesY;
                                break;
                            case 1:
                                kind = orientation / 4;
                                break;
                            case 2:
                                kind = orientation / 2;
                                break;
                            case 3:
                                kind = orientation;
                                break;
                            default:
                                break;
                        }

                        int base = 6 * ((groupIndex * bulletFramesX + animFrame) * bulletFramesY + kind);
                        sx = bulletFrameData[base + 0];
                        sy = bulletFrameData[base + 1];
                        cx = entityX[11 + k] - bulletFrameData[base + 2];
                        cy = entityY[11 + k] - bulletFrameData[base + 3];
                        w = bulletFrameData[base + 4];
                        h = bulletFrameData[base + 5];
                        if (!frozen && (powerupMask & 2) == 0) {
                            bulletTimers[k]++;
                        }
                        break;
                    case 1:
                        // Facings 0 and 8 use the second sprite in shotFrames.
                        if (orientation == 0 || orientation == 8) {
                            frameOffset = 6;
                        }

                        image = sheetImage;
                        sx = shotFrames[frameOffset + 0];
                        sy = shotFrames[frameOffset + 1];
                        cx = entityX[11 + k] - shotFrames[frameOffset + 2];
                        cy = entityY[11 + k] - shotFrames[frameOffset + 3];
                        w = shotFrames[frameOffset + 4];
                        h = shotFrames[frameOffset + 5];
                        bulletTimers[k]++;
                        break;
                    case 2:
                        frameOffset = 6 * (frame % 2);
                        image = sheetImage;
                        sx = spreadFrames[frameOffset + 0];
                        sy = spreadFrames[frameOffset + 1];
                        cx = entityX[11 + k] - spreadFrames[frameOffset + 2];
                        cy = entityY[11 + k] - spreadFrames[frameOffset + 3];
                        w = spreadFrames[frameOffset + 4];
                        h = spreadFrames[frameOffset + 5];
                        bulletTimers[k]++;
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.clipRect(originX + cx, originY + cy, w, h);
                DrawUtil.drawImage(graphics, image, originX + cx - sx, originY + cy - sy, 0);
            }
        }
    }

    private static int findBarrierSegment(int x, int y) {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;

        for (int k = 0; k < barrierCount - 1; k++) {
            x1 = barrierPoints[k] >> 16 & 0xffff;
            y1 = barrierPoints[k] & 0xffff;
            x2 = barrierPoints[k + 1] >> 16 & 0xffff;
            y2 = barrierPoints[k + 1] & 0xffff;
            if ((x1 - x) * (x2 - x) <= 0 && (y1 - y) * (y2 - y) <= 0 && (x != x2 || y != y2)) {
                return k;
            }
        }

        return -1;
    }

    private static int findTrailSegment(int x, int y) {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;

        for (int k = trailLength - 1; k >= 0; k--) {
            x1 = trailPoints[k] >> 16 & 0xffff;
            y1 = trailPoints[k] & 0xffff;
            // The newest segment ends at the player position.
            if (k == trailLength - 1) {
                x2 = playerX;
                y2 = playerY;
            } else {
                x2 = trailPoints[k + 1] >> 16 & 0xffff;
                y2 = trailPoints[k + 1] & 0xffff;
            }

            if ((x1 - x) * (x2 - x) <= 0 && (y1 - y) * (y2 - y) <= 0) {
                return k;
            }
        }

        return -1;
    }

    private static int findNearestEdge(int rx, int ry, int rw, int rh, int[] pts, int start, int count, int flags) {
        int bestIdx = -1;
        int bestDist = 0x15e;
        int dist = 0x15e;

        int left = rx;
        int top = ry;
        int right = rx + rw;
        int bottom = ry + rh;
        int cx = left + rw / 2;
        int cy = top + rh / 2;

        for (int i = start; i < start + count - 1; i++) {
            int segX1 = pts[i] >> 16 & 0xffff;
            int segY1 = pts[i] & 0xffff;
            int segX2 = pts[i + 1] >> 16 & 0xffff;
            int segY2 = pts[i + 1] & 0xffff;

            if ((segX2 != segX1 || (flags & 2) != 0) && (segY2 != segY1 || (flags & 1) != 0)) {
                // Order the end points so the segment runs from the smaller coordinate.
                if (segX2 < segX1) {
                    segX2 ^= segX1;
                    segX1 ^= segX2;
                    segX2 ^= segX1;
                } else if (segY2 < segY1) {
                    segY2 ^= segY1;
                    segY1 ^= segY2;
                    segY2 ^= segY1;
                }

                if (segX1 == segX2) {
                    if (segX1 >= left && segX1 < right) {
                        if (segY1 < bottom && segY2 >= top) {
                            dist = Math.abs(cx - segX1);
                        }
                    }
                } else {
                    if (segY1 >= top && segY1 < bottom) {
                        if (segX1 < right && segX2 >= left) {
                            dist = Math.abs(cy - segY1);
                        }
                    }
                }

                if (dist < bestDist) {
                    bestDist = dist;
                    bestIdx = i;
                }
            }
        }

        return bestIdx;
    }

    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return bx + bw > ax && ax + aw > bx && by + bh > ay && ay + ah > by;
    }

    private static int findItemAt(int x, int y, int extra) {
        for (int k = 0; k < itemFlags.length; k++) {
            if ((itemFlags[k] & 1) != 0 && (itemFlags[k] >> 8 & 0xf) == 0) {
                int cx = itemPos[k] >> 16 & 0xffff;
                int cy = itemPos[k] & 0xffff;
                int px = cx - (itemBox[0] + extra);
                int py = cy - (itemBox[1] + extra);
                int dx = x - px;
                int dy = y - py;
                if (dx >= 0 && dx < itemBox[2] + 2 * extra && dy >= 0 && dy < itemBox[3] + 2 * extra) {
                    return k;
                }
            }
        }

        return -1;
    }
    
    // Splits the boundary along the finished trail: the side holding the boss
    // becomes the new boundary, the other side is revealed.
    private static void rebuildHull()
    {
        cutCount++;
        int count = barrierCount + trailLength;
        splitPoints = new int[2 * count];
        splitCounts = new int[2];
        System.arraycopy(trailPoints, 0, splitPoints, 0, trailLength);
        System.arraycopy(trailPoints, 0, splitPoints, count, trailLength);
        splitCounts[0] = (splitCounts[1] = trailLength);
        
        int firstX = trailPoints[0] >> 16 & 0xFFFF;int firstY = trailPoints[0] & 0xFFFF;
        int lastX = trailPoints[(trailLength - 1)] >> 16 & 0xFFFF;int lastY = trailPoints[(trailLength - 1)] & 0xFFFF;
        
        if ((firstX == lastX) && (firstY == lastY))
        {
            int prevX = trailPoints[(trailLength - 2)] >> 16 & 0xFFFF;int prevY = trailPoints[(trailLength - 2)] & 0xFFFF;
            int startPosition = (closingSegment + 1) % (barrierCount - 1);
            int nextX = barrierPoints[startPosition] >> 16 & 0xFFFF;int nextY = barrierPoints[startPosition] & 0xFFFF;
            int stepSize = (prevX == nextX) || (prevY == nextY) ? barrierCount - 2 : 1;
            for (int position = (closingSegment + stepSize) % (barrierCount - 1);; position = (position + stepSize) % (barrierCount - 1))
            {
                if (barrierPoints[position] == trailPoints[0]) {
                    splitPoints[(count + splitCounts[1]++)] = trailPoints[0];
                    break;
                }
                splitPoints[(count + splitCounts[1]++)] = barrierPoints[position];
            }
        }
        else
        {
            // Side 0 walks forwards from the segment after closingSegment and side 1 walks backwards from
            // it. Each stops at the boundary segment that contains the trail's start point.
            for (int side = 0; side < 2; side++) {
                int startPosition;
                int stepSize;
                if (side == 0)
                {
                    startPosition = (closingSegment + 1) % (barrierCount - 1);
                    stepSize = 1;
                }
                else
                {
                    startPosition = closingSegment;
                    stepSize = barrierCount - 2;
                }
                for (;;)
                {
                    if (barrierPoints[startPosition] == splitPoints[(side * count + splitCounts[side] - 1)])
                    {
                        startPosition = (startPosition + stepSize) % (barrierCount - 1);
                    }
                    else {
                        int px = splitPoints[(side * count + splitCounts[side] - 1)] >> 16 & 0xFFFF;int py = splitPoints[(side * count + splitCounts[side] - 1)] & 0xFFFF;
                        int qx = barrierPoints[startPosition] >> 16 & 0xFFFF;int qy = barrierPoints[startPosition] & 0xFFFF;
                        if (((px - firstX) * (qx - firstX) <= 0) && ((py - firstY) * (qy - firstY) <= 0))
                        {
                            splitPoints[(side * count + splitCounts[side]++)] = trailPoints[0];
                            break;
                        }
                        splitPoints[(side * count + splitCounts[side]++)] = barrierPoints[startPosition];
                        startPosition = (startPosition + stepSize) % (barrierCount - 1);
                    }
                }
            }
        }
        int regionStart;
        int regionCount;
        int altStart;
        int altCount;
        // If the boss is inside side 0, side 1 is revealed and side 0 becomes the boundary, and the
        // reverse otherwise.
        if (isInside(entityX[0], entityY[0], splitPoints, 0, splitCounts[0]))
        {
            regionStart = count;regionCount = splitCounts[1];altStart = 0;altCount = splitCounts[0];
        }
        else
        {
            regionStart = 0;regionCount = splitCounts[0];altStart = count;altCount = splitCounts[1];
        }
        decomposeScanlines(splitPoints, regionStart, regionCount);
        int weight = 1000;
        for (int edge = 0; edge < enemyFlags.length; edge++) {
            int edgeKind = enemyFlags[edge] >> 8 & 0xF;
            if (((enemyFlags[edge] & 1) != 0) && (edgeKind == 0) && 
                (!isInside(entityX[(1 + edge)], entityY[(1 + edge)], splitPoints, altStart, altCount)))
            {
                enemyValues[edge] = weight;
                setEnemyState(edge, ENEMY_CAUGHT);
                weight *= 2;
            }
        }
        if (itemCount > 0) {
            for (int effect = 0; effect < itemFlags.length; effect++) {
                int action;
                if ((itemFlags[effect] & 1) > 0)
                {
                    int kind = itemFlags[effect] >> 8 & 0xF;
                    int bx = itemPos[effect] >> 16 & 0xFFFF;int by = itemPos[effect] & 0xFFFF;
                    int dx = bx - itemBox[0];int dy = by - itemBox[1];
                    if (kind < 3) {
                        if (findNearestEdge(dx, dy, itemBox[2], itemBox[3], trailPoints, 0, trailLength, 3) < 0) {
                            if (!isInside(bx, by, splitPoints, regionStart, regionCount)) continue;
                            action = 4;
                        }
                        else
                        {
                            if (kind != 0) continue;
                            itemFlags[effect] |= 2;action = 1;
                        }
                        setItemState(effect, action);
                    }
                }
            }
        }
        System.arraycopy(splitPoints, altStart, barrierPoints, 0, altCount);
        barrierCount = altCount;
        addProgress(polylineLength(trailPoints, trailLength) - 2);
        outlineFlash = 6;splitPoints = null;
        playSound(claimSound);
        collectGarbage(50);
    }
    
    // Points are packed as x in the high 16 bits and y in the low 16 bits.
    private static int polylineLength(int[] points, int count)
    {
        int total = 0;
        for (int k = 0; k < count - 1; k++)
        {
            int x1 = points[k] >> 16 & 0xFFFF;int y1 = points[k] & 0xFFFF;
            int x2 = points[(k + 1)] >> 16 & 0xFFFF;int y2 = points[(k + 1)] & 0xFFFF;
            int segA;
            int segStart;
            int segEnd;
            if (x1 == x2)
            {
                segA = total;segStart = y1;segEnd = y2;
            }
            else
            {
                segA = total;segStart = x1;segEnd = x2;
            }
            total = segA + (Math.abs(segStart - segEnd) + 1);
        }
        return total - (count - 2);
    }
    
    // Even-odd test against the vertical edges lying at or right of the point.
    private static boolean isInside(int px, int py, int[] points, int start, int count)
    {
        int crossings = 0;
        for (int j = start; j < start + count - 1; j++)
        {
            int x = points[j] >> 16 & 0xFFFF;
            if (x == (points[(j + 1)] >> 16 & 0xFFFF))
                if (px <= x)
                {
                    int edgeStartY = points[j] & 0xFFFF;int edgeEndY = points[(j + 1)] & 0xFFFF;
                    int low; int high; if (edgeStartY < edgeEndY) { low = edgeStartY;high = edgeEndY;
                    } else {
                        low = edgeEndY;high = edgeStartY;
                    }
                    if ((low - py) * (
                        high - 1 - py) <= 0) {
                        crossings++;
                    }
                }
        }
        if ((crossings & 0x1) > 0) return true;
        return false;
    }
    
    private static void drawOutline(int[] points, int start, int count)
    {
        int clipX = boardGraphics.getClipX();int clipY = boardGraphics.getClipY();
        int clipRight = clipX + boardGraphics.getClipWidth();
        int clipBottom = clipY + boardGraphics.getClipHeight();
        int end = start + count;
        boardGraphics.setColor(0);
        for (int pass = 0; pass < 2; pass++)
        {
            if (pass == 1) { boardGraphics.setColor(8421504);
            }
            int offset = 2 - pass - 1;
            for (int seg = start; seg < end - 1; seg++)
            {
                int x1 = points[seg] >> 16 & 0xFFFF;int y1 = points[seg] & 0xFFFF;
                int x2 = points[(seg + 1)] >> 16 & 0xFFFF;
                int y2 = points[(seg + 1)] & 0xFFFF;
                if (x1 == x2) {
                    if ((x1 + 2 < clipX) || (x1 > clipRight)) continue;
                }
                else if ((y1 + 2 < clipY) || (y1 > clipBottom)) { continue;
                }
                boardGraphics.drawLine(x1 + offset, y1 + offset, 
                    x2 + offset, y2 + offset);
            }
        }
    }
    
    private static void addScore(int delta)
    {
        score = Math.min(score + delta, 9999999);
        bestScore = score > bestScore ? score : bestScore;
        int newLevels = extraLivesFor(score);
        // extraLifeIndex indexes the next unreached threshold, so each threshold is counted only once.
        extraLifeIndex += newLevels;
        int gained;
        // lives never goes above MAX_LIVES. Thresholds beyond that still raise extraLifeIndex.
        if ((gained = Math.min(MAX_LIVES - lives, newLevels)) > 0) {
            lives = Math.min(MAX_LIVES, lives + gained);
            if (currentState == GAME_STATE_PLAY) playSound(extraLifeSound);
        }
    }
    
    // Number of further thresholds reached by the given score; the table ends with -1.
    private static int extraLivesFor(int s)
    {
        int count = 0;
        for (;;)
        {
            int index = extraLifeIndex + count;
            int threshold;
            if (((threshold = scoreThresholds[index]) < 0) || (s < threshold))
            {
                return count;
            }
            count++;
        }
    }
    
    private static void addProgress(int units)
    {
        int oldPercent = percent;
        int oldTenths = percentTenths;
        // Progress is capped at areaLimit - 1, so the per-mille ratio stays below 1000 and
        // percent stays at 99 or less.
        claimedArea = Math.min(areaLimit - 1, claimedArea + units);
        // With progress 500 and a limit of 2000, ratio is 250, which gives percent 25 and
        // percentTenths 0.
        int ratio = claimedArea * 1000 / areaLimit;
        percentTenths = Math.min(9, ratio % 10);
        percent = Math.min(99, ratio / 10);
        addScore(10 * (10 * (percent - oldPercent) + percentTenths - oldTenths));
    }
    
    // Breaks the region into horizontal spans row by row, then redraws the
    // background in rectangles merged from those spans.
    private static void decomposeScanlines(int[] points, int start, int count)
    {
        int[] edges = new int[count];
        int eventCount = 0;
        for (int j = start; j < start + count - 1; j++)
        {
            int x1 = points[j] >> 16 & 0xFFFF;int y1 = points[j] & 0xFFFF;
            int x2 = points[(j + 1)] >> 16 & 0xFFFF;
            int y2 = points[(j + 1)] & 0xFFFF;
            if (x1 == x2) {
                if (y1 < y2) edges[(eventCount++)] = (x1 << 22 | y1 << 12 | j);
                else
                    edges[(eventCount++)] = (x2 << 22 | y2 << 12 | j);
            }
        }
        DrawUtil.sortByField(edges, 0, eventCount - 1, 1023, 12, 1);
        for (int k = 0; k < eventCount; k++)
        {
            int index = edges[k] & 0x3FF;
            edges[k] &= -1024;
            int span = 
                Math.abs((points[index] & 0xFFFF) - (
                points[(index + 1)] & 0xFFFF));
            edges[k] |= span;
        }
        int[] active = new int[eventCount];
        int[] ordered = new int[1880];
        int orderedCount = 0;
        int extraSpan = 0;
        for (int row = 0; row < SCREEN_H + 1; row++)
        {
            int activeCount = 0;
            for (int e = 0; e < eventCount; e++)
            {
                int startRow;
                int endRow;
                if (((startRow = edges[e] >> 12 & 0x3FF) <= row) && 
                    ((endRow = startRow + (edges[e] &
                    1023)) >= row)) {
                    active[(activeCount++)] = edges[e];
                }
            }
            if (activeCount > 0) { DrawUtil.sortByField(active, 0, activeCount - 1, 1023, 22, 1);
            }
            int parity = 0;
            int pending = 0;
            for (int k = 0; k < activeCount - 1; k++)
            {
                int startA;
                int endA = (startA = active[k] >> 12 & 0x3FF) + (active[k] & 0x3FF);
                
                int startB;
                int endB = (startB = 
                    active[(k + 1)] >> 12 & 0x3FF) + 
                    (active[(k + 1)] &
                    1023);
                if ((pending == 0) && (((startA == row) && (endB == row)) || ((startB == row) && 
                    (endA == row))))
                {
                    int leftX = active[k] >> 22 & 0x3FF;
                    int rightX = active[(k + 1)] >> 22 & 0x3FF;
                    ordered[(orderedCount++)] = 
                        (leftX << 22 | row << 12 | 
                        rightX - leftX + 1);
                    pending = 1;
                }
                else { if ((pending == 0) && (
                        ((startA == row) && (startB == row)) || (
                        (endA == row) && (endB == row))))
                    {
                        parity = parity == 0 ? 1 : 0;
                        int leftX = active[k] >> 22 & 0x3FF;
                        int rightX = active[(k + 1)] >> 22 & 0x3FF;
                        ordered[(orderedCount++)] = 
                            (leftX << 22 | row << 12 | 
                            rightX - leftX + 1);
                        pending = 1;
                        continue; }
                    pending = 0;
                    parity = parity == 0 ? 1 : 0;
                    if (parity != 0)
                    {
                        int leftX = active[k] >> 22 & 0x3FF;
                        int rightX = active[(k + 1)] >> 22 & 0x3FF;
                        ordered[(orderedCount++)] = 
                            (leftX << 22 | row << 12 | 
                            rightX - leftX + 1);
                        extraSpan += rightX - leftX - 1;
                    } } }
        }
        addProgress(extraSpan);
        DrawUtil.sortByField(ordered, 0, orderedCount - 1, 1023, 22, 1);
        int sortStart = 0; 
        while (sortStart < orderedCount)
        {
            int groupStart = sortStart;
            int groupLen = 0;
            int groupKey = ordered[groupStart] >> 22 & 0x3FF;
            boolean groupDone = false;
            for (int probe = 0; probe < orderedCount - groupStart; probe++)
            {
                if ((ordered[(groupStart + groupLen)] >> 22 & 0x3FF) == groupKey)
                {
                    groupLen++;
                    if (groupStart + groupLen == orderedCount) groupDone = true;

                }
                else
                {
                    groupDone = true;
                }
                if (groupDone)
                {
                    DrawUtil.sortByField(ordered, groupStart, groupStart + groupLen - 1, 
                        1023, 0, 1);
                    int innerPos = 0; 
                    while (innerPos < groupLen)
                    {
                        int innerLen = 0;
                        int innerKey = ordered[(groupStart + innerPos)] & 0x3FF;
                        boolean widthDone = false;
                        for (int innerProbe = 0; innerProbe < groupLen - innerPos; innerProbe++)
                        {
                            if ((ordered[(groupStart + innerPos + innerLen)] & 0x3FF) == innerKey)
                            {
                                innerLen++;
                                if (innerPos + innerLen == groupLen) widthDone = true;

                            }
                            else
                            {
                                widthDone = true;
                            }
                            if (widthDone)
                            {
                                DrawUtil.sortByField(ordered, groupStart + innerPos, groupStart + 
                                    innerPos + innerLen - 1, 1023, 12, 1);
                                int spanPos = 0; 
                                while (spanPos < innerLen)
                                {
                                    int spanLen = 0;
                                    int rowStart = ordered[(groupStart + innerPos + spanPos)] >> 12 & 0x3FF;
                                    boolean runDone = false;
                                    for (int spanProbe = 0; spanProbe < innerLen - spanPos; spanProbe++)
                                    {
                                        if ((ordered[(groupStart + innerPos + spanPos + spanLen)] >> 12 & 0x3FF) == rowStart + spanLen)
                                        {
                                            spanLen++;
                                            if (spanPos + spanLen == innerLen) runDone = true;

                                        }
                                        else
                                        {
                                            runDone = true;
                                        }
                                        if (runDone)
                                        {
                                            boardGraphics.setClip(groupKey, rowStart, innerKey, spanLen);
                                            DrawUtil.drawImage(boardGraphics, pictureImage, 0, 0, 0);
                                            drawOutline(points, start, count);
                                            break;
                                        }
                                    }
                                    spanPos += spanLen;
                                }
                                break;
                            }
                        }
                        innerPos += innerLen;
                    }
                    break;
                }
            }
            sortStart = groupStart + groupLen;
        }
        collectGarbage(50);
    }
    
    private static void drawNumber(Graphics graphics, int value, int x, int y, 
        int index, boolean centered, int minWidth)
    {
        // Each font index owns 10 entries, one per digit, in glyphX and glyphWidths, and one
        // entry in fontY and fontHeights.
        int xOffset = 0;int tableBase = index * 10;
        int padding = 0;
        if (digits == null) digits = new int[7];
        for (int k = 0; k < 7; k++) digits[k] = -1;
        int srcY = fontY[index];
        int height = fontHeights[index];
        
        int clipX = graphics.getClipX();int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        
        int digitCount = 0;
        int totalWidth = 0;
        int remaining = value;int started = 0;
        
        if (value != 0)
        {
            for (int place = 1000000; place > 0; place /= 10)
            {
                int digit = remaining / place;
                if (started == 0) {
                    if (digit != 0)
                    {
                        started = 1;
                        totalWidth += glyphWidths[(tableBase + digit)];
                        digits[(digitCount++)] = digit;
                        remaining -= digit * place;
                    }
                }
                else {
                    totalWidth += glyphWidths[(tableBase + digit)];
                    digits[(digitCount++)] = digit;
                    remaining -= digit * place;
                }
            }
        }
        else {
            digits[0] = 0;
            totalWidth = glyphWidths[tableBase];
        }
        
        if (totalWidth < minWidth) { padding = minWidth - totalWidth;
        }
        int halfWidth;
        int halfHeight;
        if (centered)
        {
            halfWidth = totalWidth / 2;halfHeight = height / 2;
        }
        else { halfWidth = 0;halfHeight = 0; }
        
        for (int slot = 0; slot < digits.length; slot++)
        {
            int digit;
            if ((digit = digits[slot]) >= 0)
            {
                int leftBearing = glyphX[(tableBase + digit)];
                int glyphWidth = glyphWidths[(tableBase + digit)];
                graphics.setClip(x - halfWidth + xOffset + padding, 
                    y - halfHeight, glyphWidth, height);
                DrawUtil.drawImage(graphics, sheetImage, 
                    x - halfWidth + xOffset + padding - leftBearing, 
                    y - halfHeight - srcY, 0);
                xOffset += glyphWidth;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public static int processCode(int code)
    {
        int limit = (savedData[0] & 0xFF) / 10;
        if (code == 60)
        {
            selectedRound = Math.min(15, limit);selectedRow = 0;blinkTimer = 0;
        }
        else if (code == 1)
        {
            savedLevel = 0;
        }
        return code;
    }
    
    public static int handleAction(int action)
    {
        if (KeyMap.isUpKey(action))
        {
            // Up and down both toggle selectedRow between 0 and 1, since there are only two rows.
            selectedRow = ((selectedRow + 1) % 2);
        }
        else if (KeyMap.isDownKey(action))
        {
            selectedRow = ((selectedRow + 1) % 2);
        }
        else if (KeyMap.isLeftKey(action))
        {
            if (selectedRow == 0) selectedRound = ((selectedRound + 15) % 16);
            blinkTimer = 0;
        }
        else if (KeyMap.isRightKey(action))
        {
            if (selectedRow == 0) selectedRound = ((selectedRound + 1) % 16);
            blinkTimer = 0;
        }
        else
        {
            if (KeyMap.isFireKey(action))
            {
                if (savedData[1] == 1)
                {
                    savedData[1] = 0;
                    saveData();
                }
                if (selectedRow == 1) return 1;
                int limit = (savedData[0] & 0xFF) / 10;
                if (selectedRound <= limit)
                {
                    savedLevel = selectedRound;
                    return 2;
                }
            }
        }
        return -1;
    }

    public static boolean drawItemMenu(Graphics g, int itemId) {
        switch (itemId) {
            case ROUND_ITEM: {
                DrawUtil.setColor(g, 0);
                DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
                DrawUtil.drawImage(g, GameConfig.headerImage, screenWidth / 2, 2, 5);
                DrawUtil.drawImage(g, GameConfig.footerImage, screenWidth / 2, screenHeight - 4 - GameConfig.footerImage.getHeight(), 5);
                DrawUtil.setColor(g, 0xFFFFFF);
                int y = 2 + GameConfig.headerImage.getHeight() + 10 + (screenHeight - (2 + GameConfig.headerImage.getHeight() + 10) - GameConfig.footerImage.getHeight() - MARGIN - 10 - 63) / 2;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(Palette.getString("vgro")).append(" ");
                if (selectedRound < 9) {
                    textBuffer.append(" ");
                }
                int availableLevel = (savedData[0] & 0xFF) / 10;
                textBuffer.append(selectedRound + 1).append(" ");
                textBuffer.append((selectedRound > availableLevel) ? '[' : ']');
                DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                int arrowOffset = DrawUtil.stringWidth(null, textBuffer.toString()) / 2 + 10;
                if (selectedRow == 0) {
                    DrawUtil.drawChar(g, '\u00a7',
                            screenWidth / 2 - arrowOffset - DrawUtil.charWidth(null, '&') + 1, y, 0);
                    DrawUtil.drawChar(g, '&', screenWidth / 2 + arrowOffset, y, 0);
                }
                y += 18;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(Palette.getString("mba"));
                DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                if (selectedRow == 1) {
                    DrawUtil.drawChar(g, '\u00a7',
                            screenWidth / 2 - arrowOffset - DrawUtil.charWidth(null, '&') + 1, y, 0);
                    DrawUtil.drawChar(g, '&', screenWidth / 2 + arrowOffset, y, 0);
                }
                y += 18;
                if (selectedRound > availableLevel) {
                    int requiredScore = selectedRound * 10 - (savedData[0] & 0xFF);
                    if (blinkTimer % 20 < 10) {
                        DrawUtil.setColor(g, 0xFF0000);
                        textBuffer
                                .delete(0, textBuffer.length())
                                .append(Palette.getString("vmwi")).append(" ")
                                .append(requiredScore);
                        DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                        y += 9;
                        textBuffer
                                .delete(0, textBuffer.length())
                                .append(Palette.getString("vmmr"));
                        DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                        y += 9;
                        textBuffer
                                .delete(0, textBuffer.length())
                                .append(Palette.getString("vmul"));
                        DrawUtil.drawString(g, textBuffer.toString(), screenWidth / 2, y, 5);
                    }
                }
                blinkTimer++;
                break;
            }
        }
        return false;
    }

    public static String getItemText(int itemId) {
        if (itemId == ROUND_ITEM) {
            return Palette.getString(savedData[1] == 1 ? "vmrx" : "vmrs");
        }
        return "no item text";
    }

    public static int resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    private static void loadSoundIds() {
        roundSound = soundPlayer.addSource("/jin_01.mid");
        clearSound = soundPlayer.addSource("/jin_02.mid");
        gameOverSound = soundPlayer.addSource("/jin_03.mid");
        extraLifeSound = soundPlayer.addSource("/se_01.mid");
        hitSound = soundPlayer.addSource("/se_06.mid");
        powerupSound = soundPlayer.addSource("/se_08.mid");
        startSound = soundPlayer.addSource("/se_09.mid");
        respawnSound = soundPlayer.addSource("/se_10.mid");
        ceremonySound = soundPlayer.addSource("/se_15.mid");
        claimSound = soundPlayer.addSource("/se_29.mid");
    }

    private static int playMusic(int id, String path) {
        if (id < 0) {
            id = soundPlayer.addSource(path);
        }
        GameConfig.play(id, 0);
        return id;
    }

    private static void playSound(int sbId) {
        // at most one sound start every 500 ms
        if (!keyLocked && System.currentTimeMillis() - lastSoundTime >= 500L && sbId >= 0) {
            stopSound();
            GameConfig.play(sbId, 1);
            lastSoundTime = System.currentTimeMillis();
        }
    }

    private static void stopSound() {
        keyLocked = false;
        GameConfig.stopAll();
    }

    private static void loadBonusValues() {
        byte[] temp = null;
        bonusValues = new int[29];
        try {
            temp = DrawUtil.loadBytes("/bonus.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (temp != null) {
            for (int i = 0; i < 29; i++) {
                bonusValues[i] = temp[i] * 1000;
                if (i > 21) {
                    bonusValues[i] *= 10;
                }
            }
        }
    }

    private static void loadIntroData() {
        byte[] data = null;
        try {
            data = DrawUtil.loadBytes("/_intro.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            int pos = 1;
            introFrames = new int[data[0]];
            for (int i = 0; i < introFrames.length; i++) {
                introFrames[i] = data[pos++];
            }
        }
        // Fixed intro layout values: lowerY is 115, midY is 57, and upperY is the smaller of
        // originY + 94 and 73.
        int lowerY = Math.max(80, 115);
        int upperY = Math.min(originY + 94, lowerY - 42);
        int midY = lowerY / 2;
        // These lines read introFrames even when the data file failed to load.
        introSX = originX + SCREEN_W + introFrames[2];
        introSY = originY + SCREEN_H - introFrames[5];
        introEX = originX + 40;
        introEY = originY + midY;
        bounceStart = 10;
        bounceHeight = 30;
        bounceDuration = bounceStart * bounceStart;
        driftX = 1000 * (introEX - introSX) / 20;
        driftY = 1000 * (introEY - introSY) / 20;
        fillBackground();
        int tileTop = midY - 40;
        boardGraphics.setClip(0, tileTop, 80, 80);
        DrawUtil.drawImage(boardGraphics, introTiles, 0, tileTop - 16, 0);
        boardGraphics.setClip(107, upperY, 55, 42);
        DrawUtil.drawImage(boardGraphics, introScenery, 71, upperY - 30, 0);
        boardGraphics.setClip(0, lowerY, 120, 30);
        DrawUtil.drawImage(boardGraphics, introScenery, 0, lowerY, 0);
        boardGraphics.setClip(91, lowerY + 30, 29, 43);
        DrawUtil.drawImage(boardGraphics, introScenery, 0, lowerY, 0);
    }

    private static void loadExtroData() {
        byte[] data = null;
        try {
            data = DrawUtil.loadBytes("/_extro.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            int pos = 1;
            // The file holds a count and the walker frames, then a count and the banner frames;
            // the two sections are read in that order.
            walkerFrames = new int[data[0]];
            for (int i = 0; i < walkerFrames.length; i++) {
                walkerFrames[i] = data[pos++];
            }
            bannerFrames = new int[data[pos++]];
            for (int i = 0; i < bannerFrames.length; i++) {
                bannerFrames[i] = data[pos++];
            }
        }
        walkerX = originX - 50;
        // Several extro positions depend on entries 4 and 5 of walkerFrames, so the file must hold
        // at least six frames.
        walkerY = originY + SCREEN_H - 55 - walkerFrames[5];
        bannerX = originX + SCREEN_W - 88;
        bannerY = originY - 27;
        walkerEndX = bannerX + (88 - walkerFrames[4]) / 2;
        bannerEndY = originY + SCREEN_H - 55 - 27 - 6;
    }

    private static void loadEnemyData(int id) {
        final int recordLength = 6;

        byte[] data = null;


        try {
            enemyImage = DrawUtil.loadImage(new StringBuffer().append("/enemy")
                    .append(id).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            data = DrawUtil.loadBytes(new StringBuffer().append("/enemy").append(id)
                    .append(".dat").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            int pos = 0;

            enemyFrameW = data[pos++];
            enemyFrameH = data[pos++];
            enemyFrameCount = data[pos++];
            // Multiplying by 60 and then dividing by 60 leaves the byte unchanged; the max clamps
            // zero or negative delays to 1.
            enemyFrameDelay = Math.max(1, 60 * data[pos++] / 60);
            enemyFrames = new int[enemyFrameW * enemyFrameCount];

            enemyFrameData = new int[recordLength * (data[pos++] & 255)];

            for (int i = 0; i < enemyFrames.length; i++) {
                enemyFrames[i] = data[pos++];
            }

            // each record: two unsigned bytes, two signed offsets, two unsigned bytes
            int out = 0;
            while (out < enemyFrameData.length) {
                enemyFrameData[out++] = data[pos++] & 255;
                enemyFrameData[out++] = data[pos++] & 255;
                enemyFrameData[out++] = data[pos++];
                enemyFrameData[out++] = data[pos++];
                enemyFrameData[out++] = data[pos++] & 255;
                enemyFrameData[out++] = data[pos++] & 255;
            }


            for (int j = 0; j < 4; ++j) {
                boxes[24 + j] = data[pos++] & 255;
            }

        }

        enemyFlags = new int[enemyCapacity];
        enemyTimers = new int[enemyCapacity];
        enemyValues = new int[enemyCapacity];
        enemyBounces = new int[enemyCapacity];

        collectGarbage(50);
    }

    private static void addEnemy(int x, int y, int type, int group) {
        // Position arrays are indexed one past the enemy count, while enemyFlags and enemyBounces
        // use the count itself, so the two families stay offset by one.
        entityX[1 + enemyCount] = x;
        entityY[1 + enemyCount] = y;
        enemyFlags[enemyCount] = 1;
        entityState[1 + enemyCount] = group << 16 | type << 12 | 256 | 1;
        setEnemyState(enemyCount, 0);
        enemyBounces[enemyCount] = 0;
        enemyCount++;
    }

    private static void loadBossData(int id) {
        byte[] data = null;

        bossImages = null;

        // collectGarbage(50) is called both before and after the boss data is read.
        collectGarbage(50);
        try {
            data = DrawUtil.loadBytes(new StringBuffer().append("/boss").append(id)
                    .append(".dat").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        int k = 0;
        if (data != null) {
            int pos = 0;


            bossStages = data[pos++] & 255;

            bossImageIndex = new int[bossStages];
            bossPartCount = new int[bossStages];
            bossStateAnims = new int[bossStages * 6];
            bossAnimCount = new int[bossStages];
            bossPartStart = new int[bossStages];
            bossAnimStart = new int[bossStages];
            bossCellStart = new int[bossStages];
            bossSpriteStart = new int[bossStages];
            bossSpread = new int[bossStages];
            bossClearance = new int[bossStages];


            bossImages = new Image[data[pos++] & 255];
            try {
                for (int j = 0; j < bossImages.length; j++) {
                    bossImages[j] = DrawUtil
                            .loadImage(new StringBuffer().append("/boss")
                                    .append(id).append("_").append(j)
                                    .append(".png").toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int j = 0; j < bossImageIndex.length; j++) {
                bossImageIndex[j] = data[pos++] & 255;
            }

            enemiesOnTop = data[pos++] > 0;

            bossDurations = new int[6];

            for (int j = 0; j < bossDurations.length; j++) {
                if ((data[pos++]) == -1) {
                    bossDurations[j] = -1;
                } else {
                    bossDurations[j] = (60 * (data[pos - 1] & 255)) / 60;
                }
            }

            int partTotal = 0;
            for (int j = 0; j < bossPartCount.length; j++) {
                bossPartCount[j] = data[pos++] & 255;
                bossPartStart[j] = partTotal;
                partTotal += bossPartCount[j];
            }

            bossPartData = new int[partTotal];
            for (int j = 0; j < bossPartData.length; j++) {
                bossPartData[j] = data[pos++] & 255;
            }
            int animTotal = 0;
            for (int j = 0; j < bossAnimCount.length; j++) {
                bossAnimCount[j] = data[pos++] & 255;
                bossAnimStart[j] = animTotal;
                animTotal += bossAnimCount[j];
            }

            bossAnimWidth = new int[animTotal];
            bossAnimFrames = new int[animTotal];
            bossAnimMode = new int[animTotal];
            bossAnimOffset = new int[animTotal];
            for (int j = 0; j < bossStateAnims.length; j++) {
                bossStateAnims[j] = data[pos++] & 255;
            }
            for (int j = 0; j < bossAnimWidth.length; j++) {
                bossAnimWidth[j] = data[pos++] & 255;
            }
            for (int j = 0; j < bossAnimFrames.length; j++) {
                bossAnimFrames[j] = data[pos++] & 255;
            }
            for (int j = 0; j < bossAnimMode.length; j++) {
                bossAnimMode[j] = data[pos++] & 255;
            }
            for (int j = 0; j < bossAnimOffset.length; j++) {
                bossAnimOffset[j] = data[pos++] & 255;
            }
            int cellTotal = 0;
            for (int j = 0; j < bossCellStart.length; j++) {
                bossCellStart[j] = cellTotal;
                cellTotal += data[pos++] & 255;
            }
            bossCells = new int[cellTotal];
            for (int j = 0; j < bossCells.length; j++) {
                bossCells[j] = data[pos++] & 255;
            }
            int spriteTotal = 0;
            for (int j = 0; j < bossSpriteStart.length; j++) {
                bossSpriteStart[j] = spriteTotal;
                spriteTotal += 6 * (data[pos++] & 255);
            }

            bossSpriteLength = spriteTotal;

            int out = 0;
            // Attack parameters are read in six-int records with the same layout as enemy frame
            // records: unsigned, unsigned, two signed offsets, unsigned, unsigned. bossSpriteLength
            // is always a multiple of six, so the loop ends on a record boundary.
            while (out < bossSpriteLength) {
                bossSprites[out++] = data[pos++] & 255;
                bossSprites[out++] = data[pos++] & 255;
                bossSprites[out++] = data[pos++];
                bossSprites[out++] = data[pos++];
                bossSprites[out++] = data[pos++] & 255;
                bossSprites[out++] = data[pos++] & 255;
            }
            bossFrameDelay = Math.max(1, 60 * data[pos++] / 60);

            for (k = 0; k < bossStages * 4; k++) {
                boxes[k] = data[pos++] & 255;
            }
            int endIdx = 4 * (bossStages - 1);
            areaLimit = 30107
                    - (boxes[endIdx + 2] + 6) * (boxes[endIdx + 3] + 6);

            for (int j = 0; j < bossSpread.length; j++) {
                bossSpread[j] = data[pos++];
            }
            for (int j = 0; j < bossClearance.length; j++) {
                bossClearance[j] = 350 * data[pos++] / 2 / 100;
            }
        }
        collectGarbage(50);
    }

    private static void loadBulletData(int id) {
        byte[] data = null;
        try {

            data = DrawUtil.loadBytes(new StringBuffer().append("/bullet")
                    .append(id).append(".dat").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        int i = 0;
        final int k = 6;
        if (data != null) {
            int pos = 0;
            bulletGroups = data[pos++];
            bulletFramesX = data[pos++];
            bulletFramesY = data[pos++];
            bulletStride = data[pos++];
            bulletFrameDelay = Math.max(1, data[pos++] * 60 / 60);
            bulletFrameData = new int[k * bulletGroups * bulletFramesX
                    * bulletFramesY];
            for (i = 0; i < bulletFrameData.length; i++) {
                bulletFrameData[i] = data[pos++] & 255;
            }
            bulletSpriteH = data[pos++] & 255;
            bulletSpriteW = data[pos++] & 255;
            int boxCount = 4 * bulletSpriteH * bulletSpriteW;
            for (i = 0; i < boxCount; i++) {
                boxes[28 + i] = data[pos++] & 255;
            }
        }
        try {
            bulletImage = DrawUtil.loadImage(new StringBuffer().append("/bullet")
                    .append(id).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The jobs of the game, run through GameMIDlet and GameConfig as the phone joins them. */
public class GameFlowTest extends GameRunner {
    @Rule
    public TestRule lock = LOCK;

    @Test
    public void startLoadsTheDataAndShowsTheMenu() {
        assertEquals(29, ints("bonusValues").length);
        assertTrue(ints("bonusValues")[0] > 0);
        assertNotNull(get("glyphX"));
        assertNotNull(get("effectFrames"));
        assertNotNull(get("playerBox"));
        assertNotNull(get("itemNextState"));
        // Colour components of 128 and up are read unsigned: white, then orange last.
        assertEquals(0xffffff, ints("palette")[0]);
        assertEquals(0xff8000, ints("palette")[7]);
        assertTrue(getInt("claimSound") >= 0);
        frames(1);
        assertEquals(GameConfig.SCREEN_MENU, GameConfig.screenId);
    }

    @Test
    public void newGamePlaysTheIntroThenStartsRoundOne() {
        menu(0);
        press(FIRE);
        assertEquals(GameConfig.SCREEN_GAME, GameConfig.screenId);
        until("currentState", 4, 5);
        assertNotNull(get("introSprite"));
        // The intro types its story, hops its sprite and then calls round 1 by itself.
        until("currentState", 0, 1000);
        assertEquals(0, getInt("currentLevel"));
        assertEquals(0, getInt("loadedLevel"));
        press(FIRE);
        assertEquals(1, getInt("currentState"));
        until("moveMode", 0, 300);
        // x << 16 | y checks both coordinates in one assertion: (80, 188).
        assertEquals(80 << 16 | 188, getInt("playerX") << 16 | getInt("playerY"));
    }

    @Test
    public void drawingALineBackToTheBorderClaimsTheArea() {
        playRoundOne();
        int score = getInt("score");
        press(FIRE);
        hold(UP, 5);
        assertEquals(1, getInt("moveMode"));
        hold(LEFT, 25);
        // Back on the border: the 80 x 20 corner below the line is claimed.
        assertEquals(0, getInt("moveMode"));
        assertEquals(0 << 16 | 168, getInt("playerX") << 16 | getInt("playerY"));
        // Tenths of a percent: 55 is 5.5%.
        int claimed = 10 * getInt("percent") + getInt("percentTenths");
        assertTrue("claimed " + claimed, claimed >= 50 && claimed <= 60);
        // At least 10 points for each tenth claimed.
        assertTrue(getInt("score") >= score + 10 * claimed);
        assertTrue(getInt("barrierCount") > 5);
    }

    /** Cuts off the 80 x 20 corner at the bottom left: fire, up from the start point, then left. */
    private static void cutCorner() {
        press(FIRE);
        hold(UP, 5);
        hold(LEFT, 25);
    }

    /** While drawing up from (80, 188): enemy 0 (entity slot 1) stands where the cursor steps next. */
    private static void stepOntoEnemy() {
        ints("entityX")[1] = 80;
        ints("entityY")[1] = getInt("playerY") - 4;
        hold(UP, 1);
    }

    private static void remove(String units) {
        java.util.Arrays.fill(ints(units), 0);
    }

    @Test
    public void anEnemyOnTheDrawingCursorCostsALife() {
        playRoundOne();
        int lives = getInt("lives");
        press(FIRE);
        hold(UP, 5);
        stepOntoEnemy();
        assertEquals(2, getInt("moveMode"));
        until("moveMode", 0, 200);
        assertEquals(lives - 1, getInt("lives"));
        // The cursor is put back where the line started.
        assertEquals(80 << 16 | 188, getInt("playerX") << 16 | getInt("playerY"));
    }

    @Test
    public void theBossCrossingTheLineLightsAFuseThatBurnsToTheCursor() {
        playRoundOne();
        int lives = getInt("lives");
        // Only the boss can touch the line.
        remove("enemyFlags");
        set("enemyCount", 0);
        press(FIRE);
        hold(UP, 5);
        // The boss, in its roaming state, stands across the bottom of the line.
        ints("entityX")[0] = 84;
        ints("entityY")[0] = 180;
        call("setBossState", 0);
        set("powerupMask", 0);
        until("fuseLit", 1, 30);
        // Fuse path entries are x << 16 | y; the fuse starts on the line at x 80.
        int start = ints("fusePath")[0] & 0xffff;
        assertEquals(80, ints("fusePath")[0] >> 16);
        frames(6);
        // y falls as the fuse burns up the line toward the cursor.
        assertTrue((ints("fusePath")[0] & 0xffff) < start);
        until("moveMode", 2, 20);
        until("moveMode", 0, 200);
        assertEquals(lives - 1, getInt("lives"));
    }

    @Test
    public void clearingARoundPaysTheBonusCountsTheClearAndCallsTheNextRound() {
        playRoundOne();
        // Byte 0 of the save is the round clear count, read unsigned.
        int clears = ((byte[]) get("savedData"))[0] & 0xff;
        int score = getInt("score");
        // 79% is claimed already; the corner brings it past 80%, then the round ends.
        set("claimedArea", getInt("areaLimit") * 79 / 100);
        cutCorner();
        takeBonus();
        assertTrue(getInt("percent") >= 80);
        // One cut took the round: the bonus for a round cleared in one area.
        assertEquals(1000000, getInt("bonusPoints"));
        assertTrue(getInt("score") >= score + 1000000);
        // The save is written to record 1 of "rstGameData".
        assertEquals(clears + 1, DrawUtil.readRecord("rstGameData", 1)[0] & 0xff);
        until("currentState", 0, 10);
        assertEquals(1, getInt("currentLevel"));
    }

    /** After the cut that passes 80%: the end sequence, then the press that takes the bonus. */
    private static void takeBonus() {
        until("currentState", 2, 600);
        until("bonusPhase", 2, 300);
        press(FIRE);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndKeepsTheBestScore() {
        playRoundOne();
        set("score", DrawUtil.readSetting(0) + 1000);
        press(FIRE);
        hold(UP, 5);
        set("lives", 0);
        stepOntoEnemy();
        until("currentState", 3, 200);
        int best = getInt("score");
        press(FIRE);
        assertEquals(GameConfig.SCREEN_MENU, GameConfig.screenId);
        assertEquals(best, DrawUtil.readSetting(0));
        // The next game shows it as the best score.
        startRoundOne();
        assertEquals(best, getInt("bestScore"));
    }

    @Test
    public void roundSelectStartsOnlyUnlockedRoundsWarnsOfLockedOnesAndGoesBack() {
        byte[] save = (byte[]) get("savedData");
        save[0] = 10;
        menu(1);
        press(FIRE);
        assertEquals(GameConfig.SCREEN_ROUNDS, GameConfig.screenId);
        // Ten clears open round 2, and the selection starts there.
        assertEquals(1, getInt("selectedRound"));
        frames(1);
        int red = pixels(0xff0000);
        press(RIGHT);
        frames(1);
        // A locked round is warned of in red.
        assertTrue(pixels(0xff0000) > red);
        press(FIRE);
        assertEquals(GameConfig.SCREEN_ROUNDS, GameConfig.screenId);
        // Down then fire goes back to the menu.
        press(DOWN);
        press(FIRE);
        assertEquals(GameConfig.SCREEN_MENU, GameConfig.screenId);
        menu(1);
        press(FIRE);
        // The second fire starts the selected round 2.
        press(FIRE);
        assertEquals(GameConfig.SCREEN_GAME, GameConfig.screenId);
        // Straight into round 2, without the intro.
        until("currentState", 0, 10);
        assertEquals(1, getInt("currentLevel"));
    }

    @Test
    public void helpPagesTurnScrollAndClose() throws Exception {
        menu(2);
        press(FIRE);
        assertEquals(GameConfig.SCREEN_HELP, GameConfig.screenId);
        frames(1);
        press(RIGHT);
        assertEquals(1, getInt("helpPage"));
        press(LEFT);
        press(LEFT);
        // Left from page 0 wraps to the last of ten pages.
        assertEquals(9, getInt("helpPage"));
        press(LEFT);
        press(LEFT);
        frames(1);
        GameScreen view = GameConfig.gameScreen;
        assertTrue(view.lineCount > view.visibleLines);
        press(DOWN);
        // topLine is private, so it is read through reflection.
        assertEquals(1, field(GameScreen.class, "topLine").getInt(view));
        press(UP);
        press(UP);
        assertEquals(0, field(GameScreen.class, "topLine").getInt(view));
        press(FIRE);
        assertEquals(GameConfig.SCREEN_MENU, GameConfig.screenId);
        assertEquals(0, getInt("helpPage"));
    }

    @Test
    public void finishingRoundSixteenPaysTheFinalBonusThenShowsTheEndingAndCredits() {
        startRoundOne();
        call("selectLevel", 15);
        until("currentState", 0, 10);
        assertEquals(15, getInt("currentLevel"));
        press(FIRE);
        until("moveMode", 0, 300);
        // Round 16's enemies start around the corner that is cut.
        remove("enemyFlags");
        set("enemyCount", 0);
        set("powerupMask", 2);
        // The corner takes 71% to about 76%; the same strip above it then passes 80%.
        set("claimedArea", getInt("areaLimit") * 71 / 100);
        cutCorner();
        assertTrue(getInt("percent") < 80);
        hold(UP, 5);
        press(FIRE);
        hold(RIGHT, 20);
        hold(DOWN, 5);
        takeBonus();
        // Two cuts: the bonus comes from the percentage table.
        assertEquals(ints("bonusValues")[getInt("percent") - 80], getInt("bonusPoints"));
        assertEquals(7, getInt("currentState"));
        int score = getInt("score");
        press(FIRE);
        // Clearing round 16 adds 2000000, capped at 9999999.
        assertEquals(Math.min(9999999, score + 2000000), getInt("score"));
        assertEquals(5, getInt("currentState"));
        until("currentState", 6, 3000);
        // The ending and credits run by themselves, for up to 3000 frames.
        for (int i = 0; i < 3000 && GameConfig.screenId == GameConfig.SCREEN_GAME; i++) {
            frames(1);
        }
        assertEquals(GameConfig.SCREEN_MENU, GameConfig.screenId);
    }

    @Test
    public void aGameShownAgainAfterAPauseSwallowsTheFirstKey() throws Exception {
        newGameToRoundCall();
        // The running MIDlet, used to drive pause and start as the phone would.
        GameMIDlet midlet = (GameMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        midlet.startApp();
        press(FIRE);
        // The first key after the game is shown again is swallowed, so the round call stays.
        assertEquals(0, getInt("currentState"));
        press(FIRE);
        assertEquals(1, getInt("currentState"));
        // Paused in play, the game stands still and the sound is paused until it is shown again.
        until("moveMode", 0, 300);
        midlet.pauseApp();
        int frame = getInt("frame");
        int bossX = ints("entityX")[0];
        int bossY = ints("entityY")[0];
        frames(120);
        assertTrue(GameConfig.soundPlayer.paused);
        assertEquals(frame, getInt("frame"));
        assertEquals(bossX, ints("entityX")[0]);
        assertEquals(bossY, ints("entityY")[0]);
        // Shown again, with what the phone queued on startApp delivered, it plays on once the
        // first key is swallowed.
        midlet.startApp();
        deliverEvents();
        assertFalse(GameConfig.soundPlayer.paused);
        press(FIRE);
        frames(120);
        assertTrue(getInt("frame") >= frame + 120);
        assertTrue(bossX != ints("entityX")[0] || bossY != ints("entityY")[0]);
    }

    @Test
    public void aSoftKeyLeavesTheGameForTheMenu() {
        startRoundOne();
        // A soft key quits to the menu straight from play.
        press(SOFT_KEY);
        assertEquals(GameConfig.SCREEN_MENU, GameConfig.screenId);
    }
}

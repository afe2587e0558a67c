import static org.junit.Assert.assertEquals;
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
        assertNotNull(get("fontCharMap"));
        assertNotNull(get("effectFrames"));
        assertNotNull(get("cursorBox"));
        assertNotNull(get("powerupFlags"));
        assertTrue(getInt("lastMenu") >= 0);
        frames(1);
        assertEquals(GameConfig.SCREEN_MENU, GameConfig.screenId);
    }

    @Test
    public void newGamePlaysTheIntroThenStartsRoundOne() {
        menu(0);
        press(FIRE);
        assertEquals(GameConfig.SCREEN_GAME, GameConfig.screenId);
        until("currentState", 4, 5);
        assertNotNull(get("bodyImage"));
        // The intro types its story, hops its sprite and then calls round 1 by itself.
        until("currentState", 0, 1000);
        assertEquals(0, getInt("currentLevel"));
        assertEquals(0, getInt("loadedLevel"));
        press(FIRE);
        assertEquals(1, getInt("currentState"));
        until("bossHealth", 0, 300);
        assertEquals(80 << 16 | 188, getInt("cursorX") << 16 | getInt("cursorY"));
    }

    /** Round 1 in play with the freeze power on, so the boss and the enemies hold still. */
    private static void playFrozen() {
        startRoundOne();
        set("actionMask", 2);
    }

    @Test
    public void drawingALineBackToTheBorderClaimsTheArea() {
        playFrozen();
        int score = getInt("indicatorA");
        press(FIRE);
        hold(UP, 5);
        assertEquals(1, getInt("bossHealth"));
        hold(LEFT, 25);
        // Back on the border: the 80 x 20 corner below the line is claimed.
        assertEquals(0, getInt("bossHealth"));
        assertEquals(0 << 16 | 168, getInt("cursorX") << 16 | getInt("cursorY"));
        int claimed = 10 * getInt("percentTens") + getInt("bonusLevel");
        assertTrue("claimed " + claimed, claimed >= 50 && claimed <= 60);
        assertTrue(getInt("indicatorA") >= score + 10 * claimed);
        assertTrue(getInt("barrierCount") > 5);
    }

    /** Cuts off the 80 x 20 corner at the bottom left: fire, up from the start point, then left. */
    private static void cutCorner() {
        press(FIRE);
        hold(UP, 5);
        hold(LEFT, 25);
    }

    private static void remove(String units) {
        java.util.Arrays.fill(ints(units), 0);
    }

    @Test
    public void anEnemyOnTheDrawingCursorCostsALife() {
        playFrozen();
        int lives = getInt("bonusCount2");
        press(FIRE);
        hold(UP, 5);
        // Enemy 0 (entity slot 1) stands where the cursor steps next.
        ints("bufferQ")[1] = 80;
        ints("bufferR")[1] = 164;
        hold(UP, 1);
        assertEquals(2, getInt("bossHealth"));
        until("bossHealth", 0, 200);
        assertEquals(lives - 1, getInt("bonusCount2"));
        // The cursor is put back where the line started.
        assertEquals(80 << 16 | 188, getInt("cursorX") << 16 | getInt("cursorY"));
    }

    @Test
    public void theBossCrossingTheLineLightsAFuseThatBurnsToTheCursor() {
        playFrozen();
        int lives = getInt("bonusCount2");
        remove("edgeFlags");
        set("enemyCount", 0);
        press(FIRE);
        hold(UP, 5);
        // The boss, in its roaming state, stands across the bottom of the line.
        ints("bufferQ")[0] = 84;
        ints("bufferR")[0] = 180;
        call("advanceAction", 0);
        set("actionMask", 0);
        until("finishFlag", 1, 30);
        int start = ints("fusePath")[0] & 0xffff;
        assertEquals(80, ints("fusePath")[0] >> 16);
        frames(6);
        assertTrue((ints("fusePath")[0] & 0xffff) < start);
        until("bossHealth", 2, 20);
        until("bossHealth", 0, 200);
        assertEquals(lives - 1, getInt("bonusCount2"));
    }

    @Test
    public void clearingARoundPaysTheBonusCountsTheClearAndCallsTheNextRound() {
        playFrozen();
        int clears = ((byte[]) get("savedData"))[0] & 0xff;
        // 79% is claimed already; the corner brings it past 80%.
        set("displayedScore", getInt("randomSeed") * 79 / 100);
        cutCorner();
        assertTrue(getInt("percentTens") >= 80);
        until("currentState", 2, 600);
        until("bonusPhase", 2, 300);
        int score = getInt("indicatorA");
        int bonus = getInt("bonusPoints");
        // One cut took the round: the bonus for a round cleared in one area.
        assertEquals(1000000, bonus);
        press(FIRE);
        assertEquals(score + bonus, getInt("indicatorA"));
        assertEquals(clears + 1, DrawUtil.readRecord("rstGameData", 1)[0] & 0xff);
        until("currentState", 0, 10);
        assertEquals(1, getInt("currentLevel"));
    }
}

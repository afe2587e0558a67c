import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The rules the jobs rest on: splitting and filling areas, collisions, extra lives. */
public class RulesTest extends GameRunner {
    @Rule
    public TestRule lock = LOCK;

    /**
     * A closed 162 × 188 outline: the last point repeats the first.
     */
    private static final int[] FIELD = {pt(0, 0), pt(162, 0), pt(162, 188), pt(0, 188), pt(0, 0)};

    private static void setBarrier(int[] points) {
        // Copies into the game's own array, which must hold at least points.length entries.
        System.arraycopy(points, 0, ints("barrierPoints"), 0, points.length);
        set("barrierCount", points.length);
    }

    private static void setTrail(int[] points) {
        System.arraycopy(points, 0, ints("trailPoints"), 0, points.length);
        set("trailLength", points.length);
    }

    private static boolean inBarrier(int x, int y) {
        return ((Boolean) call("isInside", x, y, ints("barrierPoints"), 0, getInt("barrierCount"))).booleanValue();
    }

    private static int enemyState(int k) {
        // The enemy's state sits in bits 8..11 of its flags.
        return ints("enemyFlags")[k] >> 8 & 0xf;
    }

    @Test
    public void aCutKeepsTheBossSideAndRevealsTheOther() {
        playRoundOne();
        // Boss at the top, both enemies at the bottom: a cut across the middle.
        ints("entityX")[0] = 81;
        ints("entityY")[0] = 40;
        setBarrier(FIELD);
        setTrail(new int[] {pt(0, 94), pt(162, 94)});
        set("closingSegment", 1);
        call("rebuildHull");
        assertTrue(inBarrier(81, 40));
        assertFalse(inBarrier(81, 150));
        // The cut-off enemies die and are worth 1000, then 2000.
        assertEquals(1, enemyState(0));
        assertEquals(1, enemyState(1));
        assertEquals(1000, ints("enemyValues")[0]);
        assertEquals(2000, ints("enemyValues")[1]);
        // Allowed within 2 of 50, since a cut at y 94 halves a height of 188.
        assertEquals(50, getInt("percent"), 2);

        // The other way round: with the boss below a cut, the part above is revealed.
        playRoundOne();
        ints("entityY")[0] = 150;
        setBarrier(FIELD);
        setTrail(new int[] {pt(0, 60), pt(162, 60)});
        call("rebuildHull");
        assertTrue(inBarrier(81, 150));
        assertFalse(inBarrier(81, 30));
        assertEquals(0, enemyState(0));
    }

    @Test
    public void aLineThatReturnsToItsStartCutsOffTheLoop() {
        playRoundOne();
        // An L-shaped field: the line leaves its inner corner (100, 120) and comes back to it.
        setBarrier(new int[] {pt(0, 0), pt(162, 0), pt(162, 120), pt(100, 120), pt(100, 188), pt(0, 188), pt(0, 0)});
        setTrail(new int[] {pt(100, 120), pt(80, 120), pt(80, 100), pt(100, 100), pt(100, 120)});
        set("closingSegment", call("findBarrierSegment", 100, 120));
        call("rebuildHull");
        assertFalse(inBarrier(90, 110));
        assertTrue(inBarrier(50, 50));
        assertTrue(inBarrier(50, 150));
    }

    @Test
    public void insideIsHalfOpenAndLengthsCountCells() {
        int[] square = {pt(10, 10), pt(20, 10), pt(20, 20), pt(10, 20), pt(10, 10)};
        assertEquals(Boolean.TRUE, call("isInside", 15, 15, square, 0, 5));
        assertEquals(Boolean.FALSE, call("isInside", 25, 15, square, 0, 5));
        // The top and right edges count as inside, the left and bottom edges as outside.
        assertEquals(Boolean.TRUE, call("isInside", 15, 10, square, 0, 5));
        assertEquals(Boolean.TRUE, call("isInside", 20, 15, square, 0, 5));
        assertEquals(Boolean.FALSE, call("isInside", 10, 15, square, 0, 5));
        assertEquals(Boolean.FALSE, call("isInside", 15, 20, square, 0, 5));
        // 11 cells, then 6 more, sharing the corner.
        assertEquals(16, call("polylineLength", new int[] {pt(0, 0), pt(10, 0), pt(10, 5)}, 3));
    }

    @Test
    public void progressTurnsIntoPercentAndScoreAndStopsShortOfTheWhole() {
        playRoundOne();
        set("areaLimit", 2000);
        set("claimedArea", 0);
        set("percent", 0);
        set("percentTenths", 0);
        int score = getInt("score");
        // 500 of 2000 cells is 25 %, and here adds 2500 to the score.
        call("addProgress", 500);
        assertEquals(25, getInt("percent"));
        assertEquals(0, getInt("percentTenths"));
        assertEquals(score + 2500, getInt("score"));
        // Claimed area now exceeds areaLimit, yet the percentage stops at 99.9.
        call("addProgress", 5000);
        assertEquals(99, getInt("percent"));
        assertEquals(9, getInt("percentTenths"));
    }

    @Test
    public void aRevealedRegionIsRedrawnFromThePictureAndItsInsideCounted() {
        playRoundOne();
        set("areaLimit", 30000);
        int progress = getInt("claimedArea");
        call("decomposeScanlines", new int[] {pt(0, 0), pt(10, 0), pt(10, 10), pt(0, 10), pt(0, 0)}, 0, 5);
        // Rows 1..9 hold 9 inner cells each; the outline's cells are not counted.
        assertEquals(progress + 81, getInt("claimedArea"));
        assertEquals(pixel((Image) get("pictureImage"), 5, 5), pixel((Image) get("boardImage"), 5, 5));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void edgesAndSegmentsAreFoundByTheirRules() {
        // Touching edges do not overlap.
        assertEquals(Boolean.TRUE, call("rectsOverlap", 0, 0, 10, 10, 9, 9, 10, 10));
        assertEquals(Boolean.FALSE, call("rectsOverlap", 0, 0, 10, 10, 10, 0, 10, 10));
        // A horizontal segment, then a vertical one; flag 1 admits horizontal ones, 2 vertical ones.
        int[] path = {pt(0, 5), pt(20, 5), pt(20, 30)};
        assertEquals(0, call("findNearestEdge", 16, 2, 10, 10, path, 0, 3, 1));
        assertEquals(1, call("findNearestEdge", 16, 2, 10, 10, path, 0, 3, 2));
        // With both, the nearer to the box's centre (21, 7) wins.
        assertEquals(1, call("findNearestEdge", 16, 2, 10, 10, path, 0, 3, 3));
        // A box at (30, 40) reaches neither segment.
        assertEquals(-1, call("findNearestEdge", 30, 40, 5, 5, path, 0, 3, 3));

        playRoundOne();
        setBarrier(FIELD);
        // A shared corner belongs to the later segment.
        assertEquals(1, call("findBarrierSegment", 162, 0));
        assertEquals(0, call("findBarrierSegment", 81, 0));
        assertEquals(-1, call("findBarrierSegment", 81, 94));
        // The newest trail segment ends at the cursor and is searched first.
        setTrail(new int[] {pt(80, 188), pt(80, 150)});
        set("playerX", 60);
        set("playerY", 150);
        // The last trail point and the cursor at (60, 150) form segment 1. (80, 150) is shared
        // with segment 0, and the later segment wins.
        assertEquals(1, call("findTrailSegment", 70, 150));
        assertEquals(1, call("findTrailSegment", 80, 150));
        assertEquals(0, call("findTrailSegment", 80, 170));
        assertEquals(-1, call("findTrailSegment", 70, 170));
    }

    @Test
    public void scoreThresholdsGiveExtraLivesOnceEachUpToNine() {
        playRoundOne();
        set("score", 99990);
        set("extraLifeIndex", 0);
        set("lives", 2);
        // 99990 + 20 = 100010 crosses 100 000; the next 20 crosses nothing.
        call("addScore", 20);
        assertEquals(3, getInt("lives"));
        call("addScore", 20);
        assertEquals(3, getInt("lives"));
        // Two thresholds at once (250 000 and 500 000) give two lives.
        call("addScore", 400000);
        assertEquals(5, getInt("lives"));
        // Counting starts from extraLifeIndex, so thresholds already given are not counted again.
        assertEquals(0, call("extraLivesFor", 500000));
        assertEquals(2, call("extraLivesFor", 2000000));
        set("lives", 8);
        call("addScore", 5000000);
        // Several thresholds crossed at once still leave lives at 9.
        assertEquals(9, getInt("lives"));
        // Past the last threshold nothing more counts, and the score stops at 9999999.
        call("addScore", 9000000);
        assertEquals(0, call("extraLivesFor", 99999999));
        assertEquals(9999999, getInt("score"));
    }
}

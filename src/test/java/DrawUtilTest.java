/*
 * Tests three DrawUtil helpers: the PNG palette swap, the inclusive-range field sort, and record
 * writes that pad the store up to the wanted id. GameRunner boots the game once before any test
 * runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class DrawUtilTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameRunner.boot();
    }

    private static int corner(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void thePaletteSwapRecoloursAnIndexedPicture() {
        short[] palette = new short[96];
        for (int i = 0; i < palette.length; i++) {
            // Entries cycle through 10, 20 and 30, so every three-byte colour becomes 0x0a141e,
            // and the corner takes that colour whatever index it uses.
            palette[i] = (short) (10 * (i % 3 + 1));
        }
        Image cover = DrawUtil.loadImage("/level0.png");
        Image revealed = DrawUtil.loadImage("/level0.png", palette);
        assertEquals(0x0a141e, corner(revealed));
        assertNotEquals(corner(cover), corner(revealed));
        assertNull(DrawUtil.loadImage("/missing.png", palette));
    }

    @Test
    public void sortByFieldSortsTheInclusiveRangeByTheField() {
        int[] a = {3 << 12 | 1, 1 << 12 | 2, 2 << 12 | 3, 0};
        // Keys 3, 1 and 2 in bits 12 and up sort to 1, 2, 3, while a[3] lies outside the range and
        // stays 0.
        DrawUtil.sortByField(a, 0, 2, 1023, 12, 1);
        assertArrayEquals(new int[] {1 << 12 | 2, 2 << 12 | 3, 3 << 12 | 1, 0}, a);
        // An empty range, as decomposeScanlines passes for a region without edges, is left alone.
        DrawUtil.sortByField(a, 0, -1, 1023, 0, 1);
        assertEquals(1 << 12 | 2, a[0]);
    }

    @Test
    public void recordsAreWrittenUpToTheirIdAndReadBack() {
        assertNull(DrawUtil.readRecord("testNoStore", 1));
        byte[] data = {7, 1};
        // Reaching id 3 adds filler records that copy the data, so record 1 also holds two bytes.
        assertEquals(3, DrawUtil.writeRecord(data, "testStore", 3));
        assertArrayEquals(data, DrawUtil.readRecord("testStore", 3));
        assertEquals(3, DrawUtil.writeRecord(new byte[] {8, 0}, "testStore", 3));
        assertEquals(8, DrawUtil.readRecord("testStore", 3)[0]);
        assertEquals(2, DrawUtil.readRecord("testStore", 1).length);
    }
}

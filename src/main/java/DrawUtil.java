import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for resources, drawing, text, sorting and the record store.
 * <p>
 * Anchor codes are the game's own, not MIDP's: bit 1 centres horizontally, bit 2 centres
 * vertically, and bit 4 centres about the point (x, y); without bit 4 the centring is within the
 * current clip, with x and y as offsets. So 0 is the top-left corner at (x, y), 5 is centred on x
 * with its top at y, 7 is centred on (x, y) and 3 is centred in the clip.
 */
public class DrawUtil {
    /**
     * The one text font: drawString sets it before drawing, and a null font in stringWidth and
     * charWidth means it, so measured and drawn widths agree.
     */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // '&' and '\u00a7' are drawn as left- and right-pointing arrows of this width.
    private static final int ARROW_WIDTH = 5;
    /**
     * Built on the first crc32 call and then kept.
     */
    private static int[] crcTable = null;

    /** Returns the resource as a stream for Manager.createPlayer, or null if it is missing. */
    public static InputStream resolveName(String name) {
        return DrawUtil.class.getResourceAsStream(name);
    }

    /** Returns the whole resource, or null if it is missing or cannot be read. */
    public static byte[] loadBytes(String path) {
        InputStream in = resolveName(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream; a read of 0 bytes also ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the image, or null if it is missing. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads an indexed PNG with the data of its PLTE chunk replaced by the given palette, one byte
     * (0..255) per short, and the chunk's CRC recomputed. Returns null if the image is missing.
     */
    public static Image loadImage(String path, short[] palette) {
        byte[] png = loadBytes(path);
        if (png == null) {
            return null;
        }
        // Chunks follow the 8-byte signature: length, type, data, CRC over type and data.
        int pos = 8;
        // Eight bytes are needed to read the length and type. A PNG without a PLTE chunk is passed
        // on unchanged.
        while (pos + 8 <= png.length) {
            int length = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // Only min(length, palette.length) bytes are replaced, and the rest of the chunk
                // keeps its colours. A 96-short palette fills a 96-byte chunk of 32 RGB entries.
                // The cast keeps the low byte of each short.
                for (int i = 0; i < Math.min(length, palette.length); i++) {
                    png[pos + 8 + i] = (byte) palette[i];
                }
                // The CRC covers the four type bytes and the data, so length + 4 bytes from the
                // type. Left stale after the swap, it would no longer match the chunk and the
                // decoder may reject the image.
                int crc = crc32(png, pos + 4, length + 4);
                for (int i = 0; i < 4; i++) {
                    // Stored big-endian: i = 0 takes bits 31..24.
                    png[pos + 8 + length + i] = (byte) (crc >> (24 - 8 * i));
                }
                break;
            }
            // Skips the data and the 12 bytes around it: four each for length, type and CRC.
            pos += 12 + length;
        }
        try {
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static int readInt(byte[] data, int pos) {
        // Big-endian. The masks stop bytes of 128 and up from sign-extending over the higher
        // bytes.
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }

    // CRC-32 as PNG defines it; CLDC has no java.util.zip.
    private static int crc32(byte[] data, int start, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // The reflected form of the PNG polynomial. The unsigned shift keeps a set top
                    // bit from filling in ones.
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // PNG starts the register at all ones and inverts it at the end.
        int crc = 0xffffffff;
        for (int i = start; i < start + length; i++) {
            // The mask keeps only the low byte of the sign-extended data byte.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc;
    }

    private static int alignX(Graphics g, int x, int width, int anchor) {
        if ((anchor & 1) == 0) {
            return x;
        }
        if ((anchor & 4) != 0) {
            // Bit 4 centres on x: width 40 at x 120 starts at 100.
            return x - width / 2;
        }
        // Centred in the clip, with x as an offset: a clip of 0..240, width 40 and x 0 give 100.
        return g.getClipX() + x + (g.getClipWidth() - width) / 2;
    }

    private static int alignY(Graphics g, int y, int height, int anchor) {
        if ((anchor & 2) == 0) {
            return y;
        }
        if ((anchor & 4) != 0) {
            return y - height / 2;
        }
        return g.getClipY() + y + (g.getClipHeight() - height) / 2;
    }

    /** Draws the whole image at the anchor within the current clip; a null image draws nothing. */
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, alignX(g, x, img.getWidth(), anchor), alignY(g, y, img.getHeight(), anchor),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Sets the colour as 0xRRGGBB; -1 is white. Text is drawn in this colour too. */
    public static void setColor(Graphics g, int rgb) {
        // The mask drops the top byte, so -1 becomes 0xffffff.
        g.setColor(rgb & 0xffffff);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, alignX(g, x, font.stringWidth(s), anchor), alignY(g, y, font.getHeight(), anchor),
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws one glyph; '&' is drawn as a left-pointing arrow and '\u00a7' as a right-pointing one. */
    public static void drawChar(Graphics g, char c, int x, int y, int anchor) {
        // charWidth gives the arrows their fixed width, so they centre like glyphs.
        int left = alignX(g, x, charWidth(null, c), anchor);
        int top = alignY(g, y, font.getHeight(), anchor);
        if (c == '&' || c == '\u00a7') {
            int middle = top + font.getHeight() / 2;
            int tip = c == '&' ? left : left + ARROW_WIDTH - 1;
            int base = c == '&' ? left + ARROW_WIDTH - 1 : left;
            // The base spans 2 * ARROW_WIDTH - 1 pixels, 9 for width 5, centred on the middle of
            // the text line.
            g.fillTriangle(tip, middle, base, middle - ARROW_WIDTH + 1, base, middle + ARROW_WIDTH - 1);
            return;
        }
        g.setFont(font);
        g.drawChar(c, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Width in pixels; a null font selects the text font. */
    public static int stringWidth(Font f, String s) {
        return (f == null ? font : f).stringWidth(s);
    }

    /** Width in pixels; a null font selects the text font. */
    public static int charWidth(Font f, char c) {
        if (c == '&' || c == '\u00a7') {
            return ARROW_WIDTH;
        }
        return (f == null ? font : f).charWidth(c);
    }

    /**
     * Sorts a[from..to], both ends included, by the key (a[i] >> shift) & mask: ascending for order
     * 1, descending for order -1. An empty range is left alone.
     */
    public static void sortByField(int[] a, int from, int to, int mask, int shift, int order) {
        for (int i = from + 1; i <= to; i++) {
            int value = a[i];
            // Multiplying by -1 reverses the comparison for descending order. The strict > keeps
            // equal keys in their order, so the sort is stable.
            int key = (value >> shift & mask) * order;
            int j = i - 1;
            while (j >= from && (a[j] >> shift & mask) * order > key) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = value;
        }
    }

    /** Returns the record, or null if the store or the record is missing or cannot be read. */
    public static byte[] readRecord(String store, int recordId) {
        try {
            // With false, a missing store throws and yields null instead of being created.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(recordId);
            } finally {
                // Closed in finally, so the store is closed even when getRecord throws.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the record, creating the store and adding records until the id exists. Returns the
     * id, or -1 on failure.
     */
    public static int writeRecord(byte[] data, String store, int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // Record ids are handed out in rising order from 1, so the store is padded with
                // copies of data until recordId exists. Writing id 3 to a new store fills ids 1 to
                // 3.
                while (rs.getNextRecordID() <= recordId) {
                    rs.addRecord(data, 0, data.length);
                }
                // This also overwrites the record when it already existed.
                rs.setRecord(recordId, data, 0, data.length);
                return recordId;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /** Returns stored setting index (four bytes each, see GameConfig.saveSettings), 0 if unset. */
    public static int readSetting(int index) {
        byte[] data = readRecord(GameConfig.SETTINGS_STORE, 1);
        // A missing or short record reads as 0; setting 2 needs 12 bytes.
        if (data == null || data.length < 4 * index + 4) {
            return 0;
        }
        return readInt(data, 4 * index);
    }
}

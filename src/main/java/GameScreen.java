import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The scrolling text view of the help pages. Text may hold '\n' line breaks and "%b" marks that
 * turn bold on and off.
 */
public class GameScreen {
    private static final Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /** Number of laid-out lines. */
    public int lineCount = 0;
    /** Number of lines that fit the box. */
    public int visibleLines = 0;
    private StringBuffer text = new StringBuffer();
    // Laid-out lines. A line that starts in bold begins with "%b", so every line starts plain.
    private Vector lines = new Vector();
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int topLine = 0;

    /** Empties the text and resets the scroll. */
    public void clear() {
        text.setLength(0);
        lines.removeAllElements();
        lineCount = 0;
        topLine = 0;
    }

    public void addText(String s) {
        text.append(s);
    }

    /**
     * Lays the text out in the box with corners (x1, y1) and (x2, y2), left aligned (the only
     * alignment used, 0), word-wrapped when wrap is set.
     */
    public void layout(int x1, int y1, int x2, int y2, int align, boolean wrap) {
        boxX = x1;
        boxY = y1;
        boxWidth = x2 - x1;
        boxHeight = y2 - y1;
        lines.removeAllElements();
        String all = text.toString();
        boolean inBold = false;
        int start = 0;
        // The <= lets a trailing '\n', or empty text, give one last empty line.
        while (start <= all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // A paragraph that goes on in bold starts with "%b", so drawRun switches font.
            StringBuffer line = new StringBuffer(inBold ? "%b" : "");
            // Text before lineStart is only the prefix, so a line holding nothing more gets no
            // space before its first word.
            int lineStart = line.length();
            int wordStart = start;
            // The <= ensures the last word, which ends at end, is taken; a blank paragraph gives
            // one empty word.
            while (wordStart <= end) {
                int wordEnd = all.indexOf(' ', wordStart);
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = all.substring(wordStart, wordEnd);
                if (line.length() > lineStart) {
                    // Measured without drawing, with the marks not counted. A word wider than the
                    // box goes on its own line and is not split.
                    if (wrap && drawRun(null, line.toString() + " " + word, 0, 0) > boxWidth) {
                        lines.addElement(line.toString());
                        line = new StringBuffer(inBold ? "%b" : "");
                        lineStart = line.length();
                    } else {
                        line.append(' ');
                    }
                }
                line.append(word);
                // Each "%b" toggles bold, and the state carries into the following lines and
                // paragraphs; two marks in one word cancel.
                for (int mark = word.indexOf("%b"); mark >= 0; mark = word.indexOf("%b", mark + 2)) {
                    inBold = !inBold;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line.toString());
            start = end + 1;
        }
        lineCount = lines.size();
        // Counted in plain font height.
        visibleLines = boxHeight / plain.getHeight();
        // Clamps topLine to the new line count.
        scroll(0);
    }

    // Draws one line at (x, y) if g is not null; returns its width.
    private static int drawRun(Graphics g, String s, int x, int y) {
        Font font = plain;
        int width = 0;
        int start = 0;
        // With the break below, the part after the last mark, possibly empty, is always taken.
        while (start <= s.length()) {
            int mark = s.indexOf("%b", start);
            String part = s.substring(start, mark < 0 ? s.length() : mark);
            if (g != null) {
                g.setFont(font);
                g.drawString(part, x + width, y, Graphics.TOP | Graphics.LEFT);
            }
            width += font.stringWidth(part);
            if (mark < 0) {
                break;
            }
            // Each mark flips between plain and bold; every line starts plain.
            font = font == plain ? bold : plain;
            start = mark + 2;
        }
        return width;
    }

    /** Draws the visible lines in the current colour; with clip set, they are cut at the box. */
    public void draw(Graphics g, boolean clip) {
        // Saved and restored so the caller's clip is the same afterwards, whether clipped or not.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (clip) {
            g.clipRect(boxX, boxY, boxWidth, boxHeight);
        }
        for (int i = 0; i < visibleLines && topLine + i < lineCount; i++) {
            drawRun(g, (String) lines.elementAt(topLine + i), boxX, boxY + i * plain.getHeight());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Scrolls by delta lines, kept within 0..lineCount - visibleLines. */
    public void scroll(int delta) {
        // min comes first: with fewer lines than fit, the upper bound is negative and max makes
        // topLine 0.
        topLine = Math.max(0, Math.min(topLine + delta, lineCount - visibleLines));
    }
}

import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts, read once from /strings.txt: one "key=value" per line, UTF-8, with "\n" in
 * a value standing for a line break.
 */
public class Palette {
    private static Hashtable texts = null;

    /** Returns the text stored under the key, or null if there is none. */
    public static String getString(String key) {
        // Loaded on the first call only. If reading fails, the table keeps what was read and later
        // calls do not retry.
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStreamReader in = new InputStreamReader(DrawUtil.resolveName("/strings.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = in.read();
                    // c < 0 also stores a last line that has no trailing '\n'.
                    if (c == '\n' || c < 0) {
                        String s = line.toString();
                        int split = s.indexOf('=');
                        // split > 0 skips lines without '=' or with an empty key; a value may
                        // itself hold '='.
                        if (split > 0) {
                            texts.put(s.substring(0, split), unescape(s.substring(split + 1)));
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c >= 0);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (String) texts.get(key);
    }

    private static String unescape(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Only backslash n is an escape; other backslashes are kept as they are.
            if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(s.charAt(i));
            }
        }
        return out.toString();
    }
}

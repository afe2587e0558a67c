import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyMapTest {
    @Test
    public void pressAndReleaseSetAndClearBothChains() {
        // keyState is static and shared between tests, so it is cleared first.
        KeyMap.keyState = 0;
        // 'a' is only a left key; 't' is an up key and has a bit of its own: 1 and 128 together.
        KeyMap.pressKey('a');
        assertEquals(4, KeyMap.keyState);
        assertEquals(4 | 0x81, KeyMap.pressKey('t'));
        // 'g' is fire (16) before anything else, and has its own bit 1024.
        assertEquals(4 | 0x81 | 16 | 1024, KeyMap.pressKey('g'));
        assertEquals(4 | 16 | 1024, KeyMap.releaseKey('t'));
        KeyMap.releaseKey('g');
        assertEquals(0, KeyMap.releaseKey('a'));
        // 'n' has its own bit 16384: pressed and released while 'r' is held, it leaves 'r' (64).
        KeyMap.pressKey('r');
        assertEquals(64 | 16384, KeyMap.pressKey('n'));
        assertEquals(64, KeyMap.releaseKey('n'));
    }

    @Test
    public void releasingOneOfTwoCodesClearsTheirSharedBit() {
        KeyMap.keyState = 0;
        KeyMap.pressKey(121);
        KeyMap.pressKey(122);
        assertEquals(256, KeyMap.keyState);
        // Releasing 121 clears bit 256 even though 122 is still held: the state keeps bits, not
        // counts.
        assertEquals(0, KeyMap.releaseKey(121));
    }
}

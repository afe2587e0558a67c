/*
 * Checks that a two-slot SoundPlayer hands out the lowest free slot, answers -1 when full, and
 * that clearSource frees one slot or, given -1, every slot; the emulator is booted first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundPlayerTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameRunner.boot();
    }

    @Test
    public void slotsFillUpAndAreFreedOneByOneOrAll() {
        SoundPlayer player = new SoundPlayer(2);
        assertEquals(0, player.addSource("/jin_01.mid"));
        assertEquals(1, player.addSource("/se_01.mid"));
        assertEquals(-1, player.addSource("/se_06.mid"));
        player.clearSource(0);
        assertEquals(0, player.addSource("/se_06.mid"));
        // Both slots were taken, so getting 0 and then 1 shows -1 freed them all.
        player.clearSource(-1);
        assertEquals(0, player.addSource("/se_08.mid"));
        assertEquals(1, player.addSource("/se_09.mid"));
    }
}

/*
 * Wins a single race, which earns a record, then types a name on the letter grid. RIGHT and LEFT
 * move along a row, DOWN moves down, and FIRE enters the selected cell. Done saves the name and
 * score, which are read back after a restart with the kept record store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

    @Test
    public void typeDeleteAndSpaceThenDoneSavesTheRecordAndShowsTheTable() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        host.finishAtTheTop();
        host.press(Host.FIRE);
        assertEquals(-19, host.menu());
        Object screen = host.screen();
        host.press(Host.RIGHT, Host.FIRE, Host.LEFT, Host.FIRE);    // B, A
        assertEquals("BA_", new String((char[]) host.get(screen, "nameChars")));
        for (int i = 0; i < 10; i++) {
            host.press(Host.DOWN);                                   // down to the last cell, '<'
        }
        // Ten DOWNs end on the last cell, where letter reads 92.
        assertEquals(92, host.num(screen, "letter"));
        host.press(Host.FIRE, Host.LEFT, Host.FIRE);                 // delete A, then a space
        // FIRE there deletes the A; LEFT and FIRE then add a space, leaving B, the space, and the
        // _ cursor.
        assertEquals("B _", new String((char[]) host.get(screen, "nameChars")));
        long points = host.num("Kart", "pointsTotal");
        host.press(Host.SOFT_RIGHT);                                 // Done
        assertEquals(-18, host.menu());
        assertEquals(-117, ((byte[]) host.get(screen, "menuItems"))[11]);
        host = Host.start(false);
        // The trailing _ is not saved, so the name reads "B ".
        assertEquals("B ", ((String[]) host.get("GameScreen", "recordNames"))[0]);
        assertEquals(points, host.at("GameScreen", "recordScores", 0));
    }
}

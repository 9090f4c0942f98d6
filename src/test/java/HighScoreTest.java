/*
 * Opens the high-score screen from the main menu's third entry: the career table's dialog text
 * starts with \l---, and RIGHT swaps in the single-race table headed by text -90. LEFT returns to
 * the career table, and SOFT_RIGHT goes back to the main menu with entry 3 still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void leftAndRightSwitchBetweenTheCareerAndTheSingleRaceTables() throws Exception {
        Host host = Host.start(true);
        Object screen = host.screen();
        host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(-18, host.menu());
        host.waitFor("the career table", () -> String.valueOf(host.get(screen, "dialogText")).startsWith("\\l---"));
        host.press(Host.RIGHT);
        host.waitFor("the single-race table",
                () -> String.valueOf(host.get(screen, "dialogText")).startsWith("\\l" + host.text(-90)));
        host.press(Host.LEFT);
        assertEquals(-118, ((byte[]) host.get(screen, "menuItems"))[11]);
        host.press(Host.SOFT_RIGHT);
        assertEquals(-93, host.menu());
        assertTrue(host.num(screen, "selected") == 3);
    }
}

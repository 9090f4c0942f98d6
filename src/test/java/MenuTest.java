/*
 * Walks the main menu by key presses, checking selection, wrapping, entering and leaving a
 * submenu, the left soft key and exiting. A second test turns sound and music off, then restarts
 * with the kept record store to see both settings persist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void menusMoveSelectGoBackAndExitEndsTheMidlet() throws Exception {
        Host host = Host.start(true);
        Object screen = host.screen();
        host.press(Host.DOWN);
        // selected starts at 1, so one DOWN gives 2, and two UPs from 2 wrap to 6.
        assertEquals(2, host.num(screen, "selected"));
        host.press(Host.UP, Host.UP);
        assertEquals(6, host.num(screen, "selected"));      // wraps to About
        host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN);
        // Four DOWNs from 6 wrap round: 6 to 1, 2, 3, then 4.
        assertEquals(4, host.num(screen, "selected"));
        host.press(Host.FIRE);
        assertEquals(-97, host.menu());                      // Options
        host.press(Host.SOFT_RIGHT);
        // Going back keeps selected on 4.
        assertEquals(-93, host.menu());                      // back on the main menu, on Options
        assertEquals(4, host.num(screen, "selected"));
        host.press(Host.DOWN, Host.SOFT_LEFT);
        assertEquals(-112, host.menu());                     // the left soft key selects too
        // SOFT_RIGHT on the main menu exits; once the MIDlet is gone, Host.running turns false and
        // the game's own running flag is cleared.
        host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);        // back, then Exit
        host.waitFor("the MIDlet to end", () -> !Host.running());
        assertFalse("the game loop stops", (Boolean) host.get("GameScreen", "running"));
    }

    @Test
    public void optionsAreSavedAndStillSetAtTheNextStart() throws Exception {
        Host host = Host.start(true);
        host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE); // Options
        // Each FIRE on an option toggles it.
        host.press(Host.FIRE);                                  // Sound off
        host.press(Host.DOWN, Host.FIRE);                       // Music off
        assertFalse((Boolean) host.get("GameScreen", "soundOn"));
        assertFalse((Boolean) host.get("GameScreen", "musicOn"));
        // start(false) reuses the record store, so both off settings come back.
        host = Host.start(false);
        assertFalse((Boolean) host.get("GameScreen", "soundOn"));
        assertFalse((Boolean) host.get("GameScreen", "musicOn"));
        // FIRE on Sound turns it back on, and the change is saved for the next start.
        host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE, Host.FIRE);
        host = Host.start(false);
        assertTrue((Boolean) host.get("GameScreen", "soundOn"));
    }
}

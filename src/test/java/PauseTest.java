/*
 * Opens the pause menu from a running race in two ways: with the right soft key, and by the host
 * calling pauseApp. It then uses the menu's entries: instructions and back, sound off, restarting
 * the level with points back to 0, and returning to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void aSoftKeyOrTheHostHidingTheGameOpensThePauseMenu() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        host.press(Host.SOFT_RIGHT);
        assertEquals(-22, host.menu());
        host.press(Host.FIRE);                                   // continue
        host.waitForRace();

        // pauseApp goes through callSerially so that it runs in order with the display's events.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay()
                .callSerially(() -> MIDletBridge.getMIDletAccess().pauseApp()); // the host hides the MIDlet
        host.waitFor("the pause menu", () -> host.num("GameScreen", "screenState") == 2);
        assertEquals(-22, host.menu());
        host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(-112, host.menu());                         // instructions, and back
        host.press(Host.SOFT_RIGHT);
        assertEquals(-22, host.menu());
        // Two UPs from instructions reach sound, and one more UP from there reaches restart.
        host.press(Host.UP, Host.UP, Host.FIRE);                 // sound
        assertEquals(false, host.get("GameScreen", "soundOn"));
        host.press(Host.UP, Host.FIRE);                          // restart the level
        host.waitForRace();
        assertEquals(0, host.num("Kart", "pointsTotal"));
        // SOFT_LEFT reopens the pause menu, and UP then FIRE picks the main-menu entry.
        host.press(Host.SOFT_LEFT, Host.UP, Host.FIRE);          // main menu
        assertEquals(-93, host.menu());
    }
}

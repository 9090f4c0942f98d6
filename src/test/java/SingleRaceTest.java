/*
 * Picks a level and car on the single-race menu, where FIRE on a choice not yet reached leaves the
 * menu unchanged. Level 2 with the first car is then raced and won, leading to the results and the
 * name entry for a new record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SingleRaceTest {

    @Test
    public void chooseALevelAndCarRaceItSeeTheResultsAndTheRecord() throws Exception {
        Host host = Host.start(true);
        host.press(Host.DOWN, Host.FIRE);
        assertEquals(-117, host.menu());
        // On a fresh start level 3 is not reached, so FIRE stays on the menu.
        host.press(Host.RIGHT, Host.RIGHT, Host.FIRE);         // level 3 is not reached yet
        assertEquals(-117, host.menu());
        host.press(Host.LEFT, Host.DOWN, Host.RIGHT, Host.FIRE); // level 2, car 2 is not reached yet
        assertEquals(-117, host.menu());
        host.press(Host.LEFT, Host.FIRE);
        assertEquals(-90, host.menu());                          // the level's intro
        assertEquals(2, host.num("GameScreen", "level"));
        host.press(Host.FIRE);
        host.waitForRace();
        // kind 0 is the first car, the one chosen.
        assertEquals(0, host.num(host.player(), "kind"));
        host.finishAtTheTop();
        assertEquals(-38, host.menu());                          // results
        // A win leaves raceFailed false on the results screen.
        assertFalse((Boolean) host.get(host.screen(), "raceFailed"));
        host.press(Host.FIRE);
        assertEquals(-19, host.menu());                          // a record: enter the name
    }
}

/*
 * Opens About and then Instructions with Host key presses, and waits each time for dialogText to
 * equal the screen's text. It then checks textScroll: one DOWN press moves it by a step, holding
 * DOWN keeps it moving, and one UP press takes back a single step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreenTest {

    @Test
    public void instructionsAndAboutScrollWithUpAndDownAndHeldKeys() throws Exception {
        Host host = Host.start(true);
        Object screen = host.screen();
        host.press(Host.UP, Host.FIRE);
        assertEquals(-113, host.menu());                              // About
        host.waitFor("the About text", () -> host.text(-121).equals(host.get(screen, "dialogText")));
        host.press(Host.SOFT_RIGHT, Host.UP, Host.FIRE);
        assertEquals(-112, host.menu());                              // Instructions
        host.waitFor("the text", () -> host.text(-96).equals(host.get(screen, "dialogText")));
        host.press(Host.DOWN);
        long step = host.num(screen, "textScroll");
        assertTrue(step > 0);
        host.hold(Host.DOWN);
        // Holding DOWN for 1.5 seconds must pass three steps, which one step per press could not
        // reach.
        Thread.sleep(1500);
        host.release(Host.DOWN);
        long held = host.num(screen, "textScroll");
        assertTrue("held down keeps scrolling", held > 3 * step);
        host.press(Host.UP);
        assertEquals(held - step, host.num(screen, "textScroll"));
    }
}

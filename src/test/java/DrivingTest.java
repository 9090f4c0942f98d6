/*
 * Drives a single race on level 1 by holding keys, polling the player's kart through reflection
 * until each effect shows. It covers acceleration with the camera following, a turn, nitro,
 * braking to a stop, reversing, and finally a run into the left wall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingTest {

    @Test
    public void accelerateSteerNitroBrakeReverseAndHitAWall() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        Object kart = host.player();
        long startY = host.num(kart, "posY");
        long cameraY = host.num("GameScreen", "cameraY");
        host.hold(Host.UP);
        // Forward speed is negative while posY falls, so acceleration is awaited as speed dropping
        // below -250.
        host.waitFor("speed", () -> host.num(kart, "speed") < -250);
        host.release(Host.UP);
        assertTrue(host.num(kart, "posY") < startY);
        assertTrue("the camera follows", host.num("GameScreen", "cameraY") < cameraY);
        // targetHeading falling under 80 shows the left turn has begun.
        host.hold('1');                                          // up and left
        host.waitFor("a turn to the left", () -> host.num("Kart", "targetHeading") < 80);
        host.release('1');
        // angleDiff is called directly with shorts; from 270 to 0 it gives 90, the short way
        // round, not -270.
        Object turn = host.call("Kart", "angleDiff", (short) 270, (short) 0);
        assertEquals("the turn from 270 to 0", 90, ((Number) turn).intValue());
        host.hold('5');                                          // nitro while held
        host.waitFor("the nitro", () -> host.num(kart, "turboTimer") > 0);
        // Holding '5' runs the nitro while upgrades[2], the nitro count, stays 0.
        assertEquals(0, host.at(kart, "upgrades", 2));
        host.release('5');
        host.hold(Host.DOWN);
        host.waitFor("a stop", () -> host.num(kart, "speed") == 0);
        host.release(Host.DOWN);
        // A second hold of DOWN from a standstill reverses the car, so speed turns positive.
        host.hold(Host.DOWN);
        host.waitFor("reversing", () -> host.num(kart, "speed") > 0);
        host.release(Host.DOWN);

        // Heading 0 points the car left; from x 90 it drives into the wall, and fuel dropping
        // below 1000 marks the hit.
        host.set("Kart", "travelDirection", 0);              // to the left, into the wall
        host.set("Kart", "targetHeading", 0);
        host.moveCar(90, (int) host.num(kart, "posY"));
        host.hold(Host.UP);
        host.waitFor("the wall", () -> host.num(kart, "fuel") < 1000);
        host.release(Host.UP);
        assertTrue(host.num(kart, "posX") > 48);
    }
}

/*
 * Runs a single race through Host and checks traffic and police by reading and writing fields by
 * name. traffic returns the first filled slot among actors 1 to 10, and police makes a wave-2
 * actor with createActor and forces it into slot 5. The tests wait on the police state, 2 while
 * chasing and 3 once it gives up. They then check points, money, popup texts and spinLimit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class TrafficTest {

    private Object traffic(Host host) throws Exception {
        // Slot 0 is skipped, and null comes back when slots 1 to 10 are all empty.
        Object actors = host.get("GameScreen", "actors");
        for (int i = 1; i < 11; i++) {
            if (Array.get(actors, i) != null) {
                return Array.get(actors, i);
            }
        }
        return null;
    }

    /** A police car (wave 2) put in slot 5, at x, y. */
    static Object police(Host host, int x, int y) throws Exception {
        Object car = host.call("GameScreen", "createActor", (byte) 2, (short) x, (short) y, (short) 90);
        // Whatever actor was in slot 5 is overwritten.
        Array.set(host.get("GameScreen", "actors"), 5, car);
        return car;
    }

    @Test
    public void trafficFollowsTheRoadAndThePoliceChaseAndCanBeShakenOff() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        host.hold(Host.UP);
        host.waitFor("traffic", () -> traffic(host) != null);
        Object car = traffic(host);
        long y = host.num(car, "posY");
        // A posY drop of more than 16 means the car moved up the road, and heading 90 is the value
        // police() also passes to createActor.
        host.waitFor("the car to drive up the road", () -> host.num(car, "posY") < y - 16);
        assertEquals(90, host.num(car, "heading"));

        // Forward speeds are negative here, so this wait ends once held UP brings speed below
        // -300.
        host.waitFor("top speed", () -> host.num(host.player(), "speed") < -300);
        Object kart = host.player();
        Object police = police(host, (int) host.num(kart, "posX") + 8, (int) host.num(kart, "posY") + 8);
        host.waitFor("the chase", () -> host.num(police, "state") == 2);
        long points = host.num("Kart", "pointsTotal");
        // The police keeps its x but is put 200 above the kart, out of reach. Points were read
        // just before this, so the gain of at least 500 for shaking it off can be measured.
        host.place(police, (int) host.num(police, "posX"), (int) host.num(kart, "posY") - 200);
        host.waitFor("the police to give up", () -> host.num(police, "state") == 3);
        host.release(Host.UP);
        assertTrue(host.num("Kart", "pointsTotal") >= points + 500);
        assertEquals(host.text(29), host.get("GameScreen", "popupMessage"));
    }

    @Test
    public void theChasingPoliceFineAStoppedPlayerAndRammingThemSpinsTheKart() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        Object kart = host.player();
        int x = (int) host.num(kart, "posX");
        int y = (int) host.num(kart, "posY");
        Object police = police(host, x, y - 10);
        // The kart is standing still because no key is held yet. Setting state 2 starts the chase
        // directly.
        host.set(police, "cruiseSpeed", -320);
        host.set(police, "state", 2);
        host.waitFor("the police to catch the player", () -> (Boolean) host.get(kart, "exploding"));
        // Money is 100 at the start of this race and the fine takes 10, so the wait ends at 90.
        host.waitFor("the fine", () -> host.num("Kart", "money") == 100 - 10);
        String caught = String.valueOf(host.get("GameScreen", "popupMessage"));
        assertTrue(caught, caught.equals(host.text(26)) || caught.equals(host.text(27)) || caught.equals(host.text(28)));
        host.waitFor("the police to let go", () -> !(Boolean) host.get(kart, "exploding"));

        host.hold(Host.UP);
        host.waitFor("speed", () -> host.num(kart, "speed") < -300);
        // The kart is at speed, and this police is placed 16 above it and 2 to its right, so the
        // kart hits it. The hit shows as spinLimit set to 30.
        police = police(host, (int) host.num(kart, "posX") + 2, (int) host.num(kart, "posY") - 16);
        host.set(police, "state", 2);
        host.waitFor("the spin", () -> host.num("Kart", "spinLimit") == 30);
        host.release(Host.UP);
    }
}

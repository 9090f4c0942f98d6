/*
 * Checks how each kind of level ends: time running out, a missed target, the reverse and drift
 * levels, the downhill and duel levels, and the ways the car itself fails. Each case starts a
 * fresh host and reaches a race through a career or Host.singleRaceOn. It then forces the
 * situation by writing game fields, waits for screenState 2, and asserts raceResult and the menu
 * title shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** levelTypes: 3 is level 4, 1 is level 3, 2 is level 6, 4 is level 8, 5 is level 14, 6 is level 18. */
public class LevelGoalTest {

    /** Lets the level's time run out, and waits for the end of the race. */
    private static void timeUp(Host host, int seconds) throws Exception {
        // raceStart is moved back by the given seconds plus one more, so the game's clock finds
        // the time already spent; the tests pass 90 for level 6 and 120 for level 8.
        host.set("GameScreen", "raceStart", System.currentTimeMillis() - seconds * 1000L - 1000L);
        host.waitForTheEnd();
    }

    @Test
    public void aFailedRaceOffersARetryForALifeAndWithoutLivesEndsTheGame() throws Exception {
        Host host = Host.start(true);
        host.press(Host.FIRE, Host.FIRE);                    // a career, cup 1
        host.set("GameScreen", "level", 6);
        host.press(Host.FIRE);
        host.waitForRace();
        // With one life left, the retry below spends it and lives reads 0.
        host.set("Kart", "lives", 1);
        timeUp(host, 90);
        assertEquals(-40, host.menu());                      // failed: retry?
        // Time running out gives raceResult 4, and the retry screen's timer is counting.
        assertEquals(4, host.num("GameScreen", "raceResult"));
        assertTrue(host.num(host.screen(), "timer") > 0);
        host.press(Host.FIRE);                               // retry for a life
        host.waitForRace();
        assertEquals(0, host.num("Kart", "lives"));
        timeUp(host, 90);
        // With no life left, the retry screen is skipped: the results come first, then game over,
        // then the table.
        assertEquals(-38, host.menu());                      // no life left: the results
        host.press(Host.FIRE);
        assertEquals(-100, host.menu());                     // game over
        host.press(Host.FIRE);
        assertEquals(-18, host.menu());
    }

    @Test
    public void theRetryCountdownEndsTheGameWhenItRunsOut() throws Exception {
        Host host = Host.start(true);
        host.singleRaceOn(6);
        timeUp(host, 90);
        assertEquals(-40, host.menu());
        // Left alone, the retry countdown moves on to the results screen, and lives then reads -10
        // in this single race.
        host.waitFor("the countdown", () -> host.menu() == -38);
        assertEquals(-10, host.num("Kart", "lives"));
    }

    @Test
    public void aTargetLevelIsMissedWithoutItsTarget() throws Exception {
        Host host = Host.start(true);
        // Level 3 is a target level, so reaching the top without the target gives raceResult 5 and
        // the retry offer.
        host.singleRaceOn(3);
        host.finishAtTheTop();
        assertEquals(5, host.num("GameScreen", "raceResult"));
        assertEquals(-40, host.menu());
    }

    @Test
    public void theReverseLevelIsWonInReverseAndLostDrivingForward() throws Exception {
        Host host = Host.start(true);
        host.singleRaceOn(4);
        // Level 4 starts with travelDirection 270; placed at y 90 near the top, the car reaches
        // the finish by holding DOWN.
        assertEquals(270, host.num("Kart", "travelDirection"));
        host.moveCar(120, 90);
        host.hold(Host.DOWN);
        host.waitForTheEnd();
        host.release(Host.DOWN);
        assertEquals(0, host.num("GameScreen", "raceResult"));
        // Money goes from the starting 100 to 200 with the bonus level's prize.
        assertEquals(100 + 100, host.num("Kart", "money"));   // the bonus level's prize

        host = Host.start(true);
        host.singleRaceOn(4);
        host.hold(Host.UP);
        host.waitForTheEnd();
        host.release(Host.UP);
        // Driving forward ends with raceResult 7 and goes straight to the results, with no retry
        // screen.
        assertEquals(7, host.num("GameScreen", "raceResult"));
        assertEquals(-38, host.menu());                       // a bonus level costs no life
    }

    @Test
    public void theDriftLevelIsJudgedOnDriftPointsWhenTheTimeIsUp() throws Exception {
        Host host = Host.start(true);
        host.singleRaceOn(8);
        // Without drift points, level 8 ends with raceResult 8 when time is up; the second run
        // sets pointsByType[0] to 30000 and wins, raceResult 0.
        timeUp(host, 120);
        assertEquals(8, host.num("GameScreen", "raceResult"));

        host = Host.start(true);
        host.singleRaceOn(8);
        host.setAt("Kart", "pointsByType", 0, 30000);
        timeUp(host, 120);
        assertEquals(0, host.num("GameScreen", "raceResult"));
    }

    @Test
    public void theDownhillLevelEndsAtTheBottomAndTheDuelIsLostWhenTheRivalIsFirst() throws Exception {
        Host host = Host.start(true);
        host.singleRaceOn(14);
        // Level 14 starts near the top of the map, with posY under 128, and finishes at the
        // bottom, 72 px above mapHeightPx.
        assertTrue(host.num(host.player(), "posY") < 128);
        host.moveCar(120, (int) host.num("GameScreen", "mapHeightPx") - 72);
        host.hold(Host.UP);
        host.waitForTheEnd();
        host.release(Host.UP);
        assertEquals(0, host.num("GameScreen", "raceResult"));

        host = Host.start(true);
        host.singleRaceOn(18);
        // On duel level 18, sirenOn false puts the rival in its state at the top, so reaching the
        // top gives raceResult 3.
        host.set("Kart", "sirenOn", false);                  // what the rival does at the top
        host.finishAtTheTop();
        assertEquals(3, host.num("GameScreen", "raceResult"));
    }

    @Test
    public void theCarFailsWithADeadEngineAWreckOrNoMoneyForAFine() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        // engineHeat forced down to 10 ends the race with raceResult 1, the dead engine.
        host.set(host.player(), "engineHeat", 10);
        host.waitForTheEnd();
        assertEquals(1, host.num("GameScreen", "raceResult"));

        host = Host.start(true);
        host.startSingleRace();
        // respawnTimer 30 with fuel 0 ends the race as a wreck, raceResult 2.
        host.set(host.player(), "respawnTimer", 30);          // what a hit that ends the fuel does
        host.set(host.player(), "fuel", 0);
        host.waitForTheEnd();
        assertEquals(2, host.num("GameScreen", "raceResult"));

        host = Host.start(true);
        host.startSingleRace();
        host.set("Kart", "money", 5);
        Object kart = host.player();
        // A police car placed 10 px above the player and set to state 2, against only 5 money,
        // ends the race with raceResult 6.
        Object police = TrafficTest.police(host, (int) host.num(kart, "posX"), (int) host.num(kart, "posY") - 10);
        host.set(police, "state", 2);
        host.waitForTheEnd();
        assertEquals(6, host.num("GameScreen", "raceResult"));
    }
}

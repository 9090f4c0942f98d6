/*
 * Places the player's car on set spots of level 1's map with Host.moveCar and waits for each
 * pickup, collision or station to change the kart. It covers money, nitro and life pickups, and
 * towing an item, which unlocks the first bonus level and is delivered at the drop zone. It also
 * covers ramming an item, which costs points and shows a popup, oil that makes the car slide, and
 * stations that repair and cool while standing and bill when the car drives off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 holds every kind of pickup, item and station (see l.dat). */
public class PickupTest {

    @Test
    public void pickupsAndAnItemTowedToTheDropZoneThatUnlocksABonusLevel() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        Object kart = host.player();
        host.moveCar(120, 495);                                  // money
        // Money goes from 100 to 120 and the pickup is worth 200 points.
        host.waitFor("the money", () -> host.num("Kart", "money") == 120);
        assertEquals(200, host.num("Kart", "pointsTotal"));
        host.moveCar(120, 641);                                  // nitro
        host.waitFor("the nitro", () -> host.at(kart, "upgrades", 2) == 2);
        host.moveCar(136, 345);                                  // extra life
        host.waitFor("the life", () -> host.num("Kart", "lives") == 4);

        host.moveCar(88, 137);                                   // stopped beside the old map
        host.waitFor("the item in tow", () -> (Boolean) host.get(kart, "towing"));
        // Taking the item in tow adds 1000 points (200 to 1200), and delivering it adds 5000 more
        // (6200).
        assertEquals(1200, host.num("Kart", "pointsTotal"));
        assertTrue(((boolean[]) host.get("GameScreen", "bonusUnlocked"))[0]);
        host.moveCar(92, 212);                                   // stopped at the drop zone
        host.waitFor("the delivery", () -> host.get(kart, "towed") == null);
        assertEquals(6200, host.num("Kart", "pointsTotal"));
    }

    @Test
    public void rammingAnItemCostsFiveThousandAndOilMakesTheCarSlide() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        Object kart = host.player();
        host.moveCar(78, 500);
        // A speed of -200 drives the car up, toward smaller y.
        host.set(kart, "speed", -200);                    // up into the nitro can at the roadside
        host.waitFor("the hit", () -> host.num("Kart", "pointsTotal") == -5000);
        // The popup is text 39 with %0 replaced by text 49.
        assertEquals(host.text(39).replace("%0", host.text(49)), host.get("GameScreen", "popupMessage"));
        host.moveCar(120, 380);
        host.set(kart, "speed", -200);                    // over the oil
        host.waitFor("the slide", () -> (Boolean) host.get(kart, "sliding"));
    }

    @Test
    public void stationsRepairAndCoolForMoneySettledWhenTheCarDrivesOff() throws Exception {
        Host host = Host.start(true);
        host.startSingleRace();
        Object kart = host.player();
        host.set(kart, "fuel", 500);
        host.moveCar(92, 421);                                   // stopped at the repair pump
        // Standing at the pump raises fuel from 500 to at least 620.
        host.waitFor("repairs", () -> host.num(kart, "fuel") >= 620);
        host.moveCar(164, 331);                                  // stopped at the cooling pump
        host.set(kart, "engineHeat", 50000);
        host.waitFor("cooling", () -> host.num(kart, "engineHeat") >= 90000);
        // Nothing is charged while the car stands still; the charge is kept until it moves.
        assertEquals(100, host.num("Kart", "money"));            // nothing paid while standing
        long repairs = host.num("Kart", "repairSteps");
        long coolings = host.num("Kart", "coolingSteps");
        assertTrue(repairs >= 10 && coolings >= 8);
        // Moving off settles the charge, and chargePending then clears.
        host.set(kart, "speed", -100);
        host.waitFor("the bill", () -> !(Boolean) host.get("Kart", "chargePending"));
        // The bill uses integer division: 10 repairs cost 10 × 12 × 40 / 1000 = 4, 8 coolings cost
        // 8 × 5000 × 20 / 100000 = 8, so 100 - 4 - 8 = 88; the real counts are read above.
        assertEquals(100 - repairs * 12 * 40 / 1000 - coolings * 5000 * 20 / 100000, host.num("Kart", "money"));
    }
}

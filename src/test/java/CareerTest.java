/*
 * Drives careers through the real game with Host: a fresh career finishes level 1 into the garage,
 * and a restart that keeps the record store is offered the saved level. Each step presses keys,
 * then reads the current menu's title text id or a game field by reflection, so the assertions
 * follow the exact order of screens the game shows. The garage tests buy upgrades against prices
 * and money, then check the car in the next race. The tier test sets level 5 before racing, so the
 * win lands on level 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerTest {

    @Test
    public void levelAfterLevelIsSavedContinuedLaterAndEndsWithTheCup() throws Exception {
        // A fresh start drops the record store of earlier tests, so there is no saved career yet.
        Host host = Host.start(true);
        host.press(Host.FIRE);
        assertEquals(-91, host.menu());                      // no career yet: choose a cup
        host.press(Host.FIRE);
        assertEquals(-90, host.menu());
        assertEquals(1, host.num("GameScreen", "level"));
        host.press(Host.FIRE);
        // finishAtTheTop puts the car near the top, holds UP and returns once screenState is back
        // to 2, the results.
        host.waitForRace();
        host.finishAtTheTop();
        assertEquals(-38, host.menu());
        host.press(Host.FIRE);
        assertEquals(-36, host.menu());                      // level complete
        host.press(Host.FIRE);
        assertEquals(-35, host.menu());                      // garage
        // Leaving the garage shows the next level's intro, and level already reads 2 because
        // finishing level 1 advanced it.
        host.press(Host.SOFT_RIGHT);
        assertEquals(-90, host.menu());
        assertEquals(2, host.num("GameScreen", "level"));
        host.press(Host.FIRE);
        host.waitForRace();

        // start(false) hands the new emulator the record store used above, so the save written
        // after level 1 is read back.
        host = Host.start(false);
        host.press(Host.FIRE);
        assertEquals(-92, host.menu());                      // the career menu: new, cup 1 [L2], cup 2
        // savedLevels[0] is the first cup's entry, holding 2, the level reached.
        assertEquals(2, host.at(host.player(), "savedLevels", 0));
        // DOWN moves from the new-career entry to cup 1, which resumes at level 2 with lives back
        // at 3.
        host.press(Host.DOWN, Host.FIRE);
        assertEquals(-90, host.menu());
        assertEquals(2, host.num("GameScreen", "level"));
        assertEquals(3, host.num("Kart", "lives"));

        // The write lands while the intro shows and before FIRE starts the race, so this single
        // win ends the cup.
        host.set("GameScreen", "level", 10);                 // the cup's last level
        host.press(Host.FIRE);
        host.waitForRace();
        host.finishAtTheTop();
        // A single FIRE past the results leads to the cup-complete screen, not to the
        // level-complete and garage screens seen after level 1.
        host.press(Host.FIRE);
        assertEquals(-29, host.menu());                      // cup complete
        assertEquals(10, host.at(host.player(), "maxLevels", 0));
        host.press(Host.FIRE);
        assertEquals(-18, host.menu());                      // the career table
        // menuItems[11] holds -118, the value HighScoreTest also reads after LEFT brings back the
        // career table.
        assertEquals(-118, ((byte[]) host.get(host.screen(), "menuItems"))[11]);
    }

    @Test
    public void theGarageSellsWhileMoneyAndTheLevelsCapAllowAndTheCarFollows() throws Exception {
        // careerToGarage leaves the game on the garage with the engine slot selected and the
        // starting 100 money.
        Host host = Host.start(true);
        host.careerToGarage();
        Object kart = host.player();
        Object screen = host.screen();
        assertEquals(100, host.num("Kart", "money"));
        assertEquals(100, host.at(kart, "prices", 0));
        // The engine's price of 100 takes the whole purse, so the second FIRE buys nothing and
        // upgrades[0] stays 1.
        host.press(Host.FIRE, Host.FIRE);                    // buy the engine, then no money left
        assertEquals(0, host.num("Kart", "money"));
        assertEquals(1, host.at(kart, "upgrades", 0));
        // With 1000 money, RIGHT moves to handling: two buys at 80 then 100 succeed and the third
        // is refused at the cap, leaving 1000 - 80 - 100 = 820.
        host.set("Kart", "money", 1000);
        host.press(Host.RIGHT, Host.FIRE, Host.FIRE, Host.FIRE); // handling: two, then the tier-1 cap
        // The refused buy shows as -32 in menuItems[11] instead of a third upgrade.
        assertEquals(-32, ((byte[]) host.get(screen, "menuItems"))[11]);
        assertEquals(2, host.at(kart, "upgrades", 1));
        assertEquals(1000 - 80 - 100, host.num("Kart", "money"));
        // A capped upgrade reads price -1.
        assertEquals(-1, host.at(kart, "prices", 1));
        host.press(Host.RIGHT, Host.FIRE);                   // nitro
        assertEquals(1, host.at(kart, "upgrades", 2));
        // SOFT_RIGHT leaves the garage and FIRE starts the race, where the bought upgrades show on
        // the car.
        host.press(Host.SOFT_RIGHT, Host.FIRE);
        host.waitForRace();
        // Forward speeds are negative, so the expected cruise speed is -(352 + 16) = -368 and the
        // turn angle 4 + 2 = 6.
        assertEquals(-(352 + 16), host.num(kart, "cruiseSpeed"));
        assertEquals(4 + 2, host.num(kart, "turnAngle"));
    }

    @Test
    public void levelsOfTierTwoDoublePricesAndMoneyAndRaiseTheGaragesCap() throws Exception {
        Host host = Host.start(true);
        // Career, then cup 1, stopping on level 1's intro; level is then set to 5 so the win is on
        // level 5.
        host.press(Host.FIRE, Host.FIRE);
        host.set("GameScreen", "level", 5);
        host.press(Host.FIRE);
        host.waitForRace();
        host.finishAtTheTop();
        // levelTier already reads 2 on the results screen, because the next level is 6.
        assertEquals(2, host.num("GameScreen", "levelTier"));   // level 6 is of tier 2
        host.press(Host.FIRE, Host.FIRE);
        Object kart = host.player();
        assertEquals(6, host.num("GameScreen", "level"));
        // At tier 2 an engine costs 200, double the 100 of tier 1, and nitro costs 100.
        assertEquals(2, host.at(kart, "upgrades", 0));          // level 6 starts with two of each
        assertEquals(200, host.at(kart, "prices", 0));
        assertEquals(100, host.at(kart, "prices", 2));
        host.set("Kart", "money", 1000);
        // The presses end on the engine slot: buys at 200 and 280 take upgrades[0] from 2 to 4,
        // the third FIRE is refused at the raised cap, and 1000 - 200 - 280 = 520 remains.
        host.press(Host.LEFT, Host.RIGHT, Host.FIRE, Host.FIRE, Host.FIRE);
        assertEquals(4, host.at(kart, "upgrades", 0));
        assertEquals(1000 - 200 - 280, host.num("Kart", "money"));
        host.press(Host.SOFT_RIGHT, Host.FIRE);
        host.waitForRace();
        host.moveCar(120, 641);                                  // money, in the first band
        // The pickup adds 40, twice the 20 that PickupTest sees on level 1, so 520 becomes 560.
        host.waitFor("the money", () -> host.num("Kart", "money") == 520 + 40);
    }
}

/*
 * Starts the game through Host and checks the state it reaches. The first test reads the menu, a
 * text and GameScreen's sound and score fields just after start. The second builds a changed
 * sd.dat in a temp folder, starts the game with that folder first on the path, and checks that a
 * kind with several frames loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheMainMenuWithSettingsAndScoresLoaded() throws Exception {
        Host host = Host.start(true);
        assertEquals(-93, host.menu());
        assertEquals("Career", host.text(-118));
        assertNotNull(host.get("GameScreen", "sounds"));
        assertEquals(true, host.get("GameScreen", "soundOn"));
        assertEquals("---", ((String[]) host.get("GameScreen", "scoreNames"))[0]);
    }

    @Test
    public void spriteDataLoadsWhenAKindHasSeveralFrames() throws Exception {
        byte[] shipped = Files.readAllBytes(Paths.get("target/classes/sd.dat"));
        ByteArrayOutputStream sd = new ByteArrayOutputStream();
        sd.write(shipped, 0, 675);                           // the kind count and the car's 24 frames
        for (int at = 675; at < shipped.length; at += 10) {  // each other kind's one frame, given twice
            sd.write(new byte[] { 0, 2 });
            sd.write(shipped, at + 2, 8);
            sd.write(shipped, at + 2, 8);
        }
        Path folder = Files.createTempDirectory("sd");
        Files.write(folder.resolve("sd.dat"), sd.toByteArray());
        // The temp folder comes first in the path list, so its sd.dat is found before the one in
        // target/classes.
        Host host = Host.start(true, folder + File.pathSeparator + "target/classes");
        // A frame's 8 bytes appear as 4 shorts in frameTable, so kind 11's two copies give 8
        // entries, and entries 0 and 3 equal entries 4 and 7.
        short[] pickup = ((short[][]) host.get("Sprite", "frameTable"))[11];
        assertEquals(8, pickup.length);
        assertEquals(pickup[0], pickup[4]);
        assertEquals(pickup[3], pickup[7]);
    }
}

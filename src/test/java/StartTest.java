import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
}

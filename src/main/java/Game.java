/*
 * Wires the game canvas into the MIDlet lifecycle: construction sets up scores, then builds and
 * starts the GameScreen, and startApp shows it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

    Display display = Display.getDisplay(this);
    GameScreen canvas;

    public Game() {
        GameScreen.initScores("tsbase", (byte) 10, (byte) 20);
        canvas = new GameScreen(this);
        canvas.start();
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopAllSounds();
        if (unconditional) {
            // Only an unconditional destroy clears the shared running flag, then pauses 100 ms
            // before dropping the canvas.
            GameScreen.running = false;
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            this.canvas = null;
            System.gc();
        }
    }

    public void pauseApp() {
        this.canvas.hideNotify();
    }

    public void quit() {
        // destroyApp(true) runs first, so the full cleanup happens before the platform is told the
        // MIDlet is gone.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}

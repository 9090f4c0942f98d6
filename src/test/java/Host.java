import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real Game in MicroEmulator's headless host, presses keys through the host's display as
 * a player does, and reads the game's state through the MIDlet's own class loader.
 */
public class Host {

    /**
     * Negative codes are the device's game keys. Digits are sent as their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Static, so a start without fresh gets the records saved by an earlier start.
     */
    private static RecordStoreManager store;
    private final ClassLoader loader;

    private Host(ClassLoader loader) {
        this.loader = loader;
    }

    /** A new start of the MIDlet; fresh keeps no record store from an earlier start. */
    public static Host start(boolean fresh) throws Exception {
        return start(fresh, "target/classes");
    }

    /** A new start whose classes and resources are looked up along the given class path. */
    public static Host start(boolean fresh, String appClassPath) throws Exception {
        Headless headless = new Headless();
        // Headless keeps its Common in a private field.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        // "--rms memory" keeps records only in memory, so the kept manager is what carries them
        // across starts.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath",
                appClassPath, "Game"));
        common.initParams(args, new DeviceEntry("Phone 96 x 65", null, "phone/device.xml", true, false), J2SEDevice.class);
        // The first start is always fresh, as there is no store to reuse.
        if (fresh || store == null) {
            store = common.getRecordStoreManager();
        } else {
            common.setRecordStoreManager(store);
        }
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Host host = new Host(midlet.getClass().getClassLoader());
        // The main menu counts only once its items are set and the intro is over.
        host.waitFor("the main menu", () -> host.num("GameScreen", "screenState") == 2
                && host.get(host.screen(), "menuItems") != null && host.num(host.screen(), "introDone") == 0);
        return host;
    }

    /** Presses and releases a key (a negative key code or a digit character). */
    public void press(int key) throws Exception {
        hold(key);
        release(key);
        // Waits for the menu to be drawn, so the next key does not reach a menu still being built.
        // It also stops waiting once the game has left or no menu shows.
        waitFor("the menu to be drawn", () -> !running() || num("GameScreen", "screenState") != 2
                || (Boolean) get("GameScreen", "menuDrawn"));
    }

    /** Whether the game is still the MIDlet the host shows. */
    public static boolean running() {
        // After Exit, the host's current MIDlet is no longer Game.
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game");
    }

    public void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        handled();
    }

    public void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        handled();
    }

    /** Waits until the host has handled the events sent so far, then a frame more. */
    private void handled() throws Exception {
        // An array, so the lambda can set it.
        final boolean[] done = { false };
        // callSerially runs after the events queued before it, so once done is set the key has
        // been handled.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> done[0] = true);
        waitFor("the host", () -> done[0] || !running());
        // About a frame more, so the game loop sees the key too.
        Thread.sleep(60);
    }

    public void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A condition fails after 30 seconds and is polled every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public Class<?> type(String name) throws Exception {
        // Loaded through the MIDlet's loader. A class from the test's own class path would have
        // statics of its own.
        return Class.forName(name, true, loader);
    }

    /** A field of a game class (static) or of a game object. */
    public Object get(Object owner, String name) throws Exception {
        Field field = field(owner, name);
        return field.get(instance(owner));
    }

    public long num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).longValue();
    }

    public void set(Object owner, String name, Object value) throws Exception {
        Field field = field(owner, name);
        Class<?> t = field.getType();
        Object v = value;
        if (value instanceof Number) {
            Number n = (Number) value;
            // Field.set widens numbers but never narrows them, so the value is boxed as the
            // field's own type.
            v = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                    : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
        }
        field.set(instance(owner), v);
    }

    public long at(Object owner, String name, int index) throws Exception {
        return ((Number) Array.get(get(owner, name), index)).longValue();
    }

    public void setAt(Object owner, String name, int index, long value) throws Exception {
        Object array = get(owner, name);
        Class<?> t = array.getClass().getComponentType();
        // As in set. Component types other than byte, short and boolean take an int.
        Array.set(array, index, t == byte.class ? (Object) (byte) value : t == short.class ? (Object) (short) value
                : t == boolean.class ? (Object) (value != 0) : (Object) (int) value);
    }

    /** Calls a method of a game class (static) or object, found by name and argument count. */
    public Object call(Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = classOf(owner); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method of that name and argument count is called. Overloads of equal
                // count are not told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(instance(owner), args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object screen() throws Exception {
        return get(MIDletBridge.getCurrentMIDlet(), "canvas");
    }

    public Object player() throws Exception {
        return get("GameScreen", "player");
    }

    /** The text id of the current menu's title row. */
    public int menu() throws Exception {
        // Row 0 of menuItems is the title, a negative text id.
        return ((byte[]) get(screen(), "menuItems"))[0];
    }

    public String text(int id) throws Exception {
        return (String) call("GameScreen", "getText", id);
    }

    /** From the main menu: a single race on the first level with the first car, until it runs. */
    public void startSingleRace() throws Exception {
        singleRaceOn(1);
    }

    /** From the main menu: a single race on the given level (any level, reached or not). */
    public void singleRaceOn(int level) throws Exception {
        // Single race, then the first level and car. The level is set on its intro, after the
        // chooser, so locked levels can be raced too.
        press(DOWN, FIRE, FIRE);
        set("GameScreen", "level", level);
        press(FIRE);
        waitForRace();
    }

    /** From the main menu: a new career in cup 1, through level 1 into the garage. */
    public void careerToGarage() throws Exception {
        press(FIRE, FIRE);                                   // Career, cup 1
        press(FIRE);                                         // start level 1
        waitForRace();
        finishAtTheTop();
        press(FIRE, FIRE);                                   // results, level complete
    }

    /** Waits until a race runs. */
    public void waitForRace() throws Exception {
        waitFor("the race", () -> num("GameScreen", "screenState") == 0 && num("GameScreen", "countdown") == 0);
    }

    /** Puts a car (or any sprite) at x, y, in pixels and in the game's fixed point. */
    public void place(Object sprite, int x, int y) throws Exception {
        set(sprite, "fixedX", x << 13);
        set(sprite, "fixedY", y << 13);
        set(sprite, "posX", x);
        set(sprite, "posY", y);
    }

    /** Puts the player's car at x, y and lets the game take it from there. */
    public void moveCar(int x, int y) throws Exception {
        Object kart = player();
        // Placed again until the car is within 8 px of x, y.
        do {
            place(kart, x, y);
            Thread.sleep(30);  // the game may have been moving it from where it was: then again
        } while (Math.abs(num(kart, "posY") - y) > 8 || Math.abs(num(kart, "posX") - x) > 8);
    }

    /** Waits until the race has ended and a menu shows. */
    public void waitForTheEnd() throws Exception {
        waitFor("the race to end", () -> num("GameScreen", "screenState") == 2);
    }

    /** Drives the last stretch to the top and waits for the results. */
    public void finishAtTheTop() throws Exception {
        // y 72 is the last stretch before the top. x is kept to stay on the road.
        moveCar((int) num(player(), "posX"), 72);
        hold(UP);
        waitForTheEnd();
        release(UP);
    }

    /** A game class's name stands for its static members, any other owner for its own. */
    private Class<?> classOf(Object owner) throws Exception {
        // A class name stands for statics, found through the MIDlet's loader.
        return owner instanceof String ? type((String) owner) : owner.getClass();
    }

    private static Object instance(Object owner) {
        // Null is the instance for static fields and methods.
        return owner instanceof String ? null : owner;
    }

    private Field field(Object owner, String name) throws Exception {
        // Superclasses are searched too, for inherited fields.
        for (Class<?> c = classOf(owner); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

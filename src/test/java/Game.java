import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs GameMIDlet in MicroEmulator without a window; the game's classes and statics live in the
// emulator's MIDlet class loader, so the tests reach them by name.
public class Game {
    interface Condition {
        boolean met() throws Exception;
    }

    static ClassLoader loader;
    static Object hero;

    /**
     * markerState is set last in startGame, so once it appears the hero exists too.
     */
    static void start(int heroKey) throws Exception {
        Headless.main(new String[] {"GameMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() != null);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        press(heroKey);
        waitFor(() -> get("GameCanvas", "markerState") != null);
        hero = get("GameCanvas", "hero");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static int keyCode(int gameAction) {
        // Key codes differ by device, so they come from the canvas.
        return ((Canvas) display().getCurrent()).getKeyCode(gameAction);
    }

    static void press(int keyCode) throws Exception {
        // 120 ms spans more than two of the game loop's 50 ms sleeps, so an update sees the key.
        hold(keyCode, 120);
    }

    static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 25 ms for up to 400 tries, about 10 s, then checks once more.
        for (int i = 0; i < 400 && !condition.met(); i++) {
            Thread.sleep(25);
        }
        if (!condition.met()) {
            throw new AssertionError("timed out");
        }
    }

    // owner: an object, or the name of a game class for a static field
    static Object get(Object owner, String name) throws Exception {
        // getField finds only public fields.
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        // Only for int fields; byte fields come back as Byte.
        return ((Integer) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    // A static method, or with "<init>" a constructor, taking one int
    static Object call(String className, String method, int arg) throws Exception {
        Class<?> c = loader.loadClass(className);
        if (method.equals("<init>")) {
            return c.getConstructor(int.class).newInstance(arg);
        }
        return c.getMethod(method, int.class).invoke(null, arg);
    }

    // Holds a game action's key until the condition is met
    static void walkUntil(int gameAction, Condition condition) throws Exception {
        display().keyPressed(keyCode(gameAction));
        waitFor(condition);
        display().keyReleased(keyCode(gameAction));
        Thread.sleep(120);
    }

    static void placeHero(int x, int y, int facing) throws Exception {
        set(hero, "offsetX", x);
        set(hero, "dragX", x);
        set(hero, "offsetY", y);
        set(hero, "dragY", y);
        set(hero, "facing", facing);
    }

    private static Field field(Object owner, String name) throws Exception {
        // Classes come from the emulator's loader; the test's own would give copies with separate
        // statics.
        Class<?> c = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass();
        return c.getField(name);
    }
}

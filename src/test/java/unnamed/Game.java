package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts mee.GameMIDlet in MicroEmulator without a window (org.microemu.app.Headless: the same MIDlet
 * class loader and resource rewrite as the emulator's window), presses phone keys on the game canvas and reads
 * its fields. Each start makes a new MIDlet, with its own classes and statics, and ends the one before.
 */
public class Game {
    /**
     * Passed as they are to keyPressed, so they must match the codes the canvas compares against;
     * other keys such as '*' can be pressed by their char value.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public final ClassLoader loader;
    public final Class canvasClass;
    public final Object canvas;

    private Game(Object midlet) throws Exception {
        // Game classes must come from the MIDlet's own loader. The same names loaded by the test's
        // loader would be other classes, with statics of their own.
        loader = midlet.getClass().getClassLoader();
        canvasClass = loader.loadClass("unnamed.GameCanvas");
        Object instance = null;
        // Polls for up to 100 × 50 ms = 5 s for the canvas to publish its static instance. If it
        // never does, canvas stays null and every later call fails.
        for (int i = 0; i < 100 && instance == null; i++) {
            Thread.sleep(50);
            instance = canvasClass.getField("instance").get(null);
        }
        canvas = instance;
    }

    /** Starts the game and waits for the logo. */
    public static Game start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "320", "240", "mee.GameMIDlet"});
        // Taken right after start, so this is the MIDlet that was just started.
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and goes to the title menu: logo (fire skips), music prompt (left soft: on), prologue (right soft). */
    public static Game title() throws Exception {
        Game game = start();
        // Each await confirms the screen has changed before the next press. A press sent too early
        // would reach the screen before.
        game.press(FIRE);
        game.await(38);
        game.press(SOFT1);
        game.await(39);
        game.press(SOFT2);
        game.await(101);
        game.await("titleMenuReady", Boolean.TRUE);
        return game;
    }

    /** A key press and release, then two frames for the game loop to take it. */
    public void press(int keyCode) throws Exception {
        call("keyPressed", new Object[] {new Integer(keyCode)});
        // The key stays down for 120 ms so at least one frame sees it held.
        Thread.sleep(120);
        call("keyReleased", new Object[] {new Integer(keyCode)});
        Thread.sleep(200);
    }

    public int state() throws Exception {
        return ((Integer) get("gameState")).intValue();
    }

    public void await(int state) throws Exception {
        await("gameState", new Integer(state));
    }

    /** Waits up to 10 s for a field of the canvas to hold a value. */
    public void await(String field, Object value) throws Exception {
        await(canvas, field, value);
    }

    /** A field of the canvas (or a static one of GameCanvas), private ones included. */
    public Object get(String name) throws Exception {
        return get(canvas, name);
    }

    public void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    public int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    /** A field of any game object, inherited and private ones included. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // This loop has no end test. It ends by returning, or by throwing once Object, which has
        // no superclass, has been searched. The search starts at the runtime class, so a field
        // hidden in a subclass wins over the superclass one.
        for (Class c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method of the canvas by name (the first one with that name and number of arguments). */
    public Object call(String name, Object[] args) throws Exception {
        return call(canvas, name, args);
    }

    /**
     * Only the name and the argument count are matched. Among same-count overloads, the first in
     * getDeclaredMethods order is called. Integer arguments reach int parameters unboxed by
     * invoke.
     */
    public static Object call(Object target, String name, Object[] args) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Holds a key down for a time (the hero walks while an arrow is held). */
    public void hold(int keyCode, long millis) throws Exception {
        call("keyPressed", new Object[] {new Integer(keyCode)});
        Thread.sleep(millis);
        call("keyReleased", new Object[] {new Integer(keyCode)});
        Thread.sleep(200);
    }

    /** New game from the title: 游戏开始, the wipe-in to the first map, and its start script (story page, the hero
     *  appears and speaks; right soft skips both). */
    public static Game newGame() throws Exception {
        Game game = title();
        game.press(FIRE);
        game.await(1510);                                        // the opening's story page
        game.press(SOFT2);
        game.await("dialogOpen", Boolean.TRUE);                  // the hero speaks
        game.press(SOFT2);
        game.await(game.get("hero"), "visible", Boolean.TRUE);
        game.await(((Object[]) game.get("missions"))[3], "state", new Integer(2));
        game.await("hotspotsEnabled", Boolean.TRUE);            // the start script has ended
        return game;
    }

    /** Waits up to 10 s for a field of a game object to hold a value. */
    public void await(Object target, String field, Object value) throws Exception {
        // 200 × 50 ms = 10 s. The match uses equals, so the value must be boxed in the field's
        // type, and a null value throws.
        for (int i = 0; i < 200 && !value.equals(get(target, field)); i++) {
            Thread.sleep(50);
        }
        // The field is read again after the loop, so a value reached on the last sleep still
        // passes.
        if (!value.equals(get(target, field))) {
            throw new AssertionError(field + " is " + get(target, field) + ", not " + value);
        }
    }

    /** A static field of another game class, e.g. ("Hero", "money") for the money. */
    public Object getStatic(String className, String name) throws Exception {
        // Loaded through the running MIDlet's loader, so this is that MIDlet's static. After
        // another start, this Game still reads the old MIDlet's statics.
        Field f = loader.loadClass("unnamed." + className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public void setStatic(String className, String name, Object value) throws Exception {
        Field f = loader.loadClass("unnamed." + className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The money. */
    public int money() throws Exception {
        return ((Integer) getStatic("Hero", "money")).intValue();
    }

    /** How many of an item the bag holds, in its list "items" (consumables) or "equipmentList". */
    public int count(String list, Object item) throws Exception {
        Vector stacks = (Vector) get(get("inventory"), list);
        for (int i = 0; i < stacks.size(); i++) {
            // Matched by identity: the item must be the very object from the game's own tables.
            if (get(stacks.elementAt(i), "item") == item) {
                return ((Integer) get(stacks.elementAt(i), "count")).intValue();
            }
        }
        return 0;
    }

    /** Puts the hero at a pixel position (the map and camera stay). */
    public Object placeHero(int x, int y) throws Exception {
        Object hero = get("hero");
        call(hero, "setPosition", new Object[] {new Integer(x), new Integer(y)});
        return hero;
    }

    /** Runs a probe (a Callable of the test sources) inside the game's class loader, beside the running game. */
    public Object probe(String probeClass) throws Exception {
        // Loaded by the game's loader, so the game classes the probe names are the running game's.
        // The probe needs a public no-argument constructor.
        return ((Callable) loader.loadClass(probeClass).newInstance()).call();
    }
}

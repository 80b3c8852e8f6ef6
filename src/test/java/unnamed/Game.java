package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts mee.GameMIDlet in MicroEmulator without a window (org.microemu.app.Headless: the same MIDlet
 * class loader and resource rewrite as the emulator's window), presses phone keys on the game canvas and reads
 * its fields. Each start makes a new MIDlet, with its own classes and statics, and ends the one before.
 */
public class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public final ClassLoader loader;
    public final Class canvasClass;
    public final Object canvas;

    private Game(Object midlet) throws Exception {
        loader = midlet.getClass().getClassLoader();
        canvasClass = loader.loadClass("unnamed.GameCanvas");
        Object instance = null;
        for (int i = 0; i < 100 && instance == null; i++) {
            Thread.sleep(50);
            instance = canvasClass.getField("instance").get(null);
        }
        canvas = instance;
    }

    /** Starts the game and waits for the logo. */
    public static Game start() throws Exception {
        Headless.main(new String[] {"mee.GameMIDlet"});
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and goes to the title menu: logo (fire skips), music prompt (left soft: on), prologue (right soft). */
    public static Game title() throws Exception {
        Game game = start();
        game.press(FIRE);
        game.await(38);
        game.press(SOFT1);
        game.await(39);
        game.press(SOFT2);
        game.await(101);
        game.await("paused", Boolean.TRUE);
        return game;
    }

    /** A key press and release, then two frames for the game loop to take it. */
    public void press(int keyCode) throws Exception {
        call("keyPressed", new Object[] {new Integer(keyCode)});
        Thread.sleep(120);
        call("keyReleased", new Object[] {new Integer(keyCode)});
        Thread.sleep(200);
    }

    public int state() throws Exception {
        return ((Integer) get("state2")).intValue();
    }

    public void await(int state) throws Exception {
        await("state2", new Integer(state));
    }

    /** Waits up to 10 s for a field of the canvas to hold a value. */
    public void await(String field, Object value) throws Exception {
        for (int i = 0; i < 200 && !value.equals(get(field)); i++) {
            Thread.sleep(50);
        }
        if (!value.equals(get(field))) {
            throw new AssertionError(field + " is " + get(field) + ", not " + value);
        }
    }

    /** A field of the canvas (or a static one of GameCanvas), private ones included. */
    public Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private Field field(String name) throws Exception {
        Field f = canvasClass.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of the canvas by name (the first one with that name and number of arguments). */
    public Object call(String name, Object[] args) throws Exception {
        for (Class c = canvasClass; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(canvas, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs a probe (a Callable of the test sources) inside the game's class loader, beside the running game. */
    public Object probe(String probeClass) throws Exception {
        return ((Callable) loader.loadClass(probeClass).newInstance()).call();
    }
}

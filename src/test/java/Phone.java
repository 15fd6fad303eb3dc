/*
 * Starts the game in MicroEmulator's headless phone, with an in-memory record store and the system
 * class loader, and hands tests a clock and keys they run by hand. Each key press is a press, a
 * release and a paint. Each tick runs the canvas's TimerTask once and then paints onto a private
 * 176x208 off-screen image, so nothing depends on wall time once stopTimer has cancelled the
 * scheduled task. Canvas fields are read and written by reflection, and private methods are called
 * by name and argument count. A separate RecordManager shares the emulated store with the game.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless phone, as the phone itself starts it,
 * and presses its keys. The canvas's own timer can be stopped so that ticks and paints run by hand.
 */
public class Phone {
    /**
     * Key codes as the canvas receives them: negative values for the arrows, select and soft keys,
     * and 53 for FIRE.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53;
    /**
     * Values of the canvas's screenState field, for comparison with state().
     */
    static final int SPLASH = 0, MENU = 1, LEVEL_MAP = 2, GAME = 3, OPTIONS = 4, HELP = 5, ABOUT = 6, PAUSED = 7,
            STAGE_CLEAR = 8, SUMMARY = 9, FINAL = 10, GAME_OVER = 11, HIGH_SCORES = 12;

    final GameMIDlet midlet;
    final BrickGameCanvas canvas;
    /**
     * Saves made through this manager are seen by the game, and the game's saves can be read back
     * through it.
     */
    final RecordManager records = new RecordManager();
    /**
     * Off-screen graphics that every tick and key press paints to, so paint runs without a visible
     * display.
     */
    private final Graphics screen;

    /** A fresh phone with an empty record store, its game on the main menu, ticked by hand. */
    static Phone onMenu() {
        // The timer is cancelled before any tick, so the whole path from splash to menu runs under
        // tickUntil.
        Phone phone = new Phone();
        phone.stopTimer();
        phone.tickUntil(() -> phone.state() == MENU);
        return phone;
    }

    /** A new game at level 1, stage 1, the ball still on the paddle. */
    static Phone inPlay() {
        Phone phone = onMenu();
        // With empty records, the first SELECT opens the map from New Game at level 0, and the
        // second starts that level.
        phone.press(SELECT, SELECT);
        return phone;
    }

    Phone() {
        // A phone loads the game's classes anew for each start; with the system class loader their
        // statics stay, so the instance a destroyed game left behind is dropped here.
        try {
            Field instance = GameMIDlet.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The arguments pick a memory-backed record store, load the midlet with the system class
        // loader so tests share its classes and statics, and name the midlet class to start.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // The display has no current screen until the game sets one, so the canvas is read only
        // after waiting, under the 10 s deadline.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (BrickGameCanvas) Display.getDisplay(midlet).getCurrent();
        screen = Image.createImage(176, 208).getGraphics();
    }

    /**
     * Used by restart to wrap a canvas built directly on the running midlet, without starting the
     * emulator again.
     */
    private Phone(GameMIDlet midlet, BrickGameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        screen = Image.createImage(176, 208).getGraphics();
    }

    /** The game started again on the same phone, with the record store as it was left. */
    Phone restart() {
        // The old canvas's task is cancelled first, so only the new canvas is driven from here on.
        stopTimer();
        Phone phone = new Phone(midlet, new BrickGameCanvas(midlet));
        phone.stopTimer();
        phone.tickUntil(() -> phone.state() == MENU);
        return phone;
    }

    /**
     * Cancelling is idempotent: a second cancel just returns false.
     */
    void stopTimer() {
        ((TimerTask) get("tickTask")).cancel();
    }

    /** One timer tick and the repaint it asks for. */
    void tick() {
        ((TimerTask) get("tickTask")).run();
        // A paint follows every run, so work done while painting keeps step with the ticks.
        canvas.paint(screen);
    }

    void tick(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    /**
     * The condition is checked before each tick, so no tick runs if it already holds. After 2000
     * ticks the helper fails instead of looping forever.
     */
    void tickUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 2000) throw new AssertionError("not reached in 2000 ticks");
            tick();
        }
    }

    /** Waits for the canvas's own timer, with a deadline. */
    static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms against a 10 s deadline on the wall clock. It is meant for waits on
        // startup or on the canvas's real timer.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void press(int... keys) {
        for (int key : keys) {
            // Every key is released before the next is pressed. A held key can therefore be seen
            // only when a test calls keyPressed on its own.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            canvas.paint(screen);
        }
    }

    int state() {
        // Number.intValue reads the field whether it is declared as byte, short or int.
        return ((Number) get("screenState")).intValue();
    }

    int num(String field) {
        return ((Number) get(field)).intValue();
    }

    GameData ball() {
        // Slot 0 of pieces is the main ball, and it reads null while that ball is lost.
        return ((GameData[]) get("pieces"))[0];
    }

    /** Puts the ball at (x, y) on a new straight path in direction 0..11. */
    void placeBall(int x, int y, int direction) {
        // Setting both the start and the current position and zeroing elapsedTime starts a fresh
        // path from (x, y), so the next move is computed from there.
        GameData ball = ball();
        ball.startX = ball.x = x;
        ball.startY = ball.y = y;
        ball.elapsedTime = 0;
        ball.direction = (byte) direction;
    }

    ResourceManager assets() {
        return (ResourceManager) get("assets");
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes the first declared method whose name and parameter count match, without looking at
     * types. Method.invoke unboxes and widens the arguments, so callers cast to byte where a
     * method takes a byte.
     */
    Object call(String name, Object... args) {
        try {
            for (Method m : BrickGameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on BrickGameCanvas itself, not inherited
        // ones.
        Field f = BrickGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

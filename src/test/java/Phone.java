import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet Main in MicroEmulator headless, in this JVM, and drives it as the phone does:
 * keys through the canvas, commands through the emulator's display, one game tick at a time.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;

    private Phone() {
    }

    /** Starts the MIDlet once in this JVM and waits for its first screen. */
    static void start() {
        if (Main.canvas == null) {
            Thread emulator = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "Main"}));
            emulator.setDaemon(true);
            emulator.start();
        }
        waitFor("the splash", () -> Main.canvas != null && GameCanvas.screen >= 0);
    }

    /** Starts the MIDlet, skips the splash and the intro and waits for the main menu. */
    static void toMainMenu() {
        start();
        tap(FIRE);
        waitFor("the intro", () -> GameCanvas.screen == 2);
        tap(FIRE);
        waitFor("the main menu", () -> GameCanvas.screen == 3);
    }

    /** From the main menu: 开始游戏, level n (from 1), and past the help pages before level 1. */
    static void startLevel(int n) {
        tap(FIRE);
        for (int i = 1; i < n; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        if (n == 1) {
            waitFor("the help pages", () -> GameCanvas.screen == 5);
            tap(RIGHT_SOFT);
        }
        waitFor("level " + n + " in play", () -> GameCanvas.screen == 6 && GameScreen.currentScreen == 1);
    }

    /** Plays level 1 from its start: to the goal, the gauge filled, back to the seat. */
    static void winFirstLevel() {
        hold(LEFT, 4);
        hold(UP, 2);
        hold(FIRE, 67);
        hold(DOWN, 2);
        hold(RIGHT, 2);
        waitFor("the level won", () -> GameScreen.currentScreen == 5);
    }

    /** 退出 then 退出 on the exit prompt, a name in the form that follows, back to the menu. */
    static void leaveRun(String name) {
        hold(RIGHT_SOFT, 1);
        waitFor("the exit prompt", () -> GameScreen.currentScreen == 7);
        tap(LEFT_SOFT);
        enterName(name);
        waitFor("the intro", () -> GameCanvas.screen == 2 && !GameCanvas.paused);
        tap(FIRE);
        waitFor("the main menu", () -> GameCanvas.screen == 3);
    }

    /** Types the name into the name form and presses its command. */
    static void enterName(String name) {
        // screen becomes 9 just after the form is shown; a command before that would be overwritten.
        waitFor("the name form", () -> GameCanvas.screen == 9 && Main.display.getCurrent() instanceof NameInputForm);
        ((TextField) ((Form) Main.display.getCurrent()).get(0)).setString(name);
        pressCommand();
    }

    /** Presses the first command of what the display shows, as the emulator's soft button does. */
    static void pressCommand() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.commandAction(((CommandUI) display.getCurrentUI().getCommandsUI().elementAt(0))
                .getCommand(), display.getCurrent());
    }

    /** The phone's key code for a game action, or the soft key's own negative code. */
    static int code(int key) {
        return key < 0 ? key : Main.canvas.getKeyCode(key);
    }

    static void press(int key) {
        Main.canvas.keyPressed(code(key));
    }

    static void release(int key) {
        Main.canvas.keyReleased(code(key));
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    /** Holds the key for the given number of ticks: one step a tick while walking. */
    static void hold(int key, int ticks) {
        nextTick();
        press(key);
        ticks(ticks);
        release(key);
    }

    /** Waits until the game loop has run one more tick. */
    static void nextTick() {
        int tick = GameCanvas.frameTick;
        waitFor("a tick", () -> GameCanvas.frameTick != tick);
        sleep(30);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            nextTick();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 30000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the canvas paints now, as RGB pixels row by row. */
    static int[] frame() {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        Image image = Image.createImage(width, height);
        Main.canvas.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    static int at(int[] frame, int x, int y) {
        return frame[y * GameCanvas.screenWidth + x];
    }

    /** The flat colour of a placeholder picture. */
    static int colour(String resource) {
        try {
            int[] pixel = new int[1];
            Image.createImage(resource).getRGB(pixel, 0, 1, 0, 0, 1, 1);
            return pixel[0] & 0xFFFFFF;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static int count(int[] frame, int rgb) {
        int n = 0;
        for (int pixel : frame) {
            if (pixel == rgb) {
                n++;
            }
        }
        return n;
    }
}

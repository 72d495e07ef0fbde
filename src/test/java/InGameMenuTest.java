/*
 * Drives level 1 through three interruptions and checks that each one returns to play with the
 * player where it stood. The interruptions are the in-game menu on the left soft key, the exit
 * prompt on the right soft key, and another Form covering the canvas. The class setup reaches the
 * main menu once. Before each test a fresh level 1 starts and the player steps up one square, so
 * playerMovedUp can later show the level resumed rather than restarted. Each test ends with
 * leaveRun, which stores a name and returns to the main menu that the next setup starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu, the exit prompt, and the phone hiding the game. */
public class InGameMenuTest {

    @BeforeClass
    public static void startAtTheMenu() {
        Phone.toMainMenu();
    }

    /**
     * Runs before each test and relies on the previous test having left through leaveRun back to
     * the main menu.
     */
    @Before
    public void playLevelOneOneStepUp() {
        Phone.startLevel(1);
        Phone.hold(Phone.UP, 1);
        assertTrue(playerMovedUp());
    }

    @Test
    public void menuResumesAndOpensTheHelpPages() {
        Phone.hold(Phone.LEFT_SOFT, 1);
        Phone.waitFor("the in-game menu", () -> GameScreen.currentScreen == 6);
        assertEquals("继续游戏", GameCanvas.menuItems[GameCanvas.menuIndex]);
        // The menu wraps: UP from the first item lands on the last, 帮助, and DOWN from there comes
        // back to index 0.
        Phone.tap(Phone.UP);
        assertEquals("帮助", GameCanvas.menuItems[GameCanvas.menuIndex]);
        Phone.tap(Phone.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the game again", () -> GameScreen.currentScreen == 1);
        assertTrue(playerMovedUp());

        Phone.hold(Phone.LEFT_SOFT, 1);
        Phone.waitFor("the in-game menu", () -> GameScreen.currentScreen == 6);
        // DOWN selects 帮助 and the left soft key chooses it; 返回 on the help pages then goes back
        // into the running level.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the help pages", () -> GameCanvas.screen == 5);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the game again", () -> GameCanvas.screen == 6 && GameScreen.currentScreen == 1);
        assertTrue(playerMovedUp());

        Phone.hold(Phone.LEFT_SOFT, 1);
        Phone.waitFor("the in-game menu", () -> GameScreen.currentScreen == 6);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the game again", () -> GameScreen.currentScreen == 1);
        assertTrue(playerMovedUp());
        Phone.leaveRun("menu");
    }

    @Test
    public void exitPromptResumesOrEndsTheRun() {
        Phone.hold(Phone.RIGHT_SOFT, 1);
        Phone.waitFor("the exit prompt", () -> GameScreen.currentScreen == 7);
        assertEquals("退出", GameCanvas.menuItems[GameCanvas.menuIndex]);
        // On the exit prompt the right soft key resumes, while the left one, used by leaveRun,
        // ends the run.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the game again", () -> GameScreen.currentScreen == 1);
        assertTrue(playerMovedUp());
        Phone.leaveRun("exit");
    }

    @Test
    public void hiddenGameComesBackOnItsMenu() {
        // Showing any other Displayable hides the canvas, and the loop should pause; frameTick
        // holding still over 400 ms shows that no tick ran.
        Main.display.setCurrent(new Form("call"));
        Phone.waitFor("the loop paused", () -> GameCanvas.paused);
        Phone.sleep(200);
        int tick = GameCanvas.frameTick;
        Phone.sleep(400);
        assertEquals(tick, GameCanvas.frameTick);

        Main.display.setCurrent(Main.canvas);
        // Bringing the canvas back opens the in-game menu instead of resuming at once; FIRE on its
        // first item, 继续游戏, resumes.
        Phone.waitFor("the in-game menu", () -> GameScreen.currentScreen == 6);
        Phone.ticks(2);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the game again", () -> GameScreen.currentScreen == 1);
        assertTrue(playerMovedUp());
        Phone.leaveRun("call");
    }

    /** The player stands one step above its seat, as the level left it. */
    private static boolean playerMovedUp() {
        int[] frame = Phone.frame();
        // The seated colour right above the floor colour at x 127 marks the player one step above
        // its seat.
        return Phone.at(frame, 127, 175) == Phone.colour("/4.png")
                && Phone.at(frame, 127, 177) == Phone.colour("/3.png");
    }
}

/*
 * Checks the main menu and the screens it opens: stepping and wrapping through its items, the
 * level list, the help pages, the scrolling about text and the top list. The class setup reaches
 * the menu once. Before each test the menu must be back on screen 3 with stage 0 and the first
 * item chosen, so every test leaves through 返回 on the right soft key or through leaveRun.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens, each left through 返回. */
public class MainMenuTest {

    @BeforeClass
    public static void startAtTheMenu() {
        Phone.toMainMenu();
    }

    @Before
    public void onTheMainMenu() {
        // Stage 0 tells the bare menu apart from the level list opened from it, which sets stage
        // 1.
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3 && GameCanvas.stage == 0);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void menuStepsWrapsAndChoosesOnRelease() {
        assertEquals(Phone.colour("/1.png"), Phone.at(Phone.frame(), 88, GameCanvas.screenHeight / 2 - 18));
        // LEFT moves up and RIGHT moves down, both wrapping. From 退出, RIGHT gives 0; then DOWN
        // gives 1, LEFT gives 0, and a second LEFT wraps to the last index, 4.
        Phone.tap(Phone.UP);
        assertEquals("退出", GameCanvas.menuItems[GameCanvas.menuIndex]);
        Phone.tap(Phone.RIGHT);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        assertEquals(4, GameCanvas.menuIndex);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals("帮助", GameCanvas.menuItems[GameCanvas.menuIndex]);

        // Pressing a soft key does not choose yet: two ticks later the menu is still screen 3, and
        // only the release opens the help pages.
        Phone.press(Phone.LEFT_SOFT);
        Phone.ticks(2);
        assertEquals(3, GameCanvas.screen);
        Phone.release(Phone.LEFT_SOFT);
        Phone.waitFor("the help pages", () -> GameCanvas.screen == 5);
        Phone.tap(Phone.RIGHT_SOFT);
    }

    @Test
    public void levelSelectOffersTheSavedLevels() {
        // Saving progress 2 before FIRE makes the level list read maxLevel 2.
        Main.saveRecord("TheExam_NQD_game", 1, new byte[] {2});
        Phone.tap(Phone.FIRE);
        assertEquals(1, GameCanvas.stage);
        assertEquals(2, GameCanvas.maxLevel);
        Phone.tap(Phone.UP);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.tap(Phone.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.stage);

        Phone.startLevel(2);
        assertEquals(1, GameCanvas.maxLevel);
        // Level 2 has no student at (41, 73), where level 1 has one.
        assertEquals(Phone.colour("/3.png"), Phone.at(Phone.frame(), 48, 79));
        Phone.leaveRun("lvl");
    }

    @Test
    public void helpPagesTurnAndGoBack() {
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the help pages", () -> GameCanvas.screen == 5);
        assertEquals(Phone.colour("/17.png"), Phone.at(Phone.frame(), 88, 110));
        // Four presses of the left soft key from the first help page: stage counts pages from 0
        // and stops at 3, the last page.
        for (int page = 1; page <= 4; page++) {
            Phone.tap(Phone.LEFT_SOFT);
            assertEquals(Math.min(page, 3), GameCanvas.stage);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3);
    }

    @Test
    public void aboutTextScrollsAndWraps() {
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the about text", () -> GameCanvas.screen == 8);
        // itemCount is the number of lines in text resource 1 and pageSize is how many fit on
        // screen, so the furthest scroll offset is itemCount - pageSize.
        assertEquals(Main.countLines(Main.readTextResource(1)), GameCanvas.itemCount);
        assertTrue(Phone.count(Phone.frame(), 0xFFFFFF) > 0);
        int last = GameCanvas.itemCount - GameCanvas.pageSize;
        assertTrue(last > 0);
        // UP at offset 0 wraps to the last offset, DOWN from there wraps back to 0, and another
        // DOWN scrolls by one line.
        Phone.tap(Phone.UP);
        assertEquals(last, GameCanvas.scrollOffset);
        Phone.tap(Phone.DOWN);
        assertEquals(0, GameCanvas.scrollOffset);
        Phone.tap(Phone.DOWN);
        assertEquals(1, GameCanvas.scrollOffset);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3);
    }

    @Test
    public void topListShowsFifteenScoresAndScrolls() {
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the top list", () -> GameCanvas.screen == 4);
        // The top list always has 15 rows, read from the stored scores.
        assertEquals(15, GameCanvas.itemCount);
        // The last row may hold a name that another test here left with 0.
        for (int i = 0; i < 14; i++) {
            assertEquals("---", GameCanvas.scoreNames[i]);
            assertEquals(0, GameCanvas.scores[i]);
        }
        // Scrolling wraps the same way as the about text, over 15 rows.
        int last = 15 - GameCanvas.pageSize;
        Phone.tap(Phone.UP);
        assertEquals(last, GameCanvas.scrollOffset);
        Phone.tap(Phone.DOWN);
        assertEquals(0, GameCanvas.scrollOffset);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3);
    }
}

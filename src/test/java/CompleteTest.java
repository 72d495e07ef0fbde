import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning the last level scrolls the closing text, then thanks; 返回 ends the run. */
public class CompleteTest {

    @Test
    public void lastLevelWonShowsTheClosingTextThenThanks() {
        Phone.toMainMenu();
        Main.saveRecord("TheExam_NQD_game", 1, new byte[] {7});
        Phone.startLevel(8);
        // Up the aisle left of the middle desks to just below the goal square.
        Phone.hold(Phone.LEFT, 16);
        Phone.hold(Phone.UP, 12);
        // The actor wakes if the player stays on the goal: fill the gauge in short visits.
        while (Phone.at(Phone.frame(), 170, 52) != 0xFF0000) {
            Phone.hold(Phone.UP, 1);
            Phone.hold(Phone.FIRE, 5);
            Phone.hold(Phone.DOWN, 1);
            Phone.waitFor("the actor asleep again", () -> GameCanvas.frameTick < 3);
        }
        Phone.hold(Phone.DOWN, 12);
        Phone.hold(Phone.RIGHT, 14);
        Phone.waitFor("the closing text", () -> GameScreen.currentScreen == 3);

        // The text starts at the bottom and moves up, with nothing drawn above it.
        int top = GameCanvas.stage;
        assertEquals(GameCanvas.screenHeight, top, 2);
        int row = firstLitRow(Phone.frame());
        assertTrue(row >= GameCanvas.screenHeight - 4);
        Phone.ticks(20);
        assertTrue(GameCanvas.stage < top - 5);
        int later = firstLitRow(Phone.frame());
        assertTrue(later < row && later >= GameCanvas.stage - 1);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.nextTick();
        assertEquals(3, GameScreen.currentScreen);
        assertEquals(6, GameCanvas.screen);

        Phone.waitFor("the thanks", () -> GameCanvas.stage <= 0, 40000);
        assertTrue(firstLitRow(Phone.frame()) < GameCanvas.screenHeight / 2);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the name form", () -> Main.display.getCurrent() instanceof NameInputForm);
    }

    /** The first row that holds anything but the black background. */
    private static int firstLitRow(int[] frame) {
        int i = 0;
        while (i < frame.length && frame[i] == 0) {
            i++;
        }
        return i / GameCanvas.screenWidth;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking into the actor's sight cone, then 重新开始 and 返回 on the restart screen. */
public class CaughtTest {

    @Test
    public void caughtInTheConeRestartsOrEndsTheRun() {
        Phone.toMainMenu();
        Phone.startLevel(1);
        // The cone is 0x008906 at alpha 0x66, blended over the classroom.
        int floor = Phone.colour("/3.png");
        int cone = 0;
        for (int pixel : Phone.frame()) {
            boolean blended = true;
            for (int shift = 0; shift < 24; shift += 8) {
                int over = ((floor >> shift & 0xFF) * (255 - 0x66) + (0x008906 >> shift & 0xFF) * 0x66) / 255;
                blended &= Math.abs((pixel >> shift & 0xFF) - over) <= 2;
            }
            cone += blended ? 1 : 0;
        }
        assertTrue("a translucent cone", cone > 50);

        walkIntoTheCone();
        assertEquals(Phone.colour("/13.png"), Phone.at(Phone.frame(), 88, 100));
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the help pages again", () -> GameCanvas.screen == 5);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("level 1 again", () -> GameScreen.currentScreen == 1);
        assertEquals(Phone.colour("/4.png"), Phone.at(Phone.frame(), 127, 179));

        walkIntoTheCone();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the name form", () -> GameCanvas.screen == 9 && Main.display.getCurrent() instanceof NameInputForm);
    }

    /** Up the aisle beside the seat and left along the row below the front desks. */
    private static void walkIntoTheCone() {
        Phone.hold(Phone.LEFT, 4);
        Phone.hold(Phone.UP, 20);
        Phone.press(Phone.LEFT);
        Phone.waitFor("the restart screen", () -> GameScreen.currentScreen == 2);
        Phone.release(Phone.LEFT);
    }
}

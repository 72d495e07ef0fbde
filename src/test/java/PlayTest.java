import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Walking in level 1, what blocks the player, the gauge on the goal, and the win. */
public class PlayTest {

    private static final int GAUGE_FRAME = 0x063E00;
    private static final int GAUGE_RED = 0xFF0000;

    @Test
    public void walkToTheGoalFillTheGaugeAndWin() {
        Phone.toMainMenu();
        Phone.startLevel(1);
        int seated = Phone.colour("/4.png");
        int walking = Phone.colour("/5.png");
        int floor = Phone.colour("/3.png");
        // The player stands on its seat at (120, 167), 16 by 13.
        assertEquals(seated, Phone.at(Phone.frame(), 127, 179));

        Phone.nextTick();
        Phone.press(Phone.UP);
        Phone.nextTick();
        int[] frame = Phone.frame();
        assertEquals(walking, Phone.at(frame, 127, 162));
        assertEquals(floor, Phone.at(frame, 127, 178));
        Phone.release(Phone.UP);
        frame = Phone.frame();
        assertEquals(seated, Phone.at(frame, 127, 163));
        assertEquals(floor, Phone.at(frame, 127, 162));

        // A desk stands above, the border on the right, the target on the left.
        Phone.hold(Phone.UP, 2);
        assertEquals(floor, Phone.at(Phone.frame(), 127, 162));
        Phone.hold(Phone.RIGHT, 12);
        frame = Phone.frame();
        assertEquals(seated, Phone.at(frame, 152, 170));
        assertEquals(floor, Phone.at(frame, 151, 170));
        Phone.hold(Phone.LEFT, 12);
        frame = Phone.frame();
        assertEquals(seated, Phone.at(frame, 119, 170));
        assertEquals(floor, Phone.at(frame, 120, 170));

        // Above the target, on the goal square, OK fills the gauge by 2 a tick.
        Phone.hold(Phone.UP, 2);
        assertEquals(4, gauge());
        Phone.hold(Phone.FIRE, 5);
        assertEquals(14, gauge());
        Phone.hold(Phone.FIRE, 70);
        assertEquals(136, gauge());
        assertEquals(GAUGE_FRAME, Phone.at(Phone.frame(), 170, 51));

        Phone.hold(Phone.DOWN, 2);
        assertEquals(1, GameScreen.currentScreen);
        Phone.hold(Phone.RIGHT, 2);
        Phone.waitFor("the level won", () -> GameScreen.currentScreen == 5);
    }

    /** The red rows of the gauge, whose inside runs from y 52 to 187. */
    private static int gauge() {
        int[] frame = Phone.frame();
        int red = 0;
        for (int y = 50; y < 190; y++) {
            if (Phone.at(frame, 170, y) == GAUGE_RED) {
                red++;
            }
        }
        return red;
    }
}

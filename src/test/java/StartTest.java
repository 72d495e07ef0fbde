/*
 * Follows the MIDlet from its start. The first logo shows for over 700 ms before the second. FIRE
 * then loads all 26 images and reaches the intro, where a prompt blinks with the tick count, and
 * LEFT reaches the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash logos, the loading, the intro and its blinking prompt, then the menu. */
public class StartTest {

    @Test
    public void splashLoadingAndIntroLeadToTheMainMenu() {
        Phone.start();
        int middle = GameCanvas.screenHeight / 2;
        assertEquals(0, GameCanvas.stage);
        assertEquals(Phone.colour("/legal.png"), Phone.at(Phone.frame(), 88, middle));
        long shown = System.currentTimeMillis();
        Phone.waitFor("the second logo", () -> GameCanvas.stage == 1);
        // The first logo stays for more than 700 ms before stage becomes 1.
        assertTrue(System.currentTimeMillis() - shown > 700);
        assertEquals(Phone.colour("/box.png"), Phone.at(Phone.frame(), 88, middle));

        Phone.tap(Phone.FIRE);
        Phone.waitFor("the intro", () -> GameCanvas.screen == 2, 1000);
        for (int i = 0; i < 26; i++) {
            assertNotNull("/" + i + ".png loaded", GameCanvas.images[i]);
        }
        // Loading ends with loadingSprite released.
        assertNull(GameCanvas.loadingSprite);

        boolean promptShown = false;
        boolean promptHidden = false;
        for (int i = 0; i < 8; i++) {
            Phone.nextTick();
            int tick;
            boolean prompt;
            do { // a tick may come while the frame is painted
                tick = GameCanvas.frameTick;
                prompt = Phone.count(Phone.frame(), 0x733D00) > 0;
            } while (tick != GameCanvas.frameTick);
            // The prompt is hidden on ticks that are multiples of 4 and shown on the other three.
            assertEquals((tick & 3) != 0, prompt);
            promptShown |= prompt;
            promptHidden |= !prompt;
        }
        assertTrue(promptShown && promptHidden);
        assertEquals(Phone.colour("/2.png"), Phone.at(Phone.frame(), 2, 2));

        Phone.tap(Phone.LEFT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3);
    }
}

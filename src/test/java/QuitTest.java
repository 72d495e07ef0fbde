/*
 * Chooses 退出, reached by UP from the first main menu item, and checks that the MIDlet's context is
 * gone and its images are released.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出 in the main menu ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheMidlet() {
        Phone.toMainMenu();
        assertNotNull(MIDletBridge.getMIDletContext(Main.instance));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Main.instance) == null);
        assertNull(GameCanvas.images[2]);
    }
}

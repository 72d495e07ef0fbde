/*
 * Wins level 1, starts level 2 and ends the run through the exit prompt. The name form then
 * refuses an empty name and a blank name with an alert before it stores "ab". The stored entry is
 * read twice, straight from the record store with loadScores and through the top list on the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** The name form at the end of a run, its refusals, and the name in the top list. */
public class NameEntryTest {

    @Test
    public void nameIsStoredWithTheLevelsCleared() {
        Phone.toMainMenu();
        Phone.startLevel(1);
        Phone.winFirstLevel();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("level 2 in play", () -> GameScreen.currentScreen == 1);
        Phone.hold(Phone.RIGHT_SOFT, 1);
        Phone.waitFor("the exit prompt", () -> GameScreen.currentScreen == 7);
        Phone.tap(Phone.LEFT_SOFT);

        // Both the empty name and a name of only spaces are refused; the alert's command returns
        // to the form, and screen stays 9.
        for (String refused : new String[] {"", "  "}) {
            Phone.enterName(refused);
            Phone.waitFor("the alert", () -> Main.display.getCurrent() instanceof Alert);
            assertEquals("Can not be empty", ((Alert) Main.display.getCurrent()).getString());
            Phone.pressCommand();
            Phone.waitFor("the form again", () -> Main.display.getCurrent() instanceof NameInputForm);
        }
        assertEquals(9, GameCanvas.screen);
        Phone.enterName("ab");
        Phone.waitFor("the intro", () -> GameCanvas.screen == 2);

        String[] names = new String[15];
        int[] scores = new int[15];
        Main.loadScores(names, scores);
        assertEquals("ab", names[0]);
        // The stored score is 1, the one level won in this run; the next slot stays empty as
        // "---".
        assertEquals(1, scores[0]);
        assertEquals("---", names[1]);

        Phone.tap(Phone.FIRE);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 3);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the top list", () -> GameCanvas.screen == 4);
        assertEquals("ab", GameCanvas.scoreNames[0]);
        assertEquals(1, GameCanvas.scores[0]);
    }
}

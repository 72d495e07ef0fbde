/*
 * Checks that winning level 1 writes the progress record and shows the next level's picture, and
 * that 跳过 then starts level 2. Also checks that a win never lowers a higher saved progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** A won level saves the progress, shows the next level's picture, 跳过 plays on. */
public class NextLevelTest {

    private static final String PROGRESS = "TheExam_NQD_game";

    @BeforeClass
    public static void startAtTheMenu() {
        Phone.toMainMenu();
    }

    @Test
    public void wonLevelSavesProgressAndSkipStartsTheNext() throws Exception {
        // Deletes any progress left by earlier tests, so the record written by this win can be
        // checked as exactly 1.
        if (Main.loadRecord(PROGRESS, 1) != null) {
            RecordStore.deleteRecordStore(PROGRESS);
        }
        Phone.startLevel(1);
        Phone.winFirstLevel();
        assertEquals(1, Main.loadRecord(PROGRESS, 1)[0]);
        int[] frame = Phone.frame();
        assertEquals(Phone.colour("/18.png"), Phone.at(frame, 20 + 130, 40 + 85));
        assertEquals(Phone.colour("/25.png"), Phone.at(frame, 10, 70));

        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("level 2 in play", () -> GameScreen.currentScreen == 1);
        assertEquals(6, GameCanvas.screen);
        // Level 2 has no student at (41, 73), where level 1 has one.
        assertEquals(Phone.colour("/3.png"), Phone.at(Phone.frame(), 48, 79));
        Phone.leaveRun("next");
    }

    @Test
    public void progressIsOnlyEverRaised() {
        Main.saveRecord(PROGRESS, 1, new byte[] {5});
        Phone.startLevel(1);
        Phone.winFirstLevel();
        // After winning level 1 with progress 5 saved, loadProgress reads the record back into
        // maxLevel, which is still 5.
        assertTrue(GameScreen.loadProgress());
        assertEquals(5, GameCanvas.maxLevel);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("level 2 in play", () -> GameScreen.currentScreen == 1);
        Phone.leaveRun("keep");
    }
}

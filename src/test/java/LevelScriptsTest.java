/*
 * Starts each of the eight levels in turn and watches up to 150 ticks for a frame that shows that
 * level's scripted behaviour. Each check compares the current frame against the first frame taken
 * after the level starts. The progress record is saved first so that startLevel can reach the
 * later levels from the level list.
 */
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Each of the eight levels runs its own script. */
public class LevelScriptsTest {

    @Test
    public void eachLevelRunsItsScript() {
        Phone.toMainMenu();
        Main.saveRecord("TheExam_NQD_game", 1, new byte[] {7});
        int actor = Phone.colour("/9.png");
        int walkingStudent = Phone.colour("/5.png");
        int speaking = Phone.colour("/14.png");
        int studentKindTwo = Phone.colour("/6.png");
        // Entry level - 1 holds each level's check, which takes the first frame and the current
        // one and returns true once the behaviour shows.
        Script[] scripts = {
            // 1: the cone sways
            (first, now) -> !Arrays.equals(first, now),
            // 2: the actor walks its round
            (first, now) -> firstAt(first, actor) != firstAt(now, actor),
            // 3: a student turns round
            (first, now) -> Phone.count(now, studentKindTwo) > 0,
            // 4: the lights flash
            (first, now) -> Phone.at(now, 2, 2) == 0,
            // 5: the actor speaks
            (first, now) -> Phone.count(now, speaking) > 0,
            // 6 and 7: students walk
            (first, now) -> Phone.count(now, walkingStudent) > 0,
            (first, now) -> Phone.count(now, walkingStudent) > 0,
            // 8: the actor sleeps, z and Z above it
            (first, now) -> Phone.count(Arrays.copyOf(now, 60 * GameCanvas.screenWidth), 0xFFFFFF) > 0,
        };
        for (int level = 1; level <= 8; level++) {
            Phone.startLevel(level);
            int[] first = Phone.frame();
            boolean seen = false;
            // Stops at the first frame that matches; if none matches within 150 ticks, the
            // assertion below fails.
            for (int tick = 0; tick < 150 && !seen; tick++) {
                Phone.nextTick();
                seen = scripts[level - 1].shows(first, Phone.frame());
            }
            assertTrue("level " + level + " runs its script", seen);
            // leaveRun returns to the main menu, where the next startLevel begins.
            Phone.leaveRun("L" + level);
        }
    }

    private interface Script {
        boolean shows(int[] first, int[] now);
    }

    /**
     * Returns the index of the first pixel of exactly this colour in row-major order, or -1 if
     * none has it; a change in this index shows the actor moved.
     */
    private static int firstAt(int[] frame, int rgb) {
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] == rgb) {
                return i;
            }
        }
        return -1;
    }
}

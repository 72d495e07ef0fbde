/*
 * Tests the helpers the game rests on directly: line counting and offsets, reading text resources,
 * adding and replacing records, saving and loading the top list, and sorting it. The emulator is
 * started once so that record stores and resources are available.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on: text lines, the record stores and the order of the top list. */
public class RulesTest {

    @BeforeClass
    public static void startThePhone() {
        Phone.start();
    }

    @Test
    public void linesAreCountedAndFound() {
        assertEquals(0, Main.countLines(""));
        assertEquals(1, Main.countLines("a"));
        assertEquals(2, Main.countLines("a\nb"));
        assertEquals(2, Main.countLines("a\n"));
        assertEquals(0, Main.lineOffset("ab\ncd\n", 0));
        assertEquals(3, Main.lineOffset("ab\ncd\n", 1));
        assertEquals(6, Main.lineOffset("ab\ncd\n", 2));
        assertEquals(-1, Main.lineOffset("ab\ncd\n", 3));
    }

    @Test
    public void textResourceDropsTheByteOrderMarkAndCarriageReturns() {
        // Resource 1 starts with its first real character rather than a byte order mark, has no
        // carriage returns and ends with a newline; an unknown resource number gives null.
        String text = Main.readTextResource(1);
        assertEquals('考', text.charAt(0));
        assertFalse(text.contains("\r"));
        assertEquals("考试 \n", text.substring(0, Main.lineOffset(text, 1)));
        assertEquals("", text.substring(text.lastIndexOf('\n') + 1));
        assertNull(Main.readTextResource(99));
    }

    @Test
    public void recordsAreAddedThenReplaced() {
        // saveRecord returns the record id. The first save adds record 1, a second save to id 1
        // replaces it, and saving to id 7, which does not exist, adds record 2.
        assertNull(Main.loadRecord("rules", 1));
        assertEquals(1, Main.saveRecord("rules", 1, new byte[] {1, 2}));
        assertEquals(1, Main.saveRecord("rules", 1, new byte[] {3}));
        assertArrayEquals(new byte[] {3}, Main.loadRecord("rules", 1));
        assertEquals(2, Main.saveRecord("rules", 7, new byte[] {4}));
        assertArrayEquals(new byte[] {4}, Main.loadRecord("rules", 2));
    }

    @Test
    public void scoresKeepTheirValuesUntilSavedThenComeBack() {
        String[] names = {"n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9", "n10", "n11", "n12", "n13", "n14"};
        int[] scores = new int[15];
        for (int i = 0; i < 15; i++) {
            scores[i] = 100 - i;
        }
        String[] loadedNames = new String[15];
        int[] loadedScores = new int[15];
        // When no scores are stored, loadScores leaves the given arrays as they were.
        loadedNames[3] = "kept";
        Main.loadScores(loadedNames, loadedScores);
        assertEquals("kept", loadedNames[3]);

        Main.saveScores(names, scores);
        Main.loadScores(loadedNames, loadedScores);
        assertArrayEquals(names, loadedNames);
        assertArrayEquals(scores, loadedScores);
    }

    @Test
    public void topListSortsDescendingAndKeepsTies() {
        for (int i = 0; i < 15; i++) {
            GameCanvas.scoreNames[i] = "p" + i;
            GameCanvas.scores[i] = i % 3;
        }
        // The scores repeat 0, 1, 2. Sorting puts higher scores first and keeps equal scores in
        // their earlier order, for example p2, p5, p8 for score 2.
        GameCanvas.sortScores();
        assertArrayEquals(new String[] {"p2", "p5", "p8", "p11", "p14", "p1", "p4", "p7", "p10", "p13",
            "p0", "p3", "p6", "p9", "p12"}, GameCanvas.scoreNames);
        assertArrayEquals(new int[] {2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0}, GameCanvas.scores);
    }
}

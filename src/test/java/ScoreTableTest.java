/*
 * Each insert resets a five-row table of 50 down to 10 with names A to E, sets the score, and
 * calls insertScore. The call returns 1 when the score ranks and records the row in
 * highScoreIndex. Rows from that index shift down one, and the last row drops off.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ScoreTableTest {

    static byte insert(int score) throws Exception {
        GameState.scores = new short[] {50, 40, 30, 20, 10};
        GameState.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
        GameState.score = (short) score;
        return (Byte) Phone.call("insertScore");
    }

    @Test
    public void aRankingScoreShiftsTheRowsBelowIt() throws Exception {
        assertEquals(1, insert(35));
        assertEquals(2, GameState.highScoreIndex);
        // 35 beats 30, so rows from index 2 move down. Index 2 still holds its old 30 and name C;
        // the new score is not written into it.
        assertArrayEquals(new short[] {50, 40, 30, 30, 20}, GameState.scores);
        assertArrayEquals(new String[] {"A", "B", "C", "C", "D"}, GameState.highScoreNames);
    }

    @Test
    public void aTieRanksBelowAndTheTopScoreRanksFirst() throws Exception {
        // 40 ties the row at index 1 and goes below it, at index 2.
        assertEquals(1, insert(40));
        assertEquals(2, GameState.highScoreIndex);
        assertEquals(1, insert(60));
        assertEquals(0, GameState.highScoreIndex);
        // The table was reset to 50..10 before inserting 60. The shift from index 0 then leaves
        // 50, 50, 40, 30, 20.
        assertArrayEquals(new short[] {50, 50, 40, 30, 20}, GameState.scores);
    }

    @Test
    public void aZeroScoreOrOneThatBeatsNoneDoesNotRank() throws Exception {
        // Zero never ranks, and 10 only ties the last row, so it would fall off the table.
        assertEquals(0, insert(0));
        assertEquals(0, insert(10));
        assertArrayEquals(new short[] {50, 40, 30, 20, 10}, GameState.scores);
    }
}

/*
 * Checks MatchBoard, a six-wide board of 36 tiles. A fresh board holds no standing match and has
 * at least one move, and swaps that match nothing leave it unchanged. Fallen tiles cascade, and a
 * checkpoint string of seed, colon and cells either restores an equal board or is refused.
 */
package ru.dalvora.fogthread;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MatchBoardTest {
    @Test
    public void newBoardsHaveNoStandingMatchAndAMove() {
        for (long seed = 0; seed < 50; seed++) {
            MatchBoard board = new MatchBoard(seed);
            assertEquals(0, board.scan().mask);
            assertFalse(board.moves().isEmpty());
        }
    }

    @Test
    public void swapsThatMatchNothingAreRefused() {
        MatchBoard board = new MatchBoard(11);
        int[] before = board.tiles.clone();
        int from = -1;
        // Looks for the first pair of horizontal neighbours whose swap moves() does not list. next
        // % 6 == 0 skips pairs split across a row end, and equal tiles are skipped because
        // swapping them changes nothing.
        for (int cell = 0; cell < 35 && from < 0; cell++) {
            int next = cell + 1;
            if (next % 6 == 0 || board.tiles[cell] == board.tiles[next]) continue;
            final int a = cell;
            if (board.moves().stream().noneMatch(move -> move.from == a && move.to == next)) from = cell;
        }
        assertTrue(from >= 0);
        assertNull(board.play(from, from + 1));
        // Cells 5 and 6 end one row and start the next, and cells 0 and 7 touch only at a corner,
        // so neither pair is adjacent.
        assertNull(board.play(5, 6));
        assertNull(board.play(0, 7));
        assertArrayEquals(before, board.tiles);
    }

    @Test
    public void fallenTilesCascade() {
        MatchBoard board = MatchBoard.restore("-7417387854254412318:131102203002002121311203223321303002");
        MatchBoard.Turn turn = board.play(31, 32);
        // This one swap clears in three waves, and no match is left standing after the last.
        assertEquals(3, turn.waves.size());
        assertEquals(0, board.scan().mask);
    }

    @Test
    public void checkpointsRestoreAndRejectBadBoards() {
        MatchBoard board = new MatchBoard(42);
        MatchBoard copy = MatchBoard.restore(board.checkpoint());
        assertArrayEquals(board.tiles, copy.tiles);
        MatchBoard.Move move = board.moves().get(0);
        board.play(move.from, move.to);
        copy.play(move.from, move.to);
        // The same move gives the same tiles on both boards, so the tiles that fall in follow from
        // what the checkpoint stores.
        assertArrayEquals(board.tiles, copy.tiles);

        String cells = "012012120120201201012012120120201201";
        assertThrows(IllegalArgumentException.class, () -> MatchBoard.restore("5:" + cells));
        assertThrows(IllegalArgumentException.class, () -> MatchBoard.restore("0:" + board.checkpoint().split(":")[1]));
        assertThrows(IllegalArgumentException.class, () -> MatchBoard.restore("5:" + "0".repeat(36)));
        assertThrows(IllegalArgumentException.class, () -> MatchBoard.restore("5:" + board.checkpoint().split(":")[1].substring(1)));
        assertThrows(IllegalArgumentException.class, () -> MatchBoard.restore("x:" + board.checkpoint().split(":")[1]));
        assertThrows(IllegalArgumentException.class, () -> MatchBoard.restore("5:4" + board.checkpoint().split(":")[1].substring(1)));
    }
}

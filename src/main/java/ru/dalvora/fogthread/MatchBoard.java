/*
 * Runs a 6 by 6 match-three board of four tile kinds, stored row-major as ints 0 to 3. One seeded
 * xorshift state draws both whole new boards and refill tiles. play swaps two adjacent cells and
 * keeps the swap only if it forms a line of three. It then clears matches, drops tiles and
 * rescans, recording each cascade as a Wave. offerBlade takes the Turn from play and may rewrite
 * one freshly dropped tile. checkpoint and restore carry the state and cells as text.
 */
package ru.dalvora.fogthread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MatchBoard {
    
    static final int SIZE = 6;
    
    static final int CELLS = SIZE * SIZE;
    
    /**
     * offerBlade only steps in while the board holds at most this many blade tiles.
     */
    private static final int LOW_BLADE_COUNT = 7;
    
    enum Tile {BLADE, SHIELD, LANTERN, HERB}
    
    static final Tile[] TILES = Tile.values();
    
    final int[] tiles = new int[CELLS];
    
    /**
     * Rows and columns are compared separately so wrap-around fails: cells 5 and 6 are at columns
     * 5 and 0 of rows 0 and 1, giving distance 6.
     */
    static boolean adjacent(int a, int b) {
        if (a < 0 || b < 0 || a >= CELLS || b >= CELLS) return false;
        int distance = Math.abs(a % SIZE - b % SIZE)
                + Math.abs(a / SIZE - b / SIZE);
        return distance == 1;
    }
    
    // xorshift step; the low two bits pick the tile
    private int nextTile() {
        // A zero xorshift state stays zero forever, so the constructor replaces a zero seed and
        // restore rejects zero.
        random ^= random << 13;
        random ^= random >>> 7;
        random ^= random << 17;
        return (int) (random & TILES.length - 1);
    }
    
    /**
     * Regenerates every cell until no line of three stands and a move exists; with offerBlade set,
     * that move must also match blades.
     */
    private void refresh(boolean offerBlade) {
        for (; ; ) {
            for (int cell = 0; cell < CELLS; cell++) {
                int tile;
                // Cells fill in index order, so only the two cells to the left and the two above
                // are set; a tile completing three with either pair is redrawn.
                do tile = nextTile();
                while (cell % SIZE >= 2
                        && tiles[cell - 1] == tile
                        && tiles[cell - 2] == tile
                        || cell >= 2 * SIZE
                        && tiles[cell - SIZE] == tile
                        && tiles[cell - 2 * SIZE] == tile);
                tiles[cell] = tile;
            }
            for (Move move : moves())
                if (!offerBlade
                        || move.matches.power[Tile.BLADE.ordinal()] != 0)
                    return;
        }
    }
    
    static final class Move {
        
        final int from;
        
        final int to;
        
        final Matches matches;
        
        Move(int from, int to, Matches matches) {
            this.from = from;
            this.to = to;
            this.matches = matches;
        }
    }
    
    static final class Wave {
        
        final int[] tiles;
        
        final Matches matches;
        
        final int[] landed;
        
        final byte[] originRows;
        
        Wave(int[] tiles, Matches matches, int[] landed,
             byte[] originRows) {
            this.tiles = tiles;
            this.matches = matches;
            this.landed = landed;
            this.originRows = originRows;
        }
    }
    
    /**
     * Collects the lines found by one scan; mask sets bit i for matched cell i, which fits in a
     * long since there are 36 cells.
     */
    static final class Matches {
        
        long mask;

        
        final int[] power = new int[TILES.length];

        
        final int[] longest = new int[TILES.length];
        
        boolean extraTurn;
        
        void add(int start, int step, int length, int tile) {
            long line = 0;
            for (int i = 0; i < length; i++)
                line |= 1L << start + i * step;
            // A line scores length - 2 only if it adds an unmarked cell: a row of 4 adds 2, and a
            // column of 3 crossing it at one cell still adds 1.
            if ((~mask & line) != 0) {
                power[tile] += length - 2;
            }
            longest[tile] = Math.max(longest[tile], length);
            mask |= line;
            extraTurn |= length >= 5;
        }
    }
    
    static final class Turn {
        
        final Move move;
        
        final List<Wave> waves = new ArrayList<>();
        
        boolean refreshed;

        Turn(Move move) {
            this.move = move;
        }
    }
    
    private long random;
    
    MatchBoard(long seed) {
        random = seed != 0 ? seed : 9172280023384029625L;
        refresh(true);
    }

    

    private MatchBoard(long seed, String cells) {
        random = seed;
        for (int i = 0; i < CELLS; i++)
            tiles[i] = cells.charAt(i) - '0';
    }

    Matches scan() {
        Matches matches = new Matches();
        for (int i = 0; i < SIZE; i++) {
            scanLine(i * SIZE, 1, matches);
            scanLine(i, SIZE, matches);
        }
        return matches;
    }
    
    private void scanLine(int start, int step, Matches matches) {
        // Each run of equal tiles is measured once and skipped; for the row 1,1,1,2,2,0 only the
        // run of three at the start is added.
        for (int i = 0; i < SIZE; ) {
            int tile = tiles[start + i * step];
            int end = i + 1;
            while (end < SIZE && tiles[start + end * step] == tile)
                end++;
            if (end - i >= 3)
                matches.add(start + i * step, step, end - i, tile);
            i = end;
        }
    }
    
    List<Move> moves() {
        List<Move> moves = new ArrayList<>();
        // Pairing each cell with its right neighbour, except in the last column, and the one below
        // tries every adjacent pair once.
        for (int a = 0; a < CELLS; a++) {
            if (a % SIZE < SIZE - 1) addMove(moves, a, a + 1);
            if (a + SIZE < CELLS) addMove(moves, a, a + SIZE);
        }
        return moves;
    }
    
    private void addMove(List<Move> moves, int a, int b) {
        // Equal tiles are skipped; other pairs get a trial swap, a scan and a swap back, leaving
        // the board unchanged.
        if (tiles[a] == tiles[b]) return;
        swap(a, b);
        Matches matches = scan();
        swap(a, b);
        if (matches.mask != 0) moves.add(new Move(a, b, matches));
    }
    
    private void swap(int a, int b) {
        int t = tiles[a];
        tiles[a] = tiles[b];
        tiles[b] = t;
    }

    

    /**
     * Returns null for a non-adjacent pair, equal tiles or a swap that forms no line, undoing the
     * swap in the last case.
     */
    Turn play(int from, int to) {
        if (!adjacent(from, to) || tiles[from] == tiles[to])
            return null;
        swap(from, to);
        Matches matches = scan();
        if (matches.mask == 0) {
            swap(from, to);
            return null;
        }
        Turn turn = new Turn(new Move(from, to, matches));
        do {
            int[] before = Arrays.copyOf(tiles, CELLS);
            byte[] originRows = fall(matches.mask);
            turn.waves.add(new Wave(before, matches,
                    Arrays.copyOf(tiles, CELLS), originRows));
            matches = scan();
        } while (matches.mask != 0 && turn.waves.size() < 24);
        if (matches.mask != 0 || moves().isEmpty()) {
            refresh(false);
            turn.refreshed = true;
        }
        return turn;
    }
    
    /**
     * Skips regenerated turns, and boards with more than seven blades or a blade move. It then
     * tries a blade in cells filled by new tiles in the last wave, scanning from a start taken
     * from the generator state without advancing it. It keeps the first cell that forms no
     * standing line yet yields a blade move, and copies it into the wave's landed cells.
     */
    void offerBlade(Turn turn) {
        int blade = Tile.BLADE.ordinal();
        if (turn.refreshed) return;
        int blades = 0;
        for (int tile : tiles)
            if (tile == blade) blades++;
        if (blades > LOW_BLADE_COUNT || hasBladeMove(moves())) return;
        Wave wave = turn.waves.get(turn.waves.size() - 1);
        // The state may be negative as a signed long, so the unsigned remainder keeps the start
        // within 0 to 35.
        int start = (int) Long.remainderUnsigned(random, CELLS);
        for (int i = 0; i < CELLS; i++) {
            int cell = (start + i) % CELLS;
            int old = tiles[cell];
            if (wave.originRows[cell] >= 0 || old == blade) continue;
            tiles[cell] = blade;
            if (scan().mask == 0 && hasBladeMove(moves())) {
                wave.landed[cell] = blade;
                return;
            }
            tiles[cell] = old;
        }
    }

    private static boolean hasBladeMove(List<Move> moves) {
        for (Move move : moves)
            if (move.matches.power[Tile.BLADE.ordinal()] != 0)
                return true;
        return false;
    }

    // Returns for each cell the row its tile fell from; new tiles get -1, -2, ...
    private byte[] fall(long removed) {
        byte[] originRows = new byte[CELLS];
        for (int column = 0; column < SIZE; column++) {
            // Copies surviving tiles down each column from the bottom; if only the bottom cell is
            // removed, the tile from row 4 moves to row 5 with origin 4.
            int write = SIZE * (SIZE - 1) + column;
            for (int cell = SIZE * (SIZE - 1) + column; cell >= 0; cell -= SIZE)
                if ((removed & 1L << cell) == 0) {
                    tiles[write] = tiles[cell];
                    originRows[write] = (byte) (cell / SIZE);
                    write -= SIZE;
                }
            // The lowest new tile in a column gets -1 and each one above it one less.
            int fresh = -1;
            while (write >= 0) {
                tiles[write] = nextTile();
                originRows[write] = (byte) fresh;
                write -= SIZE;
                fresh--;
            }
        }
        return originRows;
    }

    String checkpoint() {
        StringBuilder cells = new StringBuilder(CELLS);
        for (int tile : tiles) cells.append(tile);
        return random + ":" + cells;
    }

    /**
     * Throws IllegalArgumentException unless the text is a nonzero state, a colon and exactly 36
     * digits 0 to 3 that describe a board with no standing match and at least one move.
     */
    static MatchBoard restore(String state) {
        int separator = state.indexOf(':');
        if (separator < 1 || state.length() - separator - 1 != CELLS)
            throw new IllegalArgumentException();
        long seed = Long.parseLong(state.substring(0, separator));
        String cells = state.substring(separator + 1);
        if (seed == 0 || !cells.matches("[0-3]{" + CELLS + "}"))
            throw new IllegalArgumentException();
        MatchBoard board = new MatchBoard(seed, cells);
        if (board.scan().mask != 0 || board.moves().isEmpty())
            throw new IllegalArgumentException();
        return board;
    }
}

/*
 * Checks Piece.canReach for each piece type on a hand-built grid holding the two generals plus
 * whatever each test places, asserting reachable and unreachable targets before and after a
 * blocking piece is added. Side 0 plays from the bottom rows, side 1 from the top.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The move rules of Piece.canReach, on a bare board seen from the player below: columns 0-8,
 * rows 0-9, the river between rows 4 and 5, the palace in columns 3-5 of rows 7-9.
 */
public class PieceTest {
    /**
     * Type numbers as assigned to Piece.type; GameTest's board reads use the same numbers.
     */
    static final int CHARIOT = 1, HORSE = 2, ELEPHANT = 3, ADVISOR = 4, GENERAL = 5, CANNON = 6, SOLDIER = 7;

    Piece[][] grid;

    @Before
    public void emptyBoardWithGenerals() {
        // Indexed [column][row], nine columns by ten rows, fresh for every test.
        grid = new Piece[9][10];
        // The generals start on different files, 3 and 5, so they face each other only when a test
        // moves one.
        put(GENERAL, 0, 3, 9);
        put(GENERAL, 1, 5, 0);
    }

    Piece put(int type, int side, int col, int row) {
        // Type, side and position are set after construction, and the piece is also stored in the
        // grid so other pieces' moves see it.
        Piece p = new Piece(null, 0, 0);
        p.type = type;
        p.side = side;
        p.setPosition(col, row);
        grid[col][row] = p;
        return p;
    }

    @Test
    public void chariotRunsStraightUntilBlocked() {
        Piece chariot = put(CHARIOT, 0, 0, 9);
        assertTrue(chariot.canReach(grid, 0, 0));
        assertTrue(chariot.canReach(grid, 2, 9));
        // A diagonal step is never a chariot move.
        assertFalse(chariot.canReach(grid, 1, 8));
        put(SOLDIER, 0, 0, 6);
        // Its own soldier at (0,6) stops the run, so (0,5) beyond it is out of reach.
        assertFalse(chariot.canReach(grid, 0, 5));
    }

    @Test
    public void horseJumpsUnlessItsLegIsBlocked() {
        Piece horse = put(HORSE, 0, 1, 9);
        assertTrue(horse.canReach(grid, 2, 7));
        assertTrue(horse.canReach(grid, 0, 7));
        // A straight two-square jump is not a horse move.
        assertFalse(horse.canReach(grid, 1, 7));
        put(SOLDIER, 0, 1, 8);
        // A piece on (1,8), the leg toward (2,7), blocks that jump, while (3,8) turns on (2,9) and
        // stays open.
        assertFalse(horse.canReach(grid, 2, 7));
        assertTrue(horse.canReach(grid, 3, 8));
    }

    @Test
    public void elephantMovesTwoDiagonallyAndNeverCrossesTheRiver() {
        Piece elephant = put(ELEPHANT, 0, 2, 5);
        assertTrue(elephant.canReach(grid, 4, 7));
        // (4,3) lies across the river, in rows 0-4, so side 0's elephant cannot go there.
        assertFalse(elephant.canReach(grid, 4, 3));
        put(SOLDIER, 0, 3, 6);
        // A piece on the midpoint (3,6) blocks the move to (4,7).
        assertFalse(elephant.canReach(grid, 4, 7));
    }

    @Test
    public void advisorAndGeneralStayInThePalace() {
        Piece advisor = put(ADVISOR, 0, 4, 8);
        assertTrue(advisor.canReach(grid, 5, 9));
        // An advisor moves only diagonally.
        assertFalse(advisor.canReach(grid, 4, 7));
        grid[4][8] = null;
        Piece edge = put(ADVISOR, 0, 5, 7);
        // (6,6) is outside the palace.
        assertFalse(edge.canReach(grid, 6, 6));
        Piece general = grid[3][9];
        assertTrue(general.canReach(grid, 3, 8));
        // The general keeps to columns 3-5 and moves one step straight, never diagonally.
        assertFalse(general.canReach(grid, 2, 9));
        assertFalse(general.canReach(grid, 4, 8));
    }

    @Test
    public void cannonMovesFreelyButCapturesOverExactlyOneScreen() {
        Piece cannon = put(CANNON, 0, 1, 7);
        assertTrue(cannon.canReach(grid, 1, 2));
        put(SOLDIER, 1, 1, 3);
        put(HORSE, 1, 1, 0);
        // With exactly one piece, on (1,3), between them, the cannon captures the horse on (1,0).
        assertTrue(cannon.canReach(grid, 1, 0));
        // Past a screen the cannon may only capture, not move to an empty square.
        assertFalse(cannon.canReach(grid, 1, 2));
        put(SOLDIER, 1, 1, 1);
        // A second piece on (1,1) makes two screens, so the capture fails.
        assertFalse(cannon.canReach(grid, 1, 0));
        put(SOLDIER, 0, 4, 7);
        // Its own soldier cannot be captured.
        assertFalse(cannon.canReach(grid, 4, 7));
    }

    @Test
    public void soldierGoesSidewaysOnlyAcrossTheRiver() {
        Piece soldier = put(SOLDIER, 0, 0, 6);
        // Before the river a soldier goes only forward, toward row 0 for side 0.
        assertTrue(soldier.canReach(grid, 0, 5));
        assertFalse(soldier.canReach(grid, 1, 6));
        // Never backward.
        assertFalse(soldier.canReach(grid, 0, 7));
        Piece across = put(SOLDIER, 0, 6, 4);
        // Once across, at row 4, it may also move sideways, still never back.
        assertTrue(across.canReach(grid, 7, 4));
        assertTrue(across.canReach(grid, 6, 3));
        assertFalse(across.canReach(grid, 6, 5));
    }

    @Test
    public void generalsMayNotFaceEachOtherOnAnOpenFile() {
        // Black's general moves onto file 4, the file red's general at (3,9) would step onto.
        grid[5][0] = null;
        put(GENERAL, 1, 4, 0);
        Piece general = grid[3][9];
        // With nothing between them on file 4, moving there would face the other general.
        assertFalse(general.canReach(grid, 4, 9));
        assertTrue(general.canReach(grid, 3, 8));
        Piece screen = put(CHARIOT, 0, 4, 5);
        // A chariot on (4,5) screens them, so the same move becomes legal.
        assertTrue(general.canReach(grid, 4, 9));
        grid[3][9] = null;
        put(GENERAL, 0, 4, 9);
        // With both generals on file 4, the screening chariot may move along the file but not off
        // it.
        assertFalse(screen.canReach(grid, 5, 5));
        assertTrue(screen.canReach(grid, 4, 3));
        grid[4][0] = null;
        put(GENERAL, 1, 4, 1);
        Piece behind = put(CHARIOT, 1, 4, 0);
        // Black's chariot on (4,0), behind its own general on (4,1), may leave the file, since
        // red's chariot still screens the generals.
        assertTrue(behind.canReach(grid, 3, 0));
    }
}

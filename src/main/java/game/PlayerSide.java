/*
 * Keeps one player's half of the game: sixteen pieces placed on the shared board grid, the
 * last-move and cursor highlights, the info panel with clock and points, and the countdown timers.
 * Moves arrive through movePiece, which mirrors side-1 coordinates, checks the target for the
 * type-5 piece, records any capture and then the move in the board history, and only then asks the
 * board to move. Network reporting (sendMove, sendAck, sendResult and the loss reports) is skipped
 * on side 1, which is reached through opponent() and the canvas's players array. sendAck must come
 * before sendResult, which reads and decrements the id it stored.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.Util;
import room.PlayerData;

/**
 * Holds all state belonging to one player's side of the board.
 */
public final class PlayerSide {

    private final Canvas canvas;
    private final int originX;
    private final int originY;
    private final Image[] frameImages;
    private final Image[] sideImages;
    private final Image[] timeImages;
    private final Image[] digitImages;
    private final Image selectedImage;

    public final int side;              // 0 = bottom, 1 = top
    public final BoardCanvas gameCanvas;
    public int playerId;
    public boolean flipped;
    public String playerName;
    public int points;

    private final Image[][] pieceImages;  // [colorIndex][imageIndex]
    private final Piece[] pieces = new Piece[16];

    public boolean moveDone;
    private final Image moveImage;

    public int timeRemaining = 58;   // countdown in seconds
    public int syncedTickCount = 0;  // tick count at last sync
    public int ticks = 0;            // total game time in seconds
    public int tickCount = 0;

    public boolean selected;
    public boolean myTurn;
    /**
     * Copied from playerId by setPlayerId and used as the row of pieceImages and the index into
     * sideImages; 0 also means this side moves first.
     */
    public int colorIndex;

    private Board board;
    private final int panelY;        // top-left y of player info panel
    private final int sideY;         // y of the side image
    private Image startImage;
    private final int countY;        // y of the points-count digits
    public int moveCount;

    private int expectedAckId;       // id stored by sendAck and used by sendResult

    // last move's squares (board coordinates)
    public int fromX;
    public int fromY;
    public int toX;
    public int toY;

    public boolean fromShown;
    public boolean toShown;

    /**
     * Cursor column 0-8 and row 0-9 in board coordinates; handleKey wraps them at these bounds.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    public boolean cursorVisible = false;

    public int moveTimer = 30;       // seconds to complete a move

    public PlayerData roomInfo;
    public boolean drawAlert = false;

    /**
     * Scratch digits for paintCount, [tens, ones], overwritten on each paint.
     */
    private int[] countDigits = {0, 0};

    public boolean timedOut;
    public boolean generalCaptured = false;
    /**
     * Scratch digits for paintClock: minute tens, minute ones, second tens, second ones.
     */
    private int[] clockDigits = {0, 0, 0, 0};
    /**
     * Vertical shift of the clock area: 38 for side 0 and 0 for side 1; paintClock and
     * repaintPanel both add it to originY.
     */
    private int panelOffset;

    /**
     * Resets the used-time baseline: afterwards ticks minus timeRemaining and tickCount minus
     * syncedTickCount are both zero, so sendMove reports time from this point.
     */
    public final void syncTime() {
        this.timeRemaining = this.ticks;
        this.syncedTickCount = this.tickCount;
    }

    /** Repaint only around the alert icon position on this panel. */
    public final void repaintStatusIcon() {
        // Same 16x16 spot where paint draws the selected and alert icons, so only that area is
        // redrawn.
        this.canvas.repaint(this.originX + 5, this.panelY + 9, 16, 16);
    }

    public PlayerSide(int side, Canvas canvas, Board board,
                      int originX, int originY,
                      Image[] frameImages, Image[] sideImages,
                      Image[][] pieceImages, Image selectedImage,
                      Image moveImage, Image[] timeImages,
                      Image[] digitImages, Image startImage) {
        this.side = side;
        // Layout example for side 0: panelY = originY+25, countY = originY+13, sideY = originY,
        // with the clock at originY+38; side 1 gets the clock at originY, panelY = originY+18,
        // countY = originY+31 and sideY = originY+43, so the two panels stack in opposite order.
        this.panelY  = this.isFirstSide() ? originY + 12 + 1 + 11 + 1 : originY + 8 + 1 + 8 + 1;
        this.panelOffset = this.isFirstSide() ? 38 : 0;
        this.countY  = this.isFirstSide() ? this.panelY - 11 - 1 : this.panelY + 12 + 1;
        this.sideY   = this.isFirstSide() ? this.countY - 12 - 1 : this.countY + 11 + 1;
        this.canvas = canvas;
        this.board = board;
        this.originX = originX;
        this.originY = originY;
        this.frameImages = frameImages;
        this.sideImages = sideImages;
        this.pieceImages = pieceImages;
        this.selectedImage = selectedImage;
        this.moveImage = moveImage;
        this.timeImages = timeImages;
        this.digitImages = digitImages;
        this.startImage = startImage;
        // The canvas passed in must be a BoardCanvas, or this cast throws ClassCastException.
        this.gameCanvas = (BoardCanvas) canvas;

        // Pieces are created once here and later only repositioned by setupPieces; reset() does
        // not place them on the grid.
        for (int i = 0; i < 16; i++) {
            this.pieces[i] = new Piece(canvas, board.left, board.top);
        }
        this.reset();
    }

    public final void undoLastMove() {
        if (this.board.moveHistory.isEmpty()) return;
        // The latest record decides the count: 1 when this player owns it, otherwise 2.
        int steps = ((MoveRecord) this.board.moveHistory.lastElement()).player == this ? 1 : 2;

        // Both move counts are checked before either is decremented, so neither drops below zero
        // and nothing is undone when a needed side has no moves left.
        if (this.moveCount == 0) return;
        if (steps == 2) {
            PlayerSide other = this.opponent();
            if (other.moveCount == 0) return;
            --other.moveCount;
        }
        --this.moveCount;
        this.board.undoMoves(steps);
    }

    public final void setPiecesVisible(boolean visible) {
        for (int i = 0; i < 16; i++) {
            this.pieces[i].visible = visible;
        }
    }

    public final void setPlayerId(int id) {
        // playerId doubles as the colour index into pieceImages and sideImages, so it must be a
        // valid index there; id 0 also takes the first turn.
        this.playerId = id;
        this.colorIndex = this.playerId;
        this.myTurn = this.colorIndex == 0;
        this.setupBoard();
    }

    public final void paintPieces(Graphics g) {
        for (int i = 0; i < 16; i++) {
            this.pieces[i].paint(g);
        }
    }

    /** Reset all per-game state. */
    public final void reset() {
        this.points = 0;
        this.clearMove(false);
        this.selected = false;
        this.drawAlert = false;
        this.cursorVisible = false;
        this.generalCaptured = false;
        this.resetCursor();
    }

    public final void resetCursor() {
        // Starting cursor square, column 1 row 7, in board coordinates.
        this.cursorX = 1;
        this.cursorY = 7;
    }

    /** Returns {@code true} if {@code p} belongs to this player. */
    public final boolean isOwnPiece(Piece p) {
        if (p.side == this.side) return true;
        return false;
    }

    public final void setupBoard() {
        this.clearMove(false);
        this.moveCount = 0;
        this.setupPieces();

        // Each piece is made visible, tagged with this side and stored in board.grid at
        // [col][row], the index order every grid access in this class uses.
        for (int i = 0; i < 16; i++) {
            this.pieces[i].visible = true;
            this.pieces[i].side = this.side;
            this.board.grid[this.pieces[i].col][this.pieces[i].row] = this.pieces[i];
        }
    }

    /**
     * Move a piece from (fromX, fromY) to (toX, toY).
     * Coordinates are mirrored here for the top side.
     */
    public final void movePiece(int fromX, int fromY, int toX, int toY) {
        // With moveDone false, paintMove outlines the target square instead of drawing moveImage.
        this.moveDone = false;

        if (!this.gameCanvas.viewOnly) {
            Util.playSound();
        }

        // Side 0 hides its cursor and restarts its 30-second move timer; in a local game a move by
        // side 1 hands the visible cursor back to side 0 and repaints that square.
        if (this.isFirstSide()) {
            this.cursorVisible = false;
            this.moveTimer = 30;
        } else if (!this.gameCanvas.isNetworkGame()) {
            PlayerSide top = this.opponent();
            top.cursorVisible = true;
            top.repaintCursorSquare();
        }

        // Flip coordinates so both sides operate in their own local space
        if (0 != this.side) {
            // Mirror example on the 9x10 grid: (0,0) becomes (8,9) and (2,7) becomes (6,2).
            fromX = 8 - fromX;
            fromY = 9 - fromY;
            toX   = 8 - toX;
            toY   = 9 - toY;
        }

        // Must run before the grid changes so it still sees the piece standing on the target
        // square.
        this.checkGeneralCaptured(toX, toY);

        this.fromX = fromX;
        this.fromY = fromY;
        this.toX   = toX;
        this.toY   = toY;
        this.fromShown = true;
        this.toShown   = true;

        ++this.moveCount;

        // A capture is recorded first, as the opponent's record with destination -1,-1, so the
        // mover's own record ends up last, which undoLastMove relies on.
        if (this.board.grid[toX][toY] != null) {
            this.board.addMove(this.opponent(), this.board.grid[toX][toY], toX, toY, -1, -1);
        }
        this.board.addMove(this, this.board.grid[fromX][fromY], fromX, fromY, toX, toY);

        // Repetition is checked after the new record is added; in a local game side 0 loses when
        // the pattern is found.
        if (this.isFirstSide() && !this.gameCanvas.isNetworkGame() && this.isCyclic()) {
            this.gameCanvas.logic.sendLoss(this.playerId);
        }

        this.board.movePiece(fromX, fromY, toX, toY);
    }

    public final PlayerSide opponent() {
        // Side 0 maps to players[1] and any other value to players[0].
        return this.gameCanvas.players[this.side == 0 ? 1 : 0];
    }

    /**
     * Reports the end of the game when the target square (col, row) holds
     * the type-5 piece.
     */
    public final void checkGeneralCaptured(int col, int row) {
        if (side == 1) return;

        // In a played game the loss is sent for players[1]'s id and a true result from sendLoss is
        // treated as failure; in view-only mode only the flag is set.
        if (this.board.grid[col][row] != null && this.board.grid[col][row].type == 5) {
            if (!this.gameCanvas.viewOnly) {
                if (this.gameCanvas.logic.sendLoss(this.gameCanvas.players[1].playerId)) {
                    System.out.println("sendGiveUp error.....");
                    return;
                }
            } else {
                this.generalCaptured = true;
            }
        }
    }

    /**
     * Detects repetition: returns {@code true} if the last moves repeat in
     * cycles of four and the opponent's moves in between were all made with
     * the type-5 piece.
     */
    private final boolean isCyclic() {
        int lastIdx;
        // Needs at least 16 records (lastIdx 15), because the loops below reach back to index
        // lastIdx-15.
        if ((lastIdx = this.board.moveHistory.size() - 1) < 15) return false;

        // cycle takes 0, 4 and 8, so each of the last 12 records must equal the one four places
        // earlier; with lastIdx 19, records 19..8 are compared with 15..4.
        for (int cycle = 0; cycle < 11; cycle += 4) {
            for (int offset = 0; offset < 4; ++offset) {
                if (!sameMove(
                        (MoveRecord) this.board.moveHistory.elementAt(lastIdx - cycle - offset),
                        (MoveRecord) this.board.moveHistory.elementAt(lastIdx - cycle - 4 - offset))) {
                    return false;
                }
            }
        }
        return this.allChecked(lastIdx);
    }

    private final boolean allChecked(int lastIdx) {
        // Checks the records at lastIdx-1, -3, -5, -7 and -9; any of them made with a piece of
        // another type ends the check with false.
        for (int i = 1; i < 11; i += 2) {
            if (((MoveRecord) this.board.moveHistory.elementAt(lastIdx - i)).piece.type != 5) {
                return false;
            }
        }
        return true;
    }

    private static final boolean sameMove(MoveRecord a, MoveRecord b) {
        // Records whose isRestore() is true never match; pieces are compared by identity and all
        // four coordinates must agree.
        if (!a.isRestore() && !b.isRestore()
                && a.piece == b.piece
                && a.fromX == b.fromX && a.fromY == b.fromY
                && a.toX == b.toX && a.toY == b.toY) {
            return true;
        }
        return false;
    }

    public final void sendAck(int id) {
        // Only side 0 sends; a false result from sendGiveUp is logged as success, and the id is
        // stored either way for sendResult.
        if (side == 1) return;

        if (!this.gameCanvas.logic.sendGiveUp(this.playerId)) {
            System.out.println("user sendAckGiveUp OK");
        }
        this.expectedAckId = id;
    }

    /**
     * Needs a prior sendAck and a non-null playerName on both sides, since getBytes is called on
     * each.
     */
    public final void sendResult() {
        if (side == 1) return;

        // expectedAckId is decremented while the first argument is evaluated and Java evaluates
        // left to right, so the second flag sees the new value; after sendAck(3) with playerId 2,
        // 3-1 = 2 matches and gives flags 0 and 1, and each further call decrements again.
        if (!this.gameCanvas.logic.sendResult(
                this.playerName.getBytes(),
                this.gameCanvas.players[1].playerName.getBytes(),
                --this.expectedAckId == this.playerId ? 0 : 1,
                this.expectedAckId == this.playerId ? 1 : 0,
                this.ticks - this.timeRemaining,
                this.ticks - this.gameCanvas.players[1].timeRemaining)) {
            System.out.println("user sendResult OK");
        }
    }

    public final void sendMove(int fromX, int fromY, int toX, int toY) {
        if (side == 1) return;

        // Skipped when logic is null; sends playerId+1, each side's used seconds (this side's
        // ticks minus that side's timeRemaining) and this side's tickCount minus each side's
        // syncedTickCount, logging an error on a false result.
        if (this.gameCanvas.logic != null
                && !this.gameCanvas.logic.sendMove(
                fromX, fromY, toX, toY,
                this.playerId + 1,
                this.ticks - this.timeRemaining,
                this.tickCount - this.syncedTickCount,
                this.ticks - this.gameCanvas.players[1].timeRemaining,
                this.tickCount - this.gameCanvas.players[1].syncedTickCount)) {
            System.out.println("send sendMove error...............");
        }
    }

    public final void clearMove(boolean repaint) {
        this.fromShown = false;
        this.toShown   = false;
        // The repaint happens before the coordinates become -1, so the cells of the old move are
        // the ones redrawn.
        if (repaint) {
            this.board.repaintCells(this.fromX, this.fromY, this.toX, this.toY);
        }
        this.fromX = -1;
        this.fromY = -1;
        this.toX   = -1;
        this.toY   = -1;
    }

    public final void paintMove(Graphics g) {
        // RGB 0x0000FF; the from-square only ever gets an outline, while the to-square shows
        // moveImage once moveDone is set.
        g.setColor(255);
        this.paintSquare(g, this.fromX, this.fromY, this.fromShown);
        this.paintHighlight(g, this.toX, this.toY, this.toShown, this.moveDone);
    }

    private final void paintHighlight(Graphics g, int x, int y,
                                      boolean shown, boolean filled) {
        int px = this.board.cellX(x);
        int py = this.board.cellY(y);
        // Nothing is drawn for a hidden highlight or when the board gives a negative pixel
        // position.
        if (px < 0 || py < 0 || !shown) return;

        if (filled) {
            g.drawImage(this.moveImage, px, py, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // drawRect spans width+1 pixels, so these two rectangles form a 2-pixel outline exactly
        // one cell wide: for a 20-pixel cell, 20x20 outside and 18x18 inside.
        g.drawRect(px, py, BoardCanvas.gameCellSize - 1, BoardCanvas.gameCellSize - 1);
        g.drawRect(px + 1, py + 1, BoardCanvas.gameCellSize - 3, BoardCanvas.gameCellSize - 3);
    }

    private final void paintSquare(Graphics g, int x, int y, boolean shown) {
        this.paintHighlight(g, x, y, shown, false);
    }

    public final void repaintCursorSquare() {
        this.board.repaintCells(this.cursorX, this.cursorY, this.cursorX, this.cursorY);
    }

    public final void paintCursor(Graphics g) {
        g.setColor(65280);
        // The cursor is green (0x00FF00) and turns red (0xFF0000) when it sits on either side's
        // last-move from or to square.
        if ((this.cursorX == this.fromX && this.cursorY == this.fromY)
                || (this.cursorX == this.toX && this.cursorY == this.toY)
                || (this.cursorX == this.opponent().fromX && this.cursorY == this.opponent().fromY)
                || (this.cursorX == this.opponent().toX && this.cursorY == this.opponent().toY)) {
            g.setColor(16711680);
        }
        this.paintSquare(g, this.cursorX, this.cursorY, this.cursorVisible);
    }

    /** Handle a key press and move the cursor. */
    public final void handleKey(int keyCode) {
        if (this.gameCanvas.busy) return;

        int oldX = this.cursorX;
        int oldY = this.cursorY;
        boolean moved = true;

        switch (this.canvas.getGameAction(keyCode)) {
            case Canvas.FIRE:
                if (this.cursorVisible) {
                    // FIRE acts as a tap 3 pixels inside the cursor's cell, reusing the canvas's
                    // pointer handling, and does no cursor repaint here.
                    this.gameCanvas.pointerPressed(
                            this.board.cellX(oldX) + 3,
                            this.board.cellY(oldY) + 3);
                }
                moved = false;
                break;

            case Canvas.RIGHT:
                // Arrows wrap around within columns 0-8 and rows 0-9, so RIGHT from column 8
                // returns to column 0.
                ++this.cursorX;
                if (this.cursorX > 8) this.cursorX = 0;
                break;

            case Canvas.DOWN:
                ++this.cursorY;
                if (this.cursorY > 9) this.cursorY = 0;
                break;

            case Canvas.LEFT:
                --this.cursorX;
                if (this.cursorX < 0) this.cursorX = 8;
                break;

            case Canvas.UP:
                --this.cursorY;
                if (this.cursorY < 0) this.cursorY = 9;
                break;

            default:
                break;
        }

        // Repaints both the old and the new cell; keys that leave the position unchanged skip
        // this.
        if ((oldX != this.cursorX || oldY != this.cursorY) && moved) {
            this.board.repaintCells(oldX, oldY, this.cursorX, this.cursorY);
        }
    }

    private final void setupPieces() {
        // Pieces 0-4 get image 6 and type 7 at columns 0, 2, 4, 6 and 8, on row 6 for side 0 or
        // row 3 for side 1; pieces 5-6 get image 2 and type 6 at columns 1 and 7 on row 7 or 2.
        for (int col = 0; col < 5; ++col) {
            this.pieces[col].setImage(this.pieceImages[this.colorIndex][6]);
            this.pieces[col].setPosition(col * 2, this.side == 1 ? 3 : 6);
            this.pieces[col].type = 7;
        }
        this.setupPair(2, 1, this.side == 1 ? 2 : 7, 5, 6);
        // The back row is row 9 for side 0 and row 0 for side 1, filled from piece 7 onward.
        this.setupRow(this.side == 1 ? 0 : 9, 7);
    }

    private final void setupRow(int row, int firstPos) {
        for (byte s = 0; s < 4; ++s) {
            // This value goes to setupPair as the image index while s+1 becomes the type: for s =
            // 0..3 that gives images 0, 1, 5, 4, types 1 to 4, columns s and 8-s, and pieces 7-8,
            // 9-10, 11-12, 13-14.
            int type = s == 2 ? 5 : (s == 3 ? 4 : s);
            this.setupPair(type, s, row, firstPos + s * 2, s + 1);
        }
        // The single middle piece, index 15 when firstPos is 7, gets image 3, column 4 and type 5,
        // the type that checkGeneralCaptured and allChecked look for.
        this.pieces[firstPos + 8].setImage(this.pieceImages[this.colorIndex][3]);
        this.pieces[firstPos + 8].setPosition(4, row);
        this.pieces[firstPos + 8].type = 5;
    }

    /**
     * Assign both pieces of a pair to the correct left/right positions.
     *
     * @param img   image index used for both pieces
     * @param slot  column of the left piece; the right one is mirrored
     * @param row   board row
     * @param base  index of the first of the two pieces in {@code this.pieces}
     * @param type  piece type
     */
    private final void setupPair(int img, int slot, int row, int base, int type) {
        for (byte s = 0; s < 2; ++s) {
            this.pieces[base + s].setImage(this.pieceImages[this.colorIndex][img]);
            // s = 0 takes column slot and s = 1 its mirror 8-slot, so slot 1 gives columns 1 and
            // 7.
            this.pieces[base + s].setPosition(s == 0 ? slot : 8 - slot, row);
            this.pieces[base + s].type = type;
        }
    }

    /**
     * Forward a pointer press to the player-info popup.
     */
    public final boolean handlePointer(int x, int y) {
        // The press position is ignored and true is returned every time; in a local game side 0
        // passes true to showUser, otherwise false is passed.
        Util.showUser(this.roomInfo, this.gameCanvas.isNetworkGame() ? false : this.isFirstSide());
        return true;
    }

    public final boolean isFirstSide() {
        if (this.side == 0) return true;
        return false;
    }

    // -------------------------------------------------------------------------
    // Drawing the player info panel
    // -------------------------------------------------------------------------

    public final void paint(Graphics g) {
        this.paintClock(g);
        // The clock is drawn first, and the frame image is picked by flipped, index 0 when true.
        g.drawImage(this.frameImages[this.flipped ? 0 : 1], this.originX - 1, this.panelY, Graphics.TOP | Graphics.LEFT);

        if (this.selected) {
            g.drawImage(this.selectedImage, this.originX + 5, this.panelY + 9, Graphics.TOP | Graphics.LEFT);
        }
        // The alert icon sits at the same position as the selected icon and is drawn after it, so
        // it covers it when both are set.
        if (this.drawAlert) {
            g.drawImage(this.startImage, this.originX + 5, this.panelY + 9, Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(this.sideImages[this.colorIndex], this.originX + 5 - 5, this.sideY, Graphics.TOP | Graphics.LEFT);
        this.paintCount(g);
    }

    /** Draw the two digits of the points count. */
    private final void paintCount(Graphics g) {
        // Points 0-9 draw one digit at originX+2, 10-99 draw tens and ones 7 pixels apart, and
        // anything above 99 shows 99; points must not be negative or the digit index falls out of
        // range.
        if (this.points < 10) {
            this.countDigits[1] = this.points;
            g.drawImage(this.digitImages[this.countDigits[1]], this.originX + 2, this.countY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (this.points >= 10) {
            if (this.points > 99) {
                this.countDigits[0] = 9;
                this.countDigits[1] = 9;
            } else {
                this.countDigits[0] = this.points / 10;
                this.countDigits[1] = this.points % 10;
            }
            g.drawImage(this.digitImages[this.countDigits[0]], this.originX - 1, this.countY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.digitImages[this.countDigits[1]], this.originX + 7 - 1, this.countY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // -------------------------------------------------------------------------
    // Timer
    // -------------------------------------------------------------------------

    public final void setTime(int seconds) {
        // Both are set together, so the used time, ticks minus timeRemaining, restarts at zero.
        this.ticks = seconds;
        this.timeRemaining = seconds;
    }

    /**
     * Called each game-loop tick to decrement the countdown and the move timer.
     *
     * @param elapsed elapsed time
     */
    public final void tick(long elapsed) {
        // A selected side's timers stand still and its panel is not repainted.
        if (this.selected) return;

        if (this.isFirstSide() && this.cursorVisible) {
            // The move timer runs only on side 0 while its cursor shows, and once it drops below 0
            // it wraps back to 30 instead of ending the game.
            this.moveTimer = (int) (this.moveTimer - elapsed);
            if (this.moveTimer < 0) {
                this.moveTimer = 30;
            }
        }
        this.timeRemaining -= elapsed;

        if (this.timeRemaining <= 0) {
            // timedOut limits the loss report to once, and only in local games on side 0; the
            // countdown is clamped at 0 either way.
            if (!this.timedOut && !this.gameCanvas.isNetworkGame() && this.isFirstSide()) {
                this.timedOut = true;
                this.gameCanvas.logic.sendLoss(this.playerId);
            }
            this.timeRemaining = 0;
        }

        this.repaintPanel();
    }

    private final void repaintPanel() {
        // The 36x28 region starts at the same originY+panelOffset where paintClock draws.
        if (this.gameCanvas.notPlaying) return;
        this.canvas.repaint(this.originX, this.originY + this.panelOffset, 36, 28);
    }

    // -------------------------------------------------------------------------
    // Alert
    // -------------------------------------------------------------------------

    /** Show the attention icon on this player's panel. */
    public final void showAlert() {
        this.drawAlert = true;
        this.repaintStatusIcon();
    }

    // -------------------------------------------------------------------------
    // Clock digits
    // -------------------------------------------------------------------------

    private final void paintClock(Graphics g) {
        // Hours are dropped by % 3600: 125 seconds shows 02:05 and so does 3725; tick keeps the
        // countdown from going below 0.
        int min = this.timeRemaining % 3600 / 60;
        this.clockDigits[0] = min / 10;
        this.clockDigits[1] = min % 10;

        int sec = this.timeRemaining % 3600 % 60;
        this.clockDigits[2] = sec / 10;
        this.clockDigits[3] = sec % 10;

        // timeImages[10] is drawn once beside the digits; the minute digits form the top row and
        // the second digits the row 9 pixels below, each pair 6 pixels apart.
        g.drawImage(this.timeImages[10], this.originX + 12 - 1, this.originY + this.panelOffset + 1, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; ++i) {
            g.drawImage(this.timeImages[this.clockDigits[i]], this.originX + i * 6 - 1, this.originY + this.panelOffset, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.timeImages[this.clockDigits[i + 2]], this.originX + i * 6 - 1, this.originY + this.panelOffset + 8 + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}

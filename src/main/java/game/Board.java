/*
 * Keeps a 9-column by 10-row grid of Piece references indexed [col][row], draws the board and its
 * pieces, and turns touches into moves for the local side, players[0]. Grid lines start 7 pixels
 * inside the origin and are 12 pixels apart. handleTouch selects a source cell, then a target that
 * Piece.canReach accepts, and passes the move to sendMove. movePiece updates the grid, and addMove
 * and undoMoves keep and roll back a MoveRecord history.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.Util;

public final class Board
{
	private Image boardImage;
	private BoardCanvas canvas;
	private final int originX;
	private final int originY;
	public final int left;
	public final int top;
	private PlayerSide[] players;
	public Piece[][] grid;
	public Vector moveHistory = new Vector();

	public final void clearBoard()
	{
		for (int col = 0; col < 9; col++)
		{
			for (int row = 0; row < 10; row++)
			{
				this.grid[col][row] = null;
			}
		}
	}

	/**
	 * canvas must be a BoardCanvas, because it is cast to one.
	 */
	public Board(Canvas canvas, int originX, int originY, PlayerSide[] players)
	{
		this.players = null;
		this.grid = new Piece[9][10];
		this.boardImage = null;
		this.loadBoardImage();
		this.canvas = (BoardCanvas)canvas;
		this.originX = originX;
		this.originY = originY;
		this.left = originX + 7;
		this.top = originY + 7;
		this.players = players;
	}

	/**
	 * The source cell must hold a piece. A piece already on the target is hidden and dropped from
	 * the grid rather than destroyed, so undoMoves can put it back.
	 */
	public final void movePiece(int fromX, int fromY, int toX, int toY)
	{
		if (this.grid[toX][toY] != null)
		{
			this.grid[toX][toY].visible = false;
		}

		this.grid[toX][toY] = this.grid[fromX][fromY];
		this.grid[toX][toY].setPosition(toX, toY);
		this.grid[fromX][fromY] = null;
		this.repaintCells(fromX, fromY, toX, toY);
	}

	public final int cellX(int col)
	{
		return col * 12 + this.left - BoardCanvas.gameCellSize / 2;
	}

	public final int cellY(int row)
	{
		return row * 12 + this.top - BoardCanvas.gameCellSize / 2;
	}

	private final void loadBoardImage()
	{
		try
		{
			this.boardImage = Image.createImage("/mimg.png");
		}
		catch (Exception e)
		{
		}
	}

	public final boolean handleTouch(int x, int y)
	{
		// The hit area matches the outline drawn in paint, edges included. A touch inside it
		// counts as handled even when it is ignored because it is not the local turn or the canvas
		// is busy.
		if (x >= this.originX && x <= this.originX + 110 && y >= this.originY && y <= this.originY + 122)
		{
			if (!this.players[0].myTurn)
			{
				return true;
			}

			if (this.canvas.busy)
			{
				return true;
			}

			Util.playSound();
			int col;
			// Cells are counted from 2 pixels inside the origin. For example, x = originX + 40
			// gives 38 / 12 = 3, and the far edge gives 108 / 12 = 9, which is clamped to 8.
			if ((col = (x - this.originX - 2) / 12) < 0)
			{
				col = 0;
			}

			if (col > 8)
			{
				col = 8;
			}

			int row;
			if ((row = (y - this.originY - 2) / 12) < 0)
			{
				row = 0;
			}

			if (row > 9)
			{
				row = 9;
			}

			// Touching one of the player's own pieces selects it. Any earlier selection moves into
			// toX/toY, so the repaint below covers it as well.
			if (this.grid[col][row] != null && this.players[0].isOwnPiece(this.grid[col][row]))
			{
				this.canvas.canForceBack = true;
				if (this.players[0].fromX >= 0 && this.players[0].fromY >= 0)
				{
					if (this.players[0].fromX >= 0 && this.players[0].fromY >= 0)
					{
						this.players[0].toX = this.players[0].fromX;
						this.players[0].toY = this.players[0].fromY;
						this.players[0].fromX = col;
						this.players[0].fromY = row;
						this.players[0].fromShown = true;
						this.players[0].toShown = false;
					}
				}
				else
				{
					this.players[0].fromX = col;
					this.players[0].fromY = row;
					this.players[0].fromShown = true;
				}
			}
			else
			{
				if (this.grid[col][row] == null)
				{
					// An empty cell is a target only when a source is selected and that piece can
					// reach the cell; otherwise nothing changes.
					if (this.players[0].fromX >= 0 && this.players[0].fromY >= 0)
					{
						if (this.players[0].fromX >= 0 && this.players[0].fromY >= 0 && this.grid[this.players[0].fromX][this.players[0].fromY].canReach(this.grid, col, row))
						{
							// Clearing myTurn first makes later touches return early until the
							// flag is set again.
							this.players[0].myTurn = false;
							this.players[0].sendMove(this.players[0].fromX, this.players[0].fromY, col, row);
							this.players[0].toX = col;
							this.players[0].toY = row;
							this.players[0].toShown = true;
							this.players[0].moveDone = true;
						}
					}
				}
				else if (this.grid[col][row] != null && !this.players[0].isOwnPiece(this.grid[col][row]))
				{
					// A touch on an opposing piece is a capture and goes through the same checks
					// as a move to an empty cell.
					if (this.players[0].fromX >= 0 && this.players[0].fromY >= 0)
					{
						if (this.players[0].fromX >= 0 && this.players[0].fromY >= 0)
						{
							if (this.grid[this.players[0].fromX][this.players[0].fromY].canReach(this.grid, col, row))
							{
								if (this.grid[this.players[0].fromX][this.players[0].fromY].canReach(this.grid, col, row))
								{
									this.players[0].myTurn = false;
									this.players[0].sendMove(this.players[0].fromX, this.players[0].fromY, col, row);
									this.players[0].toX = col;
									this.players[0].toY = row;
									this.players[0].toShown = true;
									this.players[0].moveDone = true;
								}
							}
						}
					}
				}
			}

			this.repaintCells(this.players[0].fromX, this.players[0].fromY, this.players[0].toX, this.players[0].toY);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Repaints nothing while notPlaying is set or fromX is negative, and only the source cell when
	 * toY is negative. Otherwise it repaints the box around both cells: from (1,1) to (3,1) gives
	 * a width of 24 + gameCellSize.
	 */
	public final void repaintCells(int fromX, int fromY, int toX, int toY)
	{
		if (this.canvas.notPlaying)
		{
			return;
		}
		else
		{
			int x1 = this.cellX(fromX);
			int y1 = this.cellY(fromY);
			int x2 = this.cellX(toX);
			int y2 = this.cellY(toY);
			if (fromX < 0)
			{
				return;
			}
			else if (toY < 0)
			{
				this.canvas.repaint(x1, y1, BoardCanvas.gameCellSize, BoardCanvas.gameCellSize);
				return;
			}
			else
			{
				this.canvas.repaint(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + BoardCanvas.gameCellSize, Math.abs(y2 - y1) + BoardCanvas.gameCellSize);
				return;
			}
		}
	}

	/**
	 * Restores the caller's colour at the end. The fill is one pixel larger than the outline
	 * because drawRect covers width + 1 pixels. The palace marks are drawn last so they show over
	 * the pieces.
	 */
	public final void paint(Graphics g)
	{
		int color = g.getColor();
		g.setColor(15719300);
		g.fillRect(this.originX, this.originY, 111, 123);
		this.drawGrid(g);
		if (!this.canvas.notPlaying)
		{
			this.players[0].paintPieces(g);
			this.players[1].paintPieces(g);
		}

		g.setColor(156, 119, 35);
		g.drawRect(this.originX, this.originY, 110, 122);
		g.setColor(247, 240, 204);
		g.drawRect(this.originX + 1, this.originY + 1, 108, 120);
		g.setColor(26112);
		if (!this.canvas.notPlaying)
		{
			this.players[0].paintMove(g);
			this.players[1].paintMove(g);
			if (this.canvas.isStarted() && !this.canvas.isNetworkGame())
			{
				this.players[0].paintCursor(g);
			}
		}

		g.setColor(0);
		this.drawPalaceDiagonals(g, 0);
		this.drawPalaceDiagonals(g, 7);
		g.setColor(color);
	}

	private final void drawGrid(Graphics g)
	{
		g.setColor(0);
		g.drawRect(this.left - 3, this.top - 3, 102, 114);
		g.drawRect(this.left - 3 + 1, this.top - 3 + 1, 100, 112);

		// Ten horizontal lines span 8 gaps of 12 (96 pixels), and nine vertical lines span 9 gaps
		// (108 pixels).
		for (int line = 0; line < 10; line++)
		{
			g.drawLine(this.left, this.top + 12 * line, this.left + 96, this.top + 12 * line);
			if (line < 9)
			{
				g.drawLine(this.left + 12 * line, this.top, this.left + 12 * line, this.top + 108);
			}
		}

		// Drawn after the lines, so it covers them where it lies. Its top edge sits just below row
		// 4 (48 = 4 * 12).
		g.drawImage(this.boardImage, this.left + 1, this.top + 48 + 1, Graphics.TOP | Graphics.LEFT);
		this.drawCross(g, 0);
		this.drawCross(g, 7);
		this.drawStarMarks(g, 1, 2, 0);
		this.drawStarMarks(g, 7, 2, 0);

		// Draws marks on columns 0, 2, 4, 6 and 8 of rows 3 and 6. The edge columns get half
		// marks, type 2 at column 0 and type 1 at column 8, so nothing is drawn past the grid.
		for (int col = 0; col < 9; col += 2)
		{
			int edge = col == 8 ? 1 : 0;
			this.drawStarMarks(g, col, 3, col == 0 ? 2 : edge);
			edge = col == 8 ? 1 : 0;
			this.drawStarMarks(g, col, 6, col == 0 ? 2 : edge);
		}

		this.drawStarMarks(g, 1, 7, 0);
		this.drawStarMarks(g, 7, 7, 0);
	}

	/**
	 * Draws both diagonals from column 3 (36 pixels) to column 5 (60 pixels) across rows row to
	 * row + 2; it is called for rows 0 and 7.
	 */
	private final void drawCross(Graphics g, int row)
	{
		g.drawLine(this.left + 36, this.top + row * 12, this.left + 60, this.top + (row + 2) * 12);
		g.drawLine(this.left + 60, this.top + row * 12, this.left + 36, this.top + (row + 2) * 12);
	}

	/**
	 * Redraws 5-pixel parts of those diagonals, starting 5 pixels in from each corner, after the
	 * pieces have been painted.
	 */
	private final void drawPalaceDiagonals(Graphics g, int row)
	{
		g.drawLine(this.left + 36 + 5, this.top + row * 12 + 5, this.left + 36 + 5 + 5, this.top + row * 12 + 5 + 5);
		g.drawLine(this.left + 60 - 5 - 5, this.top + (row + 2) * 12 - 5 - 5, this.left + 60 - 5, this.top + (row + 2) * 12 - 5);
		g.drawLine(this.left + 60 - 5, this.top + row * 12 + 5, this.left + 60 - 5 - 5, this.top + row * 12 + 5 + 5);
		g.drawLine(this.left + 36 + 5 + 5, this.top + (row + 2) * 12 - 5 - 5, this.left + 36 + 5, this.top + (row + 2) * 12 - 5);
	}

	// type 2 skips the left-hand marks, type 1 the right-hand ones
	private final void drawStarMarks(Graphics g, int col, int row, int type)
	{
		int x = col * 12 + this.left;
		int y = row * 12 + this.top;
		if (type != 2)
		{
			g.drawLine(x - 2 - 4, y - 2, x - 2, y - 2);
			g.drawLine(x - 2, y - 2, x - 2, y - 2 - 4 + 1);
			g.drawLine(x - 2, y + 2, x - 2 - 4, y + 2);
			g.drawLine(x - 2, y + 2, x - 2, y + 2 + 4 - 1);
		}

		if (type != 1)
		{
			g.drawLine(x + 2, y - 2, x + 2 + 4, y - 2);
			g.drawLine(x + 2, y - 2, x + 2, y - 2 - 4 + 1);
			g.drawLine(x + 2, y + 2, x + 2 + 4, y + 2);
			g.drawLine(x + 2, y + 2, x + 2, y + 2 + 4 - 1);
		}
	}

	/**
	 * A toX of -1 makes a restore record, which undoMoves handles separately.
	 */
	public final void addMove(PlayerSide player, Piece piece, int fromX, int fromY, int toX, int toY)
	{
		MoveRecord record = new MoveRecord(player, piece, fromX, fromY, toX, toY);
		this.moveHistory.addElement(record);
	}

	/**
	 * count is the number of ordinary moves to undo. Returns false, with no change, only when
	 * count exceeds the history size by more than one.
	 */
	public final boolean undoMoves(int count)
	{
		if (this.moveHistory.size() + 1 < count)
		{
			return false;
		}
		else
		{
			int undone = 0;
			MoveRecord record;
			// Walks back from the newest entry and stops at the first ordinary move met after
			// count moves are undone. Restore records met on the way are applied. Example: [M1, R,
			// M2] with count 1 undoes M2, applies R and stops at M1.
			for (int index = this.moveHistory.size() - 1; true; index += -1)
			{
				if (index < 0)
				{
					return true;
				}

				if (!((record = (MoveRecord)this.moveHistory.elementAt(index)).isRestore()) && undone >= count)
				{
					break;
				}

				if (record.isRestore())
				{
					record.piece.visible = true;
					this.grid[record.fromX][record.fromY] = record.piece;
				}
				else
				{
					undone += 1;
					this.grid[record.fromX][record.fromY] = record.piece;
					record.piece.setPosition(record.fromX, record.fromY);
					// The destination is cleared here. A restore record stored earlier in the list
					// than this move is reached afterwards, so its piece is written last and stays
					// on the board.
					this.grid[record.toX][record.toY] = null;
				}

				this.moveHistory.removeElementAt(index);
			}

			return true;
		}
	}
}

/*
 * Tracks one piece's type, side and grid cell, keeps its drawing position in step with that cell,
 * and decides by type whether a move is legal. canReach first rejects any move that leaves the two
 * type-5 pieces facing on an open column, then applies per-type rules using helpers for bounds,
 * the palace area and the pieces between two cells. Rules are written for the bottom side: the
 * palace is rows 7 to 9, type 3 stays in rows 5 to 9, and type 7 advances by decreasing row.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Piece
{
	private Image image;
	public int type;
	private int boardX;
	private int boardY;
	public int col;
	public int row;
	private int pixelX;
	private int pixelY;
	public boolean visible = true;
	public int side;

	public Piece(Canvas canvas, int boardX, int boardY)
	{
		this.boardX = boardX;
		this.boardY = boardY;
	}

	public final void setImage(Image image)
	{
		this.image = image;
	}

	/**
	 * Example: column 2 gives pixelX = 24 + boardX - gameCellSize/2, the same formula as
	 * Board.cellX.
	 */
	public final void setPosition(int col, int row)
	{
		this.col = col;
		this.row = row;
		this.pixelX = col * 12 + this.boardX - BoardCanvas.gameCellSize / 2;
		this.pixelY = row * 12 + this.boardY - BoardCanvas.gameCellSize / 2;
	}

	public final void paint(Graphics g)
	{
		if (this.visible)
		{
			g.drawImage(this.image, this.pixelX, this.pixelY, Graphics.TOP | Graphics.LEFT);
		}
	}

	// True when the move would leave the two generals facing each other on an open file.
	private final boolean exposesGenerals(Piece[][] grid, int toCol, int toRow)
	{
		int generals = 0;
		int between = 0;
		int counting = 0;
		boolean blocking = false;
		// A moving general checks the target column for the other general with nothing between
		// them.
		if (this.type == 5)
		{
			for (int row = 0; row < 10; row++)
			{
				if (grid[toCol][row] != null && grid[toCol][row].type == 5 && grid[toCol][row] != this)
				{
					int high = row > toRow ? row : toRow;
					int low = row > toRow ? toRow : row;

					for (int r = low + 1; r < high; r++)
					{
						if (grid[toCol][r] != null)
						{
							return false;
						}
					}

					return true;
				}
			}

			return false;
		}

		// Otherwise scans this piece's column, counting pieces from the first general through the
		// second. A total of 3 means this piece is the only one between them, so moving it off the
		// column exposes them. Example: generals on rows 0 and 9 with this piece alone on row 5
		// gives 3.
		for (int row = 0; row < 10; row++)
		{
			if (grid[this.col][row] != null)
			{
				if (grid[this.col][row].type == 5)
				{
					generals += 1;
					counting = 1;
				}

				if (counting != 0)
				{
					between += 1;
					blocking |= grid[this.col][row] == this;
				}

				if (generals == 2)
				{
					break;
				}
			}
		}

		return between == 3 && generals == 2 && blocking && this.col != toCol;
	}

	/**
	 * Only type 6 rejects a target that holds a friendly piece; Board.handleTouch calls this only
	 * for empty or opposing cells.
	 */
	public final boolean canReach(Piece[][] grid, int toCol, int toRow)
	{
		if (this.exposesGenerals(grid, toCol, toRow))
		{
			return false;
		}

		switch (this.type)
		{
		// Moves along a row or column with no pieces strictly between; adjacent cells have nothing
		// between.
		case 1:
			if (this.col == toCol && this.countBetweenRows(grid, toCol, toRow) == 0)
			{
				return true;
			}

			return this.row == toRow && this.countBetweenCols(grid, toCol, toRow) == 0;
		// Each pair of L-shaped targets is allowed only when the adjacent cell toward them is
		// empty. isOffBoard is checked before that cell is read, which keeps the index in range.
		// Example: from (4,5), an empty (4,4) allows (3,3) and (5,3).
		case 2:
			if (!this.isOffBoard(this.col, this.row + -1) && grid[this.col][this.row + -1] == null)
			{
				if (this.isSameCell(this.col + -1, this.row + -2, toCol, toRow))
				{
					return true;
				}

				if (this.isSameCell(this.col + 1, this.row + -2, toCol, toRow))
				{
					return true;
				}
			}

			if (!this.isOffBoard(this.col + 1, this.row) && grid[this.col + 1][this.row] == null)
			{
				if (this.isSameCell(this.col + 2, this.row + -1, toCol, toRow))
				{
					return true;
				}

				if (this.isSameCell(this.col + 2, this.row + 1, toCol, toRow))
				{
					return true;
				}
			}

			if (!this.isOffBoard(this.col, this.row + 1) && grid[this.col][this.row + 1] == null)
			{
				if (this.isSameCell(this.col + 1, this.row + 2, toCol, toRow))
				{
					return true;
				}

				if (this.isSameCell(this.col + -1, this.row + 2, toCol, toRow))
				{
					return true;
				}
			}

			if (!this.isOffBoard(this.col + -1, this.row) && grid[this.col + -1][this.row] == null)
			{
				if (this.isSameCell(this.col + -2, this.row + -1, toCol, toRow))
				{
					return true;
				}

				return this.isSameCell(this.col + -2, this.row + 1, toCol, toRow);
			}

			break;
		// Two diagonal steps to rows 5 to 9, with the middle cell empty; for example, (2,9) to
		// (4,7) needs (3,8) empty.
		case 3:
			if (toRow <= 4)
			{
				break;
			}

			if (!this.isOffBoard(this.col + -1, this.row + -1) && grid[this.col + -1][this.row + -1] == null && this.isSameCell(this.col + -2, this.row + -2, toCol, toRow))
			{
				return true;
			}

			if (!this.isOffBoard(this.col + 1, this.row + -1) && grid[this.col + 1][this.row + -1] == null && this.isSameCell(this.col + 2, this.row + -2, toCol, toRow))
			{
				return true;
			}

			if (!this.isOffBoard(this.col + -1, this.row + 1) && grid[this.col + -1][this.row + 1] == null && this.isSameCell(this.col + -2, this.row + 2, toCol, toRow))
			{
				return true;
			}

			if (!this.isOffBoard(this.col + 1, this.row + 1) && grid[this.col + 1][this.row + 1] == null)
			{
				return this.isSameCell(this.col + 2, this.row + 2, toCol, toRow);
			}

			break;
		// One diagonal step to a target in columns 3 to 5, rows 7 to 9.
		case 4:
			if (!this.isInPalace(toCol, toRow))
			{
				break;
			}

			if (this.isSameCell(this.col + -1, this.row + -1, toCol, toRow))
			{
				return true;
			}

			if (this.isSameCell(this.col + 1, this.row + -1, toCol, toRow))
			{
				return true;
			}

			if (this.isSameCell(this.col + -1, this.row + 1, toCol, toRow))
			{
				return true;
			}

			return this.isSameCell(this.col + 1, this.row + 1, toCol, toRow);
		case 5:
			if (!this.isInPalace(toCol, toRow))
			{
				break;
			}

			if (this.isSameCell(this.col, this.row + -1, toCol, toRow))
			{
				return true;
			}

			if (this.isSameCell(this.col, this.row + 1, toCol, toRow))
			{
				return true;
			}

			if (this.isSameCell(this.col + -1, this.row, toCol, toRow))
			{
				return true;
			}

			return this.isSameCell(this.col + 1, this.row, toCol, toRow);
		// A move to an empty cell needs a clear line; a capture needs exactly one piece between.
		// Example: from (1,7) to an opposing piece on (1,2) needs exactly one occupied cell among
		// rows 3 to 6.
		case 6:
			int screens = 0;
			if (grid[toCol][toRow] != null)
			{
				if (grid[toCol][toRow].side == this.side)
				{
					return false;
				}
				else
				{
					screens = 1;
				}
			}

			if (this.col == toCol && this.countBetweenRows(grid, toCol, toRow) == screens)
			{
				return true;
			}

			return this.row == toRow && this.countBetweenCols(grid, toCol, toRow) == screens;
		case 7:
			// Targets in rows 5 to 9 allow only a one-row advance; targets in rows 0 to 4 also
			// allow one step sideways.
			if (toRow > 4)
			{
				return this.isSameCell(this.col, this.row + -1, toCol, toRow);
			}

			if (this.isSameCell(this.col, this.row + -1, toCol, toRow))
			{
				return true;
			}

			if (this.isSameCell(this.col + -1, this.row, toCol, toRow))
			{
				return true;
			}

			return this.isSameCell(this.col + 1, this.row, toCol, toRow);
		}

		return false;
	}

	private final boolean isOffBoard(int col, int row)
	{
		if (col >= 0 && col <= 8 && row >= 0 && row <= 9)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	private final boolean isInPalace(int col, int row)
	{
		if (col >= 3 && col <= 5 && row >= 7 && row <= 9)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private final boolean isSameCell(int col, int row, int targetCol, int targetRow)
	{
		if (col == targetCol && row == targetRow)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Counts occupied cells strictly between row and toRow; it is only reached when col equals
	 * toCol.
	 */
	private final int countBetweenRows(Piece[][] grid, int toCol, int toRow)
	{
		int low = this.row;
		if (this.row > toRow)
		{
			low = toRow;
		}

		int current = low + 1;
		int high = this.row;
		if (this.row > toRow)
		{
			high = this.row;
		}
		else
		{
			high = toRow;
		}

		int count = 0;

		while (current < high)
		{
			if (grid[toCol][current] != null)
			{
				count += 1;
			}

			current += 1;
		}

		return count;
	}

	private final int countBetweenCols(Piece[][] grid, int toCol, int toRow)
	{
		int low = this.col;
		if (this.col > toCol)
		{
			low = toCol;
		}

		int current = low + 1;
		int high = this.col;
		if (this.col > toCol)
		{
			high = this.col;
		}
		else
		{
			high = toCol;
		}

		int count = 0;

		while (current < high)
		{
			if (grid[current][toRow] != null)
			{
				count += 1;
			}

			current += 1;
		}

		return count;
	}
}

/*
 * Holds one fixed board change for undo. A toX of -1 marks a restore record, and apply copies an
 * ordinary move into its player's highlight fields.
 */
package game;

public final class MoveRecord
{
	public final PlayerSide player;
	public final Piece piece;
	public final int fromX;
	public final int fromY;
	public final int toX;
	public final int toY;

	public MoveRecord(PlayerSide p, Piece u, int fx, int fy, int tx, int ty)
	{
		this.player = p;
		this.piece = u;
		this.fromX = fx;
		this.fromY = fy;
		this.toX = tx;
		this.toY = ty;
	}

	/**
	 * Returns false and changes nothing for a restore record.
	 */
	public final boolean apply()
	{
		if (this.isRestore())
		{
			return false;
		}

		this.player.fromShown = true;
		this.player.toShown = true;
		this.player.fromX = this.fromX;
		this.player.fromY = this.fromY;
		this.player.toX = this.toX;
		this.player.toY = this.toY;
		return true;
	}

	public final boolean isRestore()
	{
		return this.toX == -1;
	}
}

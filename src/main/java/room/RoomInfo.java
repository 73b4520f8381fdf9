/*
 * One room-list entry. describe gives (满)A(12人) for a full room named A with 12 players, and
 * leaves out the prefix when the room is not full.
 */
package room;

public final class RoomInfo {
	// information related to showing the room list
	String name = null;
	byte[] data = null;
	short playerCount = 0;
	boolean full = false;

	int roomId = 0;
	int status = 0;
	byte[] extra = null;
	short capacity = 0;

	public RoomInfo() {
		this.data = new byte[40];
	}

	public final String describe() {
		return new StringBuffer().append(this.full ? "(满)" : "").append(
				this.name).append("(").append(this.playerCount).append("人").append(")")
				.toString();
	}
}

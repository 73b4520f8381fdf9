/*
 * Plain holder for the current player's session: seat, table, score, level, server address and
 * flags, with name, password, room, chat host, rank and checksum kept as fixed-size byte buffers
 * allocated up front.
 */
package pub;

final public class Session { 

	public int seat;
	public byte[] playerName = Util.allocBytes(20); 
	public byte[] nickName = Util.allocBytes(40); 
	public byte[] passwordBytes = Util.allocBytes(40); 
	public short table;
	public byte[] roomName = Util.allocBytes(40); 
	public ServerInfo address;
	public byte[] chatHost = Util.allocBytes(40); 
	public short chatPort;
	public byte[] rankTitle = Util.allocBytes(16); 
	public int score;
	public int reconnect; 
	public int level;
	public byte[] checksum = Util.allocBytes(16); 
	public boolean online;
	public boolean loggedIn;

	public Session() {

	}
}

package pub;

final public class Session { 

	public int sessionId;
	public byte[] serverKey = Util.allocBytes(20); 
	public byte[] userName = Util.allocBytes(40); 
	public byte[] passwordBytes = Util.allocBytes(40); 
	public short port;
	public byte[] host = Util.allocBytes(40); 
	public ServerInfo address;
	public byte[] deviceId = Util.allocBytes(40); 
	public short version;
	public byte[] salt = Util.allocBytes(16); 
	public int lastSeq;
	public int sendSeq; 
	public int recvSeq;
	public byte[] checksum = Util.allocBytes(16); 
	public boolean online;
	public boolean loggedIn;

	public Session() {

	}
}

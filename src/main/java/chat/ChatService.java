/*
 * Runs the chat network protocol for ChatRoom over a GameClient socket: connect opens the socket,
 * sends a handshake and a login packet, and fills the user list from the login reply. Later
 * packets arrive through onPacket and are dispatched by code to the text, user-join and user-leave
 * handlers, which update users and call back into the room. playerFlag and spectatorFlag are set
 * at connect time and decide which optional fields the login packet and readUser include. onClosed
 * asks the room to reconnect, and onTick sends a ping when a minute has nearly passed.
 */
package chat;

import game.GameRecord;

import java.util.Vector;

import pub.ByteBuffer;
import pub.GameClient;
import pub.GameListener;
import pub.Session;
import pub.Util;

/**
 * 聊天连接service
 */
public final class ChatService implements GameListener
{
    /**
     * GameRecord entries for everyone in the room, own record first after a successful login;
     * ChatRoom.findUser searches it by player name.
     */
    public Vector users;
    public GameRecord self;
    private ChatRoom room;
    private GameClient conn;
    /**
     * Time of the last ping, or of the last connect, in milliseconds; onTick compares against it.
     */
    private long lastPing;
    
    /**
     * Copied from the session on each connect. playerFlag adds the rank-title field to the login
     * packet and an extra field to each user record; spectatorFlag, when false, lets readUser read
     * a watched name.
     */
    private boolean playerFlag;
    private boolean spectatorFlag;
    
    // 定义常用语句
    public static final String[] phrases = {":-)", ":-(", "你好!", "大家好!", "快点,快点!", "你玩得真好!", 
    		"你水平太臭了!", "果然是高手,佩服!", "别理我,烦着呢!", "好的,我知道了!", "我先走了,再见!"};
    
    public ChatService(ChatRoom room)
    {
		this.room = room;
	
		this.users = new Vector(3);
		self = new GameRecord();
		
		conn = null;
    }
    
    /**
     * The flags must be set before the login, because handleUserList parses the reply with
     * readUser, which depends on them.
     */
    public final boolean connect(Session server, int chatId, byte[] watchedName)
    {
		// play
		playerFlag = server.online;
		// user
		spectatorFlag = server.loggedIn;
		fillUser(server, watchedName, self);
	
		lastPing = System.currentTimeMillis();
	
		// Any previous socket is closed and the old user list emptied before the new login adds
		// users again.
		if (conn != null)
			conn.close();
		// each login lists the users anew
		users.removeAllElements();
		
		conn = new GameClient();
		conn.setListener(this);
	
		// The && chain stops at the first failure, so no login is sent if the socket or handshake
		// failed.
		return openSocket(server) && sendHandshake() && sendLogin(server, chatId, watchedName);
    }
    
    private final boolean openSocket(Session server)
    {
    	String host = Util.decodeString(server.chatHost);
    	String port = Integer.toString(server.chatPort);
	String addr = new StringBuffer().append("socket://").append(host).append(":").append(port).toString();
	return conn.open(addr);
    }
    
    // 握手包
    private final boolean sendHandshake()
    {
	// A fixed 20-byte packet: four ints at 0, 4, 8 and 12, and two shorts at 16 and 18.
	ByteBuffer buf = new ByteBuffer(20);
	buf.writeInt(0, 777);
	buf.writeInt(4, 12);
	buf.writeInt(8, -2147352571);

	buf.writeInt(12, 0);
	buf.writeShort(16, (short)936);
	buf.writeShort(18, (short)11);

	return conn.send(buf.getData(), 0, 20);
}
    
    private final boolean sendLogin(Session server, int chatId, byte[] watchedName)
    {
    	boolean result = false;
    	
	// Set packet size
	int size = 748;
	// The total size is 648 plus the block value written at 648: for example, 748 for a non-player
	// guest, plus 20 for a player, minus 24 when logged in.
	if (playerFlag)
	    size += 20;
	if (server.loggedIn)
	    size -= 24;
		
	// Construct packet
	ByteBuffer buf = new ByteBuffer(size);
	buf.writeInt(0, 773);
	buf.writeInt(4, size - 8);
	buf.writeInt(8, chatId);
	
	buf.writeBytes(12, server.roomName, 40);
	buf.writeBytes(116, server.checksum, 16);
	
	// From 648 on, the packet holds the block length, login type and a list of field widths, then
	// the fields themselves.
	int i = 648;
	
	int	block = 100;
	if (playerFlag)
	    block += 20;
	if (server.loggedIn)
	    block -= 24;
	// Equals the bytes from offset 648 to the end. The base 100 is six ints (24) plus widths 20,
	// 20, 16 and 20 (76); a player adds one int and 16 bytes, and logging in removes one int and
	// 20 bytes.
	buf.writeInt(648, block);
	i += 4;
	
	// 登录类型
	if (!server.loggedIn && server.online)
		block = 5;
	else if (server.loggedIn && !server.online)
		block = 3;
	else 
	    block = 4;
	// Login type: 5 when online but not logged in, 3 when logged in but not online, 4 otherwise.
	buf.writeInt(652, block);
	i += 4;

	buf.writeInt(656, 20);
	i += 4;

	// Width table in field order: name 20, nickname 20, rank title 16 (players only), score 16,
	// and watched name 20 (not logged in).
	buf.writeInt(660, 20);
	if (playerFlag)
	{
	    i += 4;
	    buf.writeInt(664, 16);
	}
	
	i += 4;
	// i now points just past the rank-title width when present, so the score width lands at 664 or
	// 668.
	buf.writeInt(i, 16);
	i += 4;
	
	if (!server.loggedIn)
	{
	    buf.writeInt(i, 20);
	    i += 4;
	}
	
	// The field data starts right after the width table, in the same order as the widths.
	buf.writeBytes(i, server.playerName, 20);
	i += 20;
	
	buf.writeBytes(i, server.nickName, 20);
	i += 20;
	
	// Set rank title
	if (playerFlag)
	{
	    buf.writeBytes(i, server.rankTitle, 16);
		i += 16;
	}
    
	// Set score
	byte[] bytes = Util.encodeString(Integer.toString(server.score));
	// The score is written as decimal text, and the watched name is placed 16 bytes later,
	// matching the score width.
	buf.writeBytes(i, bytes, bytes.length);
	
	if (!server.loggedIn && watchedName != null)
	{
	    buf.writeBytes(i + 16, watchedName, watchedName.length);
	}
	
	// Send request
	if (!conn.sendRequest(buf, -2147482822))
	    return false;

	// A missing response leaves code at 32, whose low byte is not 1, so login fails without
	// reading the buffer.
	ByteBuffer res = conn.response;
	int code = 32;
	if (res != null)
	    code = res.readInt(8);
	    
	// Only a low byte of 1 counts as success; the response is cleared in every case before
	// returning.
	switch (code & 0xff)
	{
	case 1:
	    // Get Online User List
	    result = handleUserList(res);
	    break;
	default:
	    break;
	}
	conn.clearResponse();
    
	return result;
    }
    
    public final void close()
    {
        if (conn != null)
        {
	    conn.close();
	    conn = null;
        }
    }
    
    public final boolean onPacket(int code, ByteBuffer buf)
    {
    	boolean result = false;
    
	switch (code)
	{
	// Any other code falls through and returns false.
	case -2147482872:
	    result = handleText(buf);
	    break;
	case -2147482828:
	    result = handleLeave(buf);
	    break;
	case -2147482821:
	    result = handleUser(buf);
	    break;
	default:
	    break;
	}
	
	return result;
    }
    
    public final void onMessage(int type, String message){}
    
    /**
     * A closed socket triggers a full close and a new connect through the room.
     */
    public final void onClosed()
    {
    	room.reconnect(true);
    }
    
    public final void onTick(long now)
    {
    	// Pings are sent once more than 59 seconds have passed since the last one, and only while
    	// a socket exists.
    	if (now - lastPing > 59 * 1000)
    	{
            if (conn != null)
				conn.sendPing();

	    lastPing = now;
    	}
    	return;
    }
    
    // 聊天信息处理
    private final boolean handleText(ByteBuffer buf)
    {
    	// Same layout as sendText builds: sender name at 12, text length at 60, text bytes from
    	// 68.
    	int textLength = buf.readInt(60);
    	// Get sender's User Name
	String prefix = buf.readString(12);
	if (prefix != null && prefix.length() != 0)
	{
	    StringBuffer sb = new StringBuffer();
	    sb.append(prefix);
	    sb.append(":");
		prefix = sb.toString();
	}

    	byte[] textBuffer = new byte[textLength];
    	buf.readBytes(68, textBuffer, textLength);
    	String text = Util.decodeString(textBuffer);
    	
	StringBuffer sb = new StringBuffer();
    	sb.append(prefix);
    	sb.append(text);
    	text = sb.toString();
    	
	sb = new StringBuffer();
    	sb.append(text);
    	sb.append("\n");
    	text = sb.toString();

    	room.appendChat(text);
    	
	// Tells the game canvas a chat line arrived.
	room.game.onChatEvent(1);
	
	return false;
    }
    
    public final boolean sendText(String text)
	{
		boolean stat = true;
	
	byte[] textBuffer = Util.encodeString(text);
		// Packet layout: header ints at 0 and 4, own name bytes at 12, nickname bytes at 32, four
		// ints at 52–64 with the text length at 60, then the encoded text.
		int size = 68 + textBuffer.length;
		ByteBuffer buf = new ByteBuffer(size);
		buf.writeInt(0, -2147482872);
		buf.writeInt(4, size - 12);
		// Copies the full length of the name and nickname arrays, so nameBytes must fit in the 20
		// bytes before offset 32.
		buf.writeBytes(12, self.nameBytes, self.nameBytes.length);
		buf.writeBytes(32, self.nickNameBytes, self.nickNameBytes.length);

		buf.writeInt(52, 0);
		buf.writeInt(56, 1);
		buf.writeInt(60, textBuffer.length);
		buf.writeInt(64, 0);
	
		buf.writeBytes(68, textBuffer, textBuffer.length);

		// The sender's own line is added to the log only after the bytes were sent.
		stat = conn.send(buf.getData(), 0, size);
		if (true == stat)
		{
	    String out = self.playerName;
		StringBuffer sb = new StringBuffer();
		sb.append(out);
		sb.append(":");
		sb.append(text);
		sb.append("\n");
		out = sb.toString();
	    room.appendChat(out);
		}
	
		return stat;
    }
    
    // 新用户入场 增加到users里面 并增加到聊天室和目标列表
    private final boolean handleUser(ByteBuffer buf)
    {
    	// A join packet carries the field count at 12 and one user record from 16.
    	int fieldCount = buf.readInt(12);
	
    	GameRecord user = new GameRecord();
    	// parse user information
    	readUser(buf, 16, fieldCount, user);
    	// Add a user
    	users.addElement(user);
    	// Add to user list
    	room.addUser(user);
    	
    	return true;
    }
    
    // 登录成功后读取聊天室的用户列表
    private final boolean handleUserList(ByteBuffer buf)
    {
        // The reply has the user count at 12 and the field count at 16, with records packed from
        // 20; each readUser call returns the next record's offset.
        int total = buf.readInt(12);
        int fieldCount = buf.readInt(16);
		
		// Add self to the users
        users.addElement(self);
		// Add to user list window
        room.addUser(self);

        int i = 20;

        // Own record is added first, so it appears first in users and in the room's lists.
        for (int k = 0; k < total; k++)
        {
            GameRecord user = new GameRecord();
            i = readUser(buf, i, fieldCount, user);

			// Add a user
            users.addElement(user);
			// Add to user list
            room.addUser(user);
        }

        return true;
    }
    
    // 读取一个用户的信息, 返回下一个用户的起始位置
    private final int readUser(ByteBuffer buf, int offset, int fieldCount, GameRecord user)
    {
    	// 当前字段序号, 与fieldCount比较决定该字段是否存在
    	int field = 1;
    	// Skips two leading strings. The name is copied as 20 raw bytes, yet the offset advances
    	// by the measured string length.
    	int i = offset + buf.measureString(offset);
        i += buf.measureString(i);
        field++;
        if (fieldCount >= 1)
        {
            buf.readBytes(i, user.nameBytes, 20);
            user.playerName = Util.decodeString(user.nameBytes);
            i += buf.measureString(i);
        }
        field++;
        if (fieldCount >= 2)
        {
            buf.readString(i);
			i += buf.measureString(i);
        }

        if (playerFlag)
        {
            buf.readString(i);
            i += buf.measureString(i);
            field++;
        }

        // field counts the optional fields: 3 here without playerFlag, 4 with it. Example:
        // fieldCount 4 reads the score either way, but the watched name only when playerFlag is
        // false, because field is then 4, not 5.
        if (fieldCount >= field++)
        {
            user.score = Integer.parseInt(buf.readString(i));
            i += buf.measureString(i);
        }

        if (!spectatorFlag && fieldCount >= field)
        {
            user.watchedName = buf.readString(i);
            i += buf.measureString(i);
        }

        // Skips 7 fixed bytes (2, 1 and 4) and two trailing strings that are not stored.
        i += 2;
        i++;
        i += 4;

        i += buf.measureString(i);

        i += buf.measureString(i);

        return i;
    }
    
    // 玩家离开
    // 将users和聊天室对应清除
    private final boolean handleLeave(ByteBuffer buf)
    {
    	String user = buf.readString(12);
    	int i = 0;
    	// All records with the leaving name are removed; i is decremented after a removal so the
    	// element shifted into that slot is checked next.
    	while (i < users.size())
    	{
		GameRecord item = (GameRecord)users.elementAt(i);
		if (user.compareTo(item.playerName) == 0)
	    {
			room.removeUser(item);
			users.removeElementAt(i--);
	    }
	    i++;
    	}
	
		return true;
    }
    
    private final void fillUser(Session server, byte[] watchedName, GameRecord user)
    {
    	user.watchedName = "";
		// The session's name and nickname arrays must be at least as long as the record's arrays,
		// or arraycopy throws.
		System.arraycopy(server.playerName, 0, user.nameBytes, 0, user.nameBytes.length);
		System.arraycopy(server.nickName, 0, user.nickNameBytes, 0, user.nickNameBytes.length);
		user.playerName = Util.decodeString(server.playerName);
		Util.decodeString(server.nickName);
		user.score = server.score;
		
		// A null watched name leaves the empty string set above, so addUser treats the user as a
		// player.
		if (watchedName != null)
		    user.watchedName =	Util.decodeString(watchedName);
    }
}

/*
 * Runs the client side of a game lobby: it logs into a login server to fetch login and game server
 * lists, joins a game server and a room, then keeps the room's players and seats in step with
 * packets pushed by the server until a board game starts. Blocking network work runs on
 * CallbackThread instances, and onEvent handles the reason codes they are started with (1 connect,
 * 2 enter game, 3 start board, 4 change room, 5 change server), while GameClient hands incoming
 * packets to onPacket. Room state is shared through rooms, currentRoomObj, objectsByKey,
 * localPlayer, pendingSeat and the SeatGrid taken from the lobby screen. The push handlers rely on
 * fieldTypes, objectsByKey and renderer, which parseRoomEntry fills, so they expect a room to have
 * been entered first. Changing server uses a second connection that replaces the main one only
 * once a room on the new server has been entered.
 */
package room;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import game.BoardCanvas;
import pub.ByteBuffer;
import pub.CallbackThread;
import pub.GameClient;
import pub.GameListener;
import pub.ServerInfo;
import pub.Session;
import pub.UiHelper;
import pub.Util;
import pub.ValueListener;

/**
 * Acts as listener for GameClient callbacks (onPacket, onMessage, onClosed, onTick), for thread
 * and dialog callbacks (onEvent, onCommand), and for LCDUI commands on the room and server lists.
 */
public final class RoomController implements GameListener, ValueListener, CommandListener {
	/**
	 * 所有游戏服务器
	 */
	public ServerInfo/* 服务器列表 */[] servers = null;

	/**
	 * 某个服
	 */
	protected ServerInfo currentServer = null;

	/**
	 * 当前服务器中游戏房间列表
	 */
	protected room.RoomInfo/* 房间 */[] rooms = null;

	/**
	 * Game server the client is joined to; its memberCount is adjusted locally as players join,
	 * leave or move between rooms.
	 */
	protected ServerInfo selectedServer = null;

	protected GLWorld game;

	/**
	 * Record count read from the login reply at offset 16; parseServerList skips those records,
	 * and on a failure reply the same short is passed on as the error reason.
	 */
	protected short roomCount;

	/**
	 * Number of login servers; readServers sizes its result from this field, so it must be set
	 * before readServers is called.
	 */
	protected short serverCount;

	protected RoomCanvas lobbyScreen;

	/**
	 * 当前帐户的数据
	 */
	protected PlayerData localPlayer = null;
	/**
	 * Placeholder occupant shown in a seat while a sit request is in flight; slot -1 means nothing
	 * is pending, and the 'B' status marks it as the placeholder so onPlayerUpdated knows to
	 * remove it.
	 */
	protected PlayerData pendingSeat = null;

	protected room.RoomInfo currentRoomObj = null;

	/**
	 * Main connection, used first for the login server and afterwards for the game server.
	 */
	private GameClient connection;

	/**
	 * Connection opened only while changing server; parseRoomEntry promotes it to the main
	 * connection once the new room is entered.
	 */
	private GameClient secondConnection;

	/**
	 * Login servers; serverIndex selects the one loginServer is called with.
	 */
	private ServerInfo/* 服务器列表 */[] serverList = null;

	private int serverIndex = 0;

	/**
	 * 切换服务器时的游戏房间列表
	 */
	private room.RoomInfo/* 房间 */[] roomsAlt = null;

	/**
	 * Receives the 40-byte room key echoed back in a room entry reply.
	 */
	private byte[] roomNameBuffer = null;

	/**
	 * Player record schema for the current room, read by parseRoomEntry: each byte of fieldTypes
	 * is a field type decoded by parseField, and onBatchUpdate addresses fields by their index in
	 * this array.
	 */
	private byte fieldCount = 0;

	private byte[] fieldTypes = null;

	/**
	 * Players of the current room keyed by Util.hashBytes of their name; lookupPlayer confirms the
	 * name because different names could share a hash.
	 */
	private Hashtable objectsByKey = null;

	private SeatGrid renderer = null;

	/**
	 * Time of the last heartbeat; onTick sends another once more than 60000 ms have passed.
	 */
	private long lastTick;

	/**
	 * 20-byte scratch buffer for player names copied out of packets.
	 */
	private byte[] keyBuffer = null;

	/**
	 * Session filled by onGameStart and handed to BoardCanvas.enterRoom when the board game is
	 * launched.
	 */
	private Session saveState = null;

	private BoardCanvas gameCanvas = null;

	private String errorText;

	/**
	 * Seat sprite that was focused when a packet changed it; onPacket passes it to
	 * lobbyScreen.onFlag so the focused seat's display is refreshed.
	 */
	private PlayerSprite lastRoomObj;

	/**
	 * Set once a board game has started; onClosed shows a lost-connection message while it is
	 * false and only leaves the seat while it is true, and onDisconnected clears it.
	 */
	private boolean connected;

	private LoginForm loginForm;

	/**
	 * downloadUrl, payType and hint are read by checkReply from a rejected login reply;
	 * checkReplyCode tests payType and onCommand opens downloadUrl.
	 */
	private String downloadUrl = null;

	private int payType;

	private String hint;

	/**
	 * Request packets built once on first use and reused; each send rewrites only the fields that
	 * change.
	 */
	private ByteBuffer heartbeatPacket;
	private ByteBuffer seatPacket;
	private ByteBuffer readyPacket = null;
	private ByteBuffer startGamePacket = null;

	/**
	 * Row of the current room in the room list, restored when a room change fails.
	 */
	private int selectedIndex;

	private Command cmdBack;
	private Command cmdEnter;
	private Command cmdExit;

	/**
	 * Becomes true once a room entry has been parsed; reasons 4 and 5 in onEvent use it to choose
	 * between changing inside the lobby and a first entry.
	 */
	private boolean inRoom = false;

	List roomList;
	List serverMenu;

	/**
	 * Server chosen in the server menu (or the current one after registering), consumed by onEvent
	 * reason 5.
	 */
	private ServerInfo targetServer;

	/**
	 * Only sets up buffers, the pending-seat placeholder and list commands; no connection is
	 * opened until connect is called.
	 */
	public RoomController(GLWorld current) {
		this.game = current;
		keyBuffer = new byte[20];
		pendingSeat = new PlayerData();
		pendingSeat.statusFlag = 'B';
		roomNameBuffer = new byte[40];
		lastTick = System.currentTimeMillis();
		cmdEnter = new Command("进入", Command.OK, 1);
		cmdBack = new Command("返回", Command.OK, 2);
		cmdExit = new Command("退出", Command.OK, 2);
	}

	/**
	 * Shows a progress message and starts a worker with reason 1, whose onEvent branch loads the
	 * login servers and logs in.
	 */
	public final void connect() {
		Util.showMessage(null, "正在连接服务器...", 3);
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {

		}
		new CallbackThread(this, 1, null).start();
	}

	/**
	 * With no cached login servers it builds a single built-in entry whose host the GL-Login-Host
	 * application property can replace; otherwise it rebuilds the list from the cached bytes and
	 * selects the entry whose name matches the saved loginServerKey, falling back to index 0.
	 */
	private final void loadServerList() {
		serverIndex = 0;
		if (0 >= Util.session.loginServerCount) {
			serverList = new ServerInfo[1];
			serverList[0] = new ServerInfo();
			serverList[0].port = 2000;
			serverList[0].host = "login.example";
			if (null != game.getAppProperty("GL-Login-Host"))
				serverList[0].host = game.getAppProperty("GL-Login-Host");
			serverList[0].ipAddress = "203.0.113.10";
			serverList[0].nameBytes = Util.encodeString("乐游天地");
		} else {
			// serverCount must be set before readServers, which sizes its array from it.
			serverCount = (short) Util.session.loginServerCount;
			ByteBuffer buff = new ByteBuffer(0);
			buff.setData(Util.session.loginServerData);
			// The cached bytes begin at the first server entry, which is why decoding starts at
			// offset 0.
			serverList = readServers(buff, 0, false);
			for (int i = 0; i < serverList.length; i++)
				if (Util.equalBytes(Util.session.loginServerKey, serverList[i].nameBytes)) {
					serverIndex = i;
					break;
				}
		}

	}

	/**
	 * Performs two request/reply exchanges on one connection: the first yields the login server
	 * list (parseServerList), the second the game server list (parseGameServerList). Returns 0 on
	 * success, -1 when a reply reports failure (the parser has shown a message and closed the
	 * connection), -2 when connecting fails and -3 when a reply does not arrive.
	 */
	public final int loginServer(ServerInfo loginServer)
	{
		connection = new GameClient();
		connection.setListener(this);
		if (false == connection.connect(loginServer, false)) {
			try {
				Thread.sleep(800);
			} catch (Exception ex) {
			}
			showMessage("连接登录服务器失败.");
			return -2;
		}
		connection.clearResponse();

		ByteBuffer request = null;
		request = new ByteBuffer(24);
		// Packet header: int at 0 is the packet type and int at 4 the length after the 8-byte
		// header, here 24 - 8 = 16.
		request.writeInt(0, 20);
		request.writeInt(4, 16);
		request.writeShort(8, (short) 17);
		request.writeShort(10, (short) 0);
		request.writeInt(12, 0x810000FE);
		request.writeInt(16, 0);
		request.writeInt(20, 0);

		// The awaited reply id is the request type with the top bit set: -2147483628 is 0x80000000
		// + 20.
		if (!connection.sendRequest(request, -2147483628)) {
			showMessage("接收消息超时.");
			connection.close();
			connection = null;
			return -3;
		}
		// The parser may already have closed and cleared the connection on failure, hence the null
		// check.
		boolean parsed = parseServerList(connection.response);
		if (null != connection)
			connection.clearResponse();
		if (!parsed) {
			return -1;
		}
		request = null;

		// Remembering the login server's name lets loadServerList choose it again on the next
		// start.
		Util.session.loginServerKey = loginServer.nameBytes;

		Util.session.saveRecord(1);

		request = new ByteBuffer(16);

		request.writeInt(0, 21);
		request.writeInt(4, 8);
		request.writeInt(8, 0x80002712);
		request.writeShort(12, (short) 17);
		request.writeShort(14, (short) 0);
		if (!connection.sendRequest(request, -2147483627)) {
			showMessage("接收消息超时.");
			connection.close();
			connection = null;
			return -3;
		}
		if (!(parseGameServerList(connection.response))) {
			return -1;
		}
		connection.close();
		connection = null;
		return 0;
	}

	/**
	 * Reads a login reply: int at 8 is a status (0 means failure, with the reason in the short at
	 * 16), the short at 18 is the login server count. When there are skipped records, a 4-byte
	 * prefix is followed by records of 20 fixed bytes and four strings each; then comes an int key
	 * and the server entries. The raw tail from the first entry onward is cached in the session so
	 * loadServerList can rebuild the list later.
	 */
	private final boolean parseServerList(ByteBuffer buffer) {
		int errorCode = buffer.readInt(8);
		this.roomCount = buffer.readShort(16);
		this.serverCount = buffer.readShort(18);

		if (0 == errorCode) {
			handleErrorCode(roomCount);
			connection.close();
			connection = null;
			return false;
		}

		int index = 20;
		if (0 < roomCount) {
			index += 4;
			int len = 0;
			for (int i = 0; i < roomCount; i++) {
				index += 20;
				len = buffer.measureString(index);
				index += len;
				len = buffer.measureString(index);
				index += len;
				len = buffer.measureString(index);
				index += len;
				len = buffer.measureString(index);
				index += len;

			}
		}
		// Example: with no skipped records and three servers, the key is read at 20, entries are
		// parsed from 24, and the cache holds size - 24 bytes.
		if (0 < serverCount) {
			int key = buffer.readInt(index);
			index += 4;
			serverList = readServers(buffer, index, true);
			Util.session.optionE = key;
			Util.session.loginServerCount = serverCount;
			Util.session.loginServerData = new byte[buffer.getSize() - index];
			System.arraycopy(buffer.getData(), index, Util.session.loginServerData, 0,
					buffer.getSize() - index);

		}
		return true;
	}

	/**
	 * Reads the game server reply: status at 8 (0 is failure with the reason at 12), one port at
	 * 16 shared by every server, count at 24, then entries from 28 made of a member count int, a
	 * skipped int, a 4-byte IP address, the name as raw bytes (later used as a key) and a host
	 * string.
	 */
	private final boolean parseGameServerList(ByteBuffer buffer) {
		int errorCode = buffer.readInt(8);
		int serverId = buffer.readInt(12);

		if (0 == errorCode) {
			handleErrorCode(serverId);
			connection.close();
			connection = null;
			return false;
		}

		int port = buffer.readInt(16);
		int count = buffer.readInt(24);
		int index = 28;
		// An empty list is treated as failure so the user picks another login server.
		if (count > 0) {
			servers = new ServerInfo[count];
		} else {
			showMessage("当前没有游戏服务器可用,请选择其他的登录服务器.");
			connection.close();
			connection = null;
			return false;
		}

		byte[] keyBuffer = null;
		int keyLen = 0;

		for (int i = 0; i < count; i++) {
			servers[i] = new ServerInfo();
			servers[i].port = port;
			servers[i].memberCount = buffer.readInt(index);
			index += 4;
			index += 4;
			servers[i].ipAddress = buffer.readIpAddress(index);
			index += 4;
			keyLen = buffer.measureString(index);
			keyBuffer = servers[i].nameBytes = new byte[keyLen];
			buffer.readBytes(index, keyBuffer, keyLen);
			index += keyLen;
			keyLen = buffer.measureString(index);
			servers[i].host = buffer.readString(index);
			index += keyLen;

			// 最高位表示服务器已满
			servers[i].full = (0x80000000 == (servers[i].memberCount & 0x80000000));
			servers[i].memberCount &= 0x7FFFFFFF;

		}

		return true;
	}

	/**
	 * Maps the reason codes 1 and 2 of a failed login-server reply to messages; any other code
	 * gets a generic failure message.
	 */
	private final void handleErrorCode(int code) {
		switch (code) {
		case 2: {
			showMessage("没有找到该手机的相关信息,请换个服务器再试.");
			break;
		}
		case 1: {
			showMessage("服务器不支持您的手机类型.");
			break;
		}
		default: {
			showMessage("读取服务器信息失败.");
			break;
		}
		}
	}

	/**
	 * Decodes serverCount login entries, each a 4-byte IP, the raw name bytes and a host string;
	 * the port is fixed at 2000 for all of them.
	 */
	private final ServerInfo[] readServers(ByteBuffer buffer, int index,
			boolean flag) {
		int keyLen = 0;
		ServerInfo[] result = new ServerInfo[serverCount];
		byte[] keyBuffer = null;
		for (int i = 0; i < serverCount; i++) {
			result[i] = new ServerInfo();
			result[i].port = 2000;
			result[i].ipAddress = buffer.readIpAddress(index);
			index += 4;

			keyLen = buffer.measureString(index);
			result[i].nameBytes = keyBuffer = new byte[keyLen];
			buffer.readBytes(index, keyBuffer, keyLen);
			index += keyLen;

			keyLen = buffer.measureString(index);
			result[i].host = buffer.readString(index);
			index += keyLen;

		}
		return result;
	}

	private final void showMessage(String s) {
		Util.showMessage(null, s, 1);
		return;
	}

	/**
	 * The guest flag is read later by checkReply to create a guest account name; the actual entry
	 * runs on a worker with reason 2.
	 */
	public final void enterGame(boolean asGuest) {
		Util.guestLogin = asGuest;
		if (asGuest) {
			Util.showMessage(null, "正在以来宾身份进入游戏房间...", 3, null);
		} else {
			Util.showMessage(null, "正在进入游戏房间...", 3, null);
		}
		new CallbackThread(this, 2, null).start();
	}

	/**
	 * Unless isSwitching is set, first joins a game server through selectServer; then enters a
	 * room through enterRoomWithRetry. A -1 from either step means a message was already shown, a
	 * -2 leads to a dialog whose retry returns the user to server or room choice.
	 */
	private final boolean enterRoom(ServerInfo server,
			room.RoomInfo destination, boolean isSwitching) {
		if (!isSwitching) {
			errorText = null;
			int errorCode = selectServer(server);
			if (-1 == errorCode)
				return false;
			if (-2 == errorCode) {
				String message = "进入游戏服务器失败,请重新选择游戏服务器";
				if (null != errorText) {
					// errorText is set by checkReplyCode for busy or connection failures and is
					// put ahead of the generic text.
					message = errorText + "\n" + message;
				}
				showDialog(message);
				return false;
			}
		}

		int errorCode = enterRoomWithRetry(destination);
		if (-1 == errorCode)
			return false;
		if (-2 == errorCode) {
			showRetryDialog("进入游戏房间失败,请重新选择游戏房间");
			return false;
		}
		if (null == lobbyScreen) {
			lobbyScreen = new RoomCanvas(game);
			game.display.setCurrent(lobbyScreen);
			Util.session.save();
		}
		System.gc();
		return true;
	}

	/**
	 * Joins the given server, or picks one automatically when it is null; with automatic choice a
	 * retryable failure (status 1 from checkReplyCode) is retried once on another server, since
	 * pickServer excludes the previous pick. Example: the first pick answers 64 (full), status is
	 * 1, the loop picks again; a second failure returns -2. Returns 0 on success, -1 for a
	 * terminal error and -2 otherwise.
	 */
	private final int selectServer(ServerInfo server) {
		boolean failed = false;
		ServerInfo lastSelected = null;
		int errorCode;
		do {
			if (null == server) {
				lastSelected = pickServer(lastSelected);
				if (null == lastSelected) {
					Util.showMessage(null, "所有游戏服务器都已人满,请稍后再进入.",
							3);
					return -1;
				}
			} else {
				lastSelected = server;
			}
			if (0 == (errorCode = joinServer(lastSelected, false))) {
				break;
			}
			// Every failed attempt discards the main connection so joinServer opens a fresh one on
			// the next pass.
			connection.close();
			connection = null;
			if (1 != (errorCode = checkReplyCode(errorCode))) {
				if (0 == errorCode)
					return -1;
				return -2;
			}
			if (!(!failed && null == server)) {
				return -2;
			}
			failed = true;
		} while (true);
		selectedServer = lastSelected;
		Util.session.gameServerKey = lastSelected.nameBytes;
		Util.session.saveRecord(2);
		return 0;
	}

	/**
	 * Prefers the server whose name matches the saved gameServerKey, or servers[0] when there is
	 * no saved key or it is at most one byte long. If that server is full or was just tried, the
	 * non-full server with the most members other than the one tried is taken instead. Example:
	 * saved A is full, B has 10 and C has 30 members, so C is chosen; if every other server is
	 * full the saved one is returned unchanged.
	 */
	private final ServerInfo pickServer(ServerInfo /* 当前服务器 */current) {
		if (null == Util.session.gameServerKey
				|| Util.session.gameServerKey.length <= 1)
			return servers[0];
		ServerInfo selected = servers[0];
		for (int i = 0; i < servers.length; i++) {
			if (Util.equalBytes(servers[i].nameBytes, Util.session.gameServerKey)) {
				selected = servers[i];
				break;
			}
		}
		if (selected.full || selected == current) {
			ServerInfo/* 有空位的服务器 */best = null;
			for (int i = 0; i < servers.length; i++) {
				if (!servers[i].full && servers[i] != current) {
					if (best != null) {
						if (servers[i].memberCount > best.memberCount) {
							best = servers[i];
						}
					} else {
						best = servers[i];
					}
				}
			}
			if (null != best) {
				selected = best;
			}
		}
		return selected;
	}

	/**
	 * Uses the main or the second connection, creating it on demand, then sends an initial packet
	 * without waiting, a login packet of type 256 and a room list request of type 0x102. Returns 0
	 * on success, -2 if connecting fails, -10 or -11 if a reply does not arrive, -12 if the server
	 * marks itself full, or the login status from checkReply when it is not 1.
	 */
	private final int joinServer(ServerInfo destination,
			boolean isSwitching) {
		int errorCode = 0;
		GameClient connection = (isSwitching ? secondConnection : this.connection);
		if (null == connection) {
			connection = new GameClient();
			connection.setListener(this);
			if (isSwitching) {
				secondConnection = connection;
			} else {
				this.connection = connection;
			}
		}
		if (false == connection.connect(destination, false))
			return -2;

		ByteBuffer request = new ByteBuffer(32);
		request.writeInt(0, 270);
		request.writeInt(4, 24);
		request.writeInt(8, 0x010000FE);
		request.writeShort(12, (short) 936);
		request.writeShort(14, (short) 17);
		request.writeInt(16, 0);
		request.writeInt(20, 0x01000000);
		request.writeInt(24, 0);
		request.writeShort(28, (short) 0);
		request.writeShort(30, (short) 0);
		connection.sendRequest(request, -1);
		request = new ByteBuffer(100);
		// Login body: account at 12 and password at 32, then at 48 an int whose top byte is the
		// session's optionG counter and whose low byte is fixed; the declared length 52 covers
		// offsets 8 to 59, including the two IMEI ints.
		request.writeInt(0, 256);
		request.writeInt(4, 12 + 40);
		request.writeInt(8, 10002);

		request.writeBytes(12, Util.session.getAccountBytes(), Util.session.getAccountBytes().length);
		request.writeBytes(32, Util.session.getPasswordBytes(), Util.session.getPasswordBytes().length);
		request.writeInt(48, (Util.session.optionG << 24) | 0xdb);

		// The phone.imei property is parsed as a decimal long and written as low then high 32
		// bits; a non-numeric value makes Long.parseLong throw NumberFormatException. When present
		// it is also appended as a C string after a zero byte and the length field grows, e.g. a
		// 15-byte encoding gives 60 + 1 + 15 + 1 - 8 = 69.
		String imei = System.getProperty("phone.imei");
		long lo = (null == imei) ? 0 : Long.parseLong(imei);
		request.writeInt(52, (int) lo); // low 32.
		request.writeInt(56, (int) (lo >> 32)); // high 32.
		if (null != imei) {
			request.writeByte(60, (byte) 0);
			byte[] keyBuffer = Util.encodeString(imei);
			request.writeBytes(60 + 1, keyBuffer, keyBuffer.length);
			request.writeByte(60 + 1 + keyBuffer.length, (byte) 0);
			request.writeInt(4, 60 + 1 + keyBuffer.length + 1 - 8);
		}

		if (false == connection.sendRequest(request, 0x80000100)) {
			return -10;
		}

		errorCode = checkReply(connection.response);
		connection.clearResponse();
		// checkReply returns 1 for an accepted login; any other value is handed back to
		// selectServer for checkReplyCode to explain.
		if (1 != errorCode)
			return errorCode;

		request = new ByteBuffer(12);
		request.writeInt(0, 0x102);
		request.writeInt(4, 4);
		request.writeInt(8, 10002); // get room list.
		if (false == connection.sendRequest(request, 0x80000102)) {
			return -11;
		}

		// parseRoomInfo returns the total player count with the top bit carrying the server-full
		// flag.
		destination.memberCount = parseRoomInfo(connection.response,
				isSwitching);
		connection.clearResponse();
		// 最高位表示服务器已满
		if (0x80000000 == (destination.memberCount & 0x80000000)) {
			destination.full = true;
			destination.memberCount &= 0x7FFFFFFF;
			return -12;
		}
		destination.full = false;

		// A second-connection join leaves selectedServer alone; switchServer sets it only after a
		// room is entered.
		if (false == isSwitching)
			selectedServer = destination;
		return 0;
	}

	/**
	 * Reads the room list reply: status at 8 (bit 0x02 marks the server full), room count at 12,
	 * then 48-byte room records from 16 with the 40-byte room key first and a player count short
	 * at record offset 44 whose top bit marks a full room. A trailing list of length-prefixed
	 * strings, one per room, is read past. Example: counts 12 and 0x8003 give a second room that
	 * is full with 3 players, a total of 15, and 15 | 0x80000000 if status has bit 0x02.
	 */
	private final int parseRoomInfo(ByteBuffer buffer, boolean isSwitching) {
		int total = 0;
		int errorCode = buffer.readInt(8);
		short count = buffer.readShort(12);
		room.RoomInfo[] destination = new room.RoomInfo[count];
		int index = 16;
		for (int i = 0; i < count; i++) {
			destination[i] = new room.RoomInfo();
			buffer.readBytes(index, destination[i].data, 40);
			destination[i].name = Util.decodeString(destination[i].data);
			index += 40;
			index += 2;

			index += 2;
			destination[i].playerCount = buffer.readShort(index);
			// 最高位表示房间已满
			destination[i].full = ((0x8000 == (destination[i].playerCount & 0x8000)));
			destination[i].playerCount &= 0x7FFF;
			total += destination[i].playerCount;
			index += 2;

			index += 2;

		}

		for (int i = 0; i < count; i++) {
			int len = buffer.readInt(index);
			index += 4;
			buffer.readString(index);
			index += len;
		}
		if (0x02 == (errorCode & 0x02))
			total |= 0x80000000;
		if (isSwitching) {
			roomsAlt = destination;
		} else {
			rooms = destination;
		}
		return total;
	}

	/**
	 * On a rejected login (status not 1) stores the hint string at 36, the pay type byte after it
	 * and the download URL that follows. On success, a guest without a saved account longer than 7
	 * bytes is given the name "#guest" plus the lowercase hex of the int at 16.
	 */
	private final int checkReply(ByteBuffer buffer) {
		int errorCode = buffer.readInt(8);
		if (1 != errorCode) {
			hint = buffer.readString(36);
			int index = 36 + buffer.measureString(36);
			payType = buffer.readByte(index);
			index++;
			downloadUrl = buffer.readString(index);
			return errorCode;
		}
		byte[] keyBuffer = null;
		if (Util.guestLogin) {
			keyBuffer = Util.session.getAccountBytes();
			if (null == keyBuffer || keyBuffer.length <= 7) {
				String username = "#guest"
						+ Util.toHex(buffer.readInt(16)).toLowerCase();
				username = username.toLowerCase();
				Util.session.setAccountName(Util.encodeString(username));
			}
		}
		return errorCode;
	}

	/**
	 * Shows the message for a join failure and returns a status: 1 for busy or full servers
	 * (retryable), 2 for connection and send failures, 0 for terminal errors; an input of 0
	 * returns 1. Busy and connection failures show nothing here but leave errorText for
	 * enterRoom's dialog. Code 5 with payType 8 instead opens a dialog whose command 6 makes
	 * onCommand open the download URL.
	 */
	private final int checkReplyCode(int errorCode) {
		String message1 = null;
		String message2 = null;
		int status = 0;
		errorText = null;
		if (0 == errorCode) {
			return 1;
		}
		switch (errorCode) {
		case 4: {
			message2 = "您的软件已经超过免费使用期,请交费后再进入.";
			break;
		}
		case 5: {
			message2 = "试用版已到期,您需要重新下载缴费版.";
			if (8 == payType) {
				Util.showDialog(hint, this, 6, 3);
				return 0;
			}
			break;
		}
		case 2: {
			errorText = "服务器现在太忙,请稍后再进入.";
			status = 1;
			break;
		}
		case 3: {
			message2 = "您的游戏版本太旧了,请下载新的版本.";
			break;
		}
		case 8: {
			message1 = "您输入的用户名没有在乐游天地注册过,请注册后再进入.";
			break;
		}
		case 16: {
			message2 = "已有一个相同名字的在服务器中存在,您不能进入.";
			break;
		}
		case 32: {
			message1 = "用户名或密码输入错误,请输入正确的用户名和密码.";
			break;
		}
		case 64: {
			errorText = "服务器人满,请稍候再进入.";
			status = 1;
			break;
		}
		case -12: {
			errorText = "服务器满,请选择其他的服务器.";
			status = 1;
			break;
		}
		case -11:
		case -10: {
			errorText = "向连接游戏服务器发送消息失败请稍后再试...";
			status = 2;
			break;
		}
		case -2: {
			errorText = "连接游戏服务器失败请稍后再试...";
			status = 2;
			break;
		}
		case 256:
		case 512: {
			message2 = "服务器不支持您手机上的游戏.";
			break;
		}
		case 9: {
			message2 = "您使用的是未经乐游授权的oem版软件,不能进入,请与你的设备提供商联系.";
			break;
		}
		case 4097: {
			message2 = "您的大厅版本太高了服务器不支持.";
			break;
		}
		case 4098: {
			message2 = "您的游戏版本太高了服务器不支持.";
			break;
		}
		case 128: {
			message2 = "服务器不支持您的游戏大厅版本,请下载新的版本.";
			break;
		}
		default: {
			errorText = "服务器忙,请稍后再进入.";
			status = 1;
			break;
		}
		}
		if (null == message1) {
			if (null != message2)
				Util.showMessage(null, message2, 3);
		} else {
			Util.showMessage(message1);
		}
		return status;
	}

	/**
	 * Same retry pattern as selectServer, applied to rooms: with no destination pickRoom chooses,
	 * and one failure is retried on a different room. On final failure the main connection is
	 * closed; returns 0, -1 (message shown) or -2.
	 */
	private final int enterRoomWithRetry(room.RoomInfo destination) {
		boolean failed = false;
		room.RoomInfo lastSelected = null;
		do {
			if (null == destination) {
				lastSelected = pickRoom(lastSelected, false);
				if (null == lastSelected) {
					connection.close();
					connection = null;
					Util.showMessage("", "进入游戏房间失败,请稍后再试.");
					return -1;
				}
			} else {
				lastSelected = destination;
			}
			if (0 == connectRoom(lastSelected, false))
				return 0;
			if (!(!failed && null == destination)) {
				connection.close();
				connection = null;
				return -2;
			}
			failed = true;
		} while (true);
	}

	/**
	 * Sends a room entry packet (type 260, body 40 + 20 + 32 = 92 bytes) with account, password
	 * and the 40-byte room key at 44, waits for reply 0x80000104 and parses it while holding the
	 * connection's lock. On success it adjusts the server's member count, sends two heartbeats,
	 * saves the room key and shows the lobby; on failure it returns -20 and, when switching,
	 * closes the second connection.
	 */
	private final int connectRoom(final room.RoomInfo destination,
			boolean isSwitching) {
		int errorCode = 0;
		GameClient connection = (isSwitching ? secondConnection : this.connection);
		ByteBuffer request = new ByteBuffer(100);
		request.writeInt(0, 260);
		request.writeInt(4, 40 + 20 + 32);
		request.writeBytes(8, Util.session.getAccountBytes(), Util.session.getAccountBytes().length);
		request.writeBytes(8 + 20, Util.session.getPasswordBytes(), Util.session.getPasswordBytes().length);
		request.writeBytes(44, destination.data, destination.data.length);
		short count = 0;
		synchronized (connection) {
			if (false == connection.sendRequest(request, 0x80000104)) {
				return -20;
			}
			// Remembered so the server total can move by the room's change: 10 players before and
			// 11 in the reply adds 1 to memberCount.
			count = destination.playerCount;
			errorCode = parseRoomEntry(connection.response, destination,
					isSwitching);
		}
		if (0 != errorCode) {
			if (isSwitching) {
				connection.close();
				secondConnection = null;
			}
			return -20;
		}
		connection.clearResponse();
		if (false == isSwitching) {
			selectedServer.memberCount += destination.playerCount - count;
		}
		sendHeartbeat();
		sendHeartbeat();
		// currentRoomObj comes from parseRoomEntry and can differ from destination when the server
		// placed the user in another room.
		Util.session.roomKey = currentRoomObj.data;
		Util.session.saveRecord(3);
		if (null != lobbyScreen) {
			if (null != lobbyScreen.statusBar)
				lobbyScreen.statusBar.setText(selectedServer.getName() + ", " + currentRoomObj.name);
			game.display.setCurrent(lobbyScreen);
		}
		return 0;
	}

	/**
	 * Works on rooms or, when selectAlternative is set, on roomsAlt. The saved room key is looked
	 * up when it exists and the main list is used, or whenever a previous attempt is given;
	 * otherwise list[0] is taken. A full or just-tried room is replaced by the non-full room with
	 * the most players other than the one tried, and if none exists by the room with the fewest
	 * players. Example: A full with 50 and B full with 20, A just tried, gives B.
	 */
	private final room.RoomInfo pickRoom(room.RoomInfo/* 上一个进入的房间 */current,
			boolean selectAlternative) {
		room.RoomInfo/* 房间列表 */[] list = selectAlternative ? roomsAlt
				: rooms;
		room.RoomInfo/* 当前选定的房间 */selected;
		if (((null != Util.session.roomKey && Util.session.roomKey.length > 1) && !selectAlternative)
				|| (current != null)) {
			selected = list[0];
			for (int i = 0; i < list.length; i++) {
				if (0 == Util.compareBytes(list[i].data, Util.session.roomKey)) {
					selected = list[i];
					break;
				}
			}
		} else {
			selected = list[0];
		}
		if (selected.full || selected == current) {
			room.RoomInfo best = null;
			for (int i = 0; i < list.length; i++) {
				if (!list[i].full && list[i] != current)
					if (best != null) {
						if (list[i].playerCount > best.playerCount)
							best = list[i];
					} else {
						best = list[i];
					}
			}
			if (null != best)
				selected = best;
			else
				for (int i = 0; i < list.length; i++)
					if (list[i].playerCount < selected.playerCount)
						selected = list[i];
		}
		return selected;
	}

	/**
	 * Decodes a room entry reply; a status other than 1 is returned as is. Layout: room key at 12,
	 * player count short at 56, seat count short at 60, a short at 62 used to size the player
	 * table, 40 bytes at 64, a short at 104 later passed on as chat port, an optional string at
	 * 148, then the schema byte count and type bytes, a string for each type without bit 0x40, and
	 * one record per player. The parse must end exactly at the length field at 4 plus 12, else
	 * -21.
	 */
	private final int parseRoomEntry(ByteBuffer buffer,
			room.RoomInfo destination, boolean isSwitching) {
		int errorCode = buffer.readInt(8);
		if (1 != errorCode)
			return errorCode;
		// When changing server the entry succeeded on the second connection, so it becomes the
		// main connection and the old one is closed.
		if (isSwitching) {
			connection.close();
			connection = secondConnection;
			secondConnection = null;
		}
		buffer.readBytes(12, roomNameBuffer, roomNameBuffer.length);

		// If the server echoed a different room key, the matching entry in rooms becomes the
		// destination.
		if (0 != Util.compareBytes(destination.data, roomNameBuffer)) {
			for (int i = 0; i < rooms.length; i++) {
				if (0 == Util.compareBytes(rooms[i].data, roomNameBuffer)) {
					destination = rooms[i];
					System.arraycopy(destination.data, 0, roomNameBuffer, 0,
							destination.data.length);
					break;
				}
			}
		}
		destination.playerCount = buffer.readShort(56);
		destination.status = buffer.readShort(60);
		destination.roomId = buffer.readShort(62);

		destination.extra = new byte[40];
		buffer.readBytes(64, destination.extra, 40);

		destination.capacity = buffer.readShort(104);

		int extraLen = buffer.measureString(148);
		// Only the first non-trivial string at 148 is kept; later rooms leave Util.rankData
		// unchanged.
		if (null == Util.rankData && extraLen > 1) {
			Util.rankData = new byte[extraLen];
			buffer.readBytes(148, Util.rankData, extraLen);
		}
		int index = 148 + extraLen;

		fieldCount = buffer.readByte(index);
		index++;
		fieldTypes = new byte[fieldCount];
		buffer.readBytes(index, fieldTypes, fieldCount);
		index += fieldCount;

		// 没有 0x40 标志的字段带有一段需要跳过的字符串
		for (int i = 0; i < fieldCount; i++) {
			if ((fieldTypes[i] & 0x40) != 0x40) {
				index += buffer.measureString(index);
			}
		}

		if (null == lobbyScreen) {
			lobbyScreen = new RoomCanvas(game);
			lobbyScreen.client = this;
			renderer = lobbyScreen.roomView;
		}
		renderer.setSeatCount(destination.status);
		renderer.clearFocus();
		renderer.scrollToSeat(0, true);
		// The player table is rebuilt when the new size value exceeds the old entry count minus
		// 15, otherwise cleared and reused; e.g. 40 entries and a size of 30 give a new table
		// since 30 > 25.
		if (null != objectsByKey) {
			if (destination.roomId > objectsByKey.size() - 15)
				objectsByKey = new Hashtable(destination.roomId + 15);
			else
				objectsByKey.clear();
		} else {
			objectsByKey = new Hashtable(destination.roomId + 15);
		}
		// Cleared so parsePlayer can find the local player again among the incoming records.
		localPlayer = null;
		pendingSeat.slot = -1;
		pendingSeat.index = -1;

		for (int i = 0; i < destination.playerCount; i++) {
			index = parsePlayer(buffer, index, false);
			if (index == -1)
				return -21;
		}
		// A table whose two seats both hold a playing occupant (status 2) is marked as in game.
		int count = 0;
		int seatCount = renderer.getSeatCount();
		for (int i = 0; i < seatCount; i++) {
			for (int j = 0; j < 2; j++) {
				PlayerData occupant = renderer.getOccupant(i, j);
				if (null != occupant && occupant.statusFlag == 2)
					count++;
			}
			if (count == 2)
				renderer.seats[i].gameState = 2;
			count = 0;
		}
		if (index != buffer.readInt(4) + 12) {
			return -21;
		}
		currentRoomObj = destination;
		inRoom = true;
		System.gc();
		return 0;
	}

	/**
	 * Decodes one player record field by field following fieldTypes and stores it by name hash.
	 * The first record whose name equals the account becomes localPlayer and its seat gets focus
	 * and scroll. Occupants with status 1 or 2 are placed in their seat, and joined refreshes that
	 * table at once. Returns the offset after the record, or -1 on an unknown field type.
	 */
	private final int parsePlayer(ByteBuffer buffer, int index,
			boolean joined) {
		int offset = index;
		PlayerData object = new PlayerData();
		for (int i = 0; i < fieldCount; i++) {
			offset = parseField(buffer, object, offset, fieldTypes[i]);
			if (offset == -1)
				return offset;
		}
		objectsByKey.put(Util.hashBytes(object.nameBytes), object);
		if (null == localPlayer
				&& 0 == Util.compareBytes(Util.session.getAccountBytes(), object.nameBytes)) {
			object.isSelf = true;
			localPlayer = object;
			if (localPlayer.slot >= 0) {
				renderer.seats[object.slot].hasLocalPlayer = true;
				renderer.focusChild(renderer.seats[object.slot]);
				renderer.seats[object.slot].focusChild(renderer.seats[object.slot].seats[localPlayer.index]);
				renderer.scrollToSeat(object.slot, true);
			}
		}
		if (object.statusFlag == 2 || object.statusFlag == 1) {
			renderer.setOccupant(object.slot, object.index, object);
			if (joined)
				renderer.seats[object.slot].refresh();
		}
		return offset;
	}

	/**
	 * Without bit 0x80 the low six bits select a known field that is stored in the PlayerData or
	 * stepped over; with bit 0x80 the field is only skipped by its fixed width or string length.
	 * Example: type 0x03 reads a 4-byte score, 0x85 skips 4 bytes. Bit 0x40 is masked off here and
	 * matters only to parseRoomEntry's schema strings; an unknown id returns -1 and aborts the
	 * record.
	 */
	private final int parseField(ByteBuffer buffer, PlayerData destination,
			int index, byte fieldType) {
		if ((fieldType & 0x80) != 0x80) {
			int id = fieldType & 0x3f;
			switch (id) {
			case 0: {
				int length = buffer.measureString(index);
				buffer.copyCString(index, destination.nameBytes);
				index += length;
				break;
			}
			case 1: {
				int length = buffer.measureString(index);
				System.arraycopy(buffer.getData(), index, destination.nickNameBytes,
						0, length);
				index += length;
				break;
			}
			case 2: {
				destination.rank = buffer.readByte(index);
				index++;
				break;
			}
			case 3: {
				destination.score = buffer.readInt(index);
				index += 4;
				break;
			}
			case 4: {

				destination.wins = buffer.readInt(index);
				index += 4;

				break;
			}
			case 5: {

				destination.losses = buffer.readInt(index);
				index += 4;

				break;
			}
			case 6: {

				destination.draws = buffer.readInt(index);
				index += 4;

				break;
			}
			case 7: {

				destination.disconnectRate = buffer.readShort(index);
				index += 2;

				break;
			}
			case 8: {

				destination.coins = buffer.readShort(index);
				index += 2;

				break;
			}
			case 9: {

				destination.clientType = buffer.readByte(index);
				index++;

				break;
			}
			case 10: {

				index++;

				break;
			}
			case 11: {

				destination.level = buffer.readInt(index);
				index += 4;

				break;
			}
			case 12: {

				destination.statusFlag = buffer.readByte(index);
				index++;

				break;
			}
			case 15: {

				destination.passwordSet = ((buffer.readByte(index) == 0) ? false
						: true);
				index++;

				break;
			}
			case 16: {

				// Only the low seven bits decide readiness.
				destination.ready = (0 == (0x7F & buffer.readByte(index))) ? false : true;
				index++;
				break;
			}
			case 17: {

				index++;

				break;
			}
			case 13: {

				destination.slot = buffer.readShort(index);
				index += 2;

				break;
			}
			case 18: {

				index += 2;

				break;
			}
			case 20: {

				index += 2;

				break;
			}
			case 14: {

				destination.index = buffer.readByte(index);
				index++;

				break;
			}
			case 19: {

				int keyLen = buffer.measureString(index);
				buffer.readString(index);
				index += keyLen;
				break;
			}
			default: {
				return -1;
			}
			}

		} else {
			int id = fieldType & 0x3f;
			switch (id) {
			case 1: {

				index++;

				break;
			}
			case 2: {

				index++;

				break;
			}
			case 3: {

				index += 2;

				break;
			}
			case 4: {
				index += 2;
				break;
			}
			case 5: {
				index += 4;
				break;
			}
			case 6: {
				index += 4;
				break;
			}
			case 7: {
				index += 4;
				break;
			}
			case 8: {
				index += buffer.measureString(index);
				break;
			}
			case 9: {
				index += 2;
				break;
			}
			default: {
				return -1;
			}
			}
		}
		return index;
	}

	/**
	 * The new player's record starts at offset 12; room and server counts rise by one.
	 */
	private final boolean onPlayerJoined(ByteBuffer packet) {
		parsePlayer(packet, 12, true);
		currentRoomObj.playerCount++;
		selectedServer.memberCount++;

		return true;
	}

	/**
	 * Counts drop only when a player with that name hash was present.
	 */
	private final boolean onPlayerLeft(ByteBuffer packet) {
		packet.copyCString(12, keyBuffer);

		if (null == objectsByKey.remove(Util.hashBytes(keyBuffer)))
			return true;
		currentRoomObj.playerCount--;
		selectedServer.memberCount--;
		return true;
	}

	/**
	 * Returns the seat sprite only when its table is focused in the grid and the seat is focused
	 * in the table; callers use a non-null result to refresh the seat the user is looking at.
	 */
	private final PlayerSprite findRoomObject(int seatIndex, int index) {
		TableView table = renderer.getTable(seatIndex);
		PlayerSprite result;
		if (null != table && renderer.getFocused() == table) {
			result = table.getSeat(index);
			if (null != result && table.getFocused() == result)
				return result;
		}
		return null;
	}

	/**
	 * Applies a player's move or status change: name at 12, status short at 32 (bit 0x8000 on the
	 * local player resets it), table at 34, seat at 36, password flag at 40. The old table, seat
	 * and status are compared with the new ones to decide whether seats need updating.
	 */
	private final boolean onPlayerUpdated(ByteBuffer packet) {
		packet.copyCString(12, keyBuffer);
		PlayerData seat = null;
		if (null == (seat = lookupPlayer(keyBuffer)))
			return true;

		lastRoomObj = findRoomObject(seat.slot, seat.index);
		short slot = seat.slot;
		byte index = seat.index;
		byte oldStatus = seat.statusFlag;
		short statusFlag = packet.readShort(32);
		seat.statusFlag = (byte) statusFlag;
		seat.slot = packet.readShort(34);
		seat.index = (byte) packet.readShort(36);
		seat.passwordSet = (0 == packet.readShort(40)) ? false : true;
		if (null == lastRoomObj) {
			lastRoomObj = findRoomObject(seat.slot, seat.index);
		}
		// The answer to our own sit request arrived: busy ends, and the placeholder is removed if
		// it still occupies the seat.
		if (pendingSeat.slot >= 0 && seat.slot == pendingSeat.slot
				&& seat.index == pendingSeat.index) {
			setBusy(false);
			if (pendingSeat.statusFlag == 'B') {
				renderer.setOccupant(pendingSeat.slot, pendingSeat.index, null);
			}
			renderer.refreshSeat(pendingSeat.slot, pendingSeat.index);
			pendingSeat.slot = -1;
		}
		if (seat == localPlayer && slot > -1 && index > -1) {
			setBusy(false);
		}
		// Nothing moved and the status did not change, so no seat needs redrawing.
		if (slot == seat.slot && index == seat.index && oldStatus == seat.statusFlag) {
			return true;
		}
		if (localPlayer == seat) {
			setBusy(false);
			if (0x8000 == (statusFlag & 0x8000)) {
				localPlayer.reset();
				return true;
			}

			// The local player stood up, e.g. from table 3 seat 1 to table -1, so its seat and
			// table marker are cleared.
			if (slot >= 0 && seat.slot < 0) {
				localPlayer.ready = false;
				renderer.seats[slot].hasLocalPlayer = false;

				if (oldStatus == 1)
					renderer.setOccupant(slot, index, null);
				renderer.seats[slot].refresh();
				return true;
			}
			// The local player sat at a new table; with autoStart set it reports ready straight
			// away.
			if (seat.slot >= 0 && slot != seat.slot) {
				if (localPlayer.statusFlag == 1
						&& renderer.getOccupant(localPlayer.slot, localPlayer.index) == null) {
					renderer.setOccupant(localPlayer.slot, localPlayer.index, localPlayer);
					if (Util.session.autoStart)
						sendReady();
				}
				if (!renderer.seats[localPlayer.slot].hasLocalPlayer) {
					renderer.seats[localPlayer.slot].hasLocalPlayer = true;
					renderer.seats[localPlayer.slot].refresh();
				}
				renderer.refreshSeat(localPlayer.slot, localPlayer.index);
				return true;
			}
			return true;
		}
		// Other players: a seated one (status 1) fills an empty seat, and one who left a seat it
		// held is removed from it.
		PlayerData/* 陌生人 */alien = renderer.getOccupant(seat.slot, seat.index);
		if (seat.slot >= 0) {
			if (alien != null && seat.statusFlag == 3) {
				return true;
			}
			if (alien == null && seat.statusFlag == 1) {
				renderer.setOccupant(seat.slot, seat.index, seat);
				renderer.refreshSeat(seat.slot, seat.index);
				return true;
			}
			return true;
		} else if (slot >= 0 && renderer.getOccupant(slot, index) == seat) {
			seat.ready = false;
			renderer.setOccupant(slot, index, null);
			renderer.refreshSeat(slot, index);
			return true;
		} else if (slot >= 0 && oldStatus == 3) {
			return true;
		}
		return true;
	}

	/**
	 * Looks the name up by hash and confirms it byte by byte; on mismatch every player is scanned.
	 * Returns null when the hash is absent.
	 */
	public final PlayerData lookupPlayer(byte[] name) {
		PlayerData seat = null;
		if (null == (seat = (PlayerData) objectsByKey.get(Util
				.hashBytes(name))))
			return null;
		if (0 == Util.compareBytes(name, seat.nameBytes))
			return seat;
		final Enumeration players = objectsByKey.elements();
		do {
			try {
				seat = (PlayerData) players.nextElement();
			} catch (NoSuchElementException ex) {
				break;
			}
			if (0 == Util.compareBytes(name, seat.nameBytes))
				return seat;
		} while (true);
		return null;
	}

	/**
	 * Dispatches pushed packets by id; 0x8000010F starts the game like 0x80000108 but after 500 ms
	 * and with the reconnect flag 1. Unknown ids are ignored and the result is true in every case.
	 */
	public final boolean onPacket(int pktId, ByteBuffer packet) {
		switch (pktId) {
		case 0x80000105: {
			onPlayerJoined(packet);
			break;
		}
		case 0x80000106: {
			onPlayerLeft(packet);
			break;
		}
		case 0x80000107: {
			onPlayerUpdated(packet);
			if (null != lastRoomObj) {
				lobbyScreen.onFlag(lastRoomObj, true);
				if (lobbyScreen.popup.visible) {
					lobbyScreen.showPopup(0, null, false);
				}
			}
			break;
		}
		case 0x80000108: {
			onGameStart(packet, 0);
			break;
		}
		case 0x80000109: {
			onGameOver(packet);
			if (null != lastRoomObj) {
				lobbyScreen.onFlag(lastRoomObj, true);
			}
			break;
		}
		case 0x8000010C: {
			onPlayerReady(packet);
			break;
		}
		case 0x8000010F: {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
			onGameStart(packet, 1);
			break;
		}
		case 0x80000111: {
			onKicked(packet);
			break;
		}
		case 0x80000112: {
			onSitRefused(packet);
			break;
		}
		case 0x110: {
			onPing(packet);
			break;
		}
		case 0x113: {
			onMatchState(packet);
			break;
		}
		case 0x120: {
			onBatchUpdate(packet);
			break;
		}
		case 0x225: {
			onEnterResult(packet);
			break;
		}
		}
		return true;
	}

	/**
	 * Code 11 is suppressed while no lobby screen exists.
	 */
	public final void onMessage(int code, String description) {
		if (11 == code && null == lobbyScreen)
			return;
		Util.showMessage(null, description, 3);
	}

	public final void onClosed() {
		if (!connected) {
			Util.showMessage(null, "您与服务器失去连接,可能是网络问题,您需要退出游戏重新进入.", 3, null);
			return;
		}
		leaveSeat();
	}

	/**
	 * Example: lastTick 1000 and a tick at 61001 give 60001 > 60000, so a heartbeat goes out.
	 */
	public final void onTick(long timeStamp) {
		if (timeStamp - lastTick > 60000) {
			lastTick = timeStamp;
			sendHeartbeat();
		}
	}

	/**
	 * Seat bookkeeping errors are caught so the local player is reset in any case.
	 */
	private final void leaveSeat() {
		try {
			if (localPlayer.slot != -1 && localPlayer.index != -1) {
				if (localPlayer.statusFlag == 2)
					renderer.setOccupant(localPlayer.slot, localPlayer.index, null);
				renderer.seats[localPlayer.slot].hasLocalPlayer = false;
			}
		} catch (Exception ex) {
		}
		localPlayer.reset();
	}

	/**
	 * Handles the worker reasons started by connect (1), enterGame (2), onGameStart (3),
	 * onRoomSelected (4) and onServerSelected (5).
	 */
	public final void onEvent(int reason, Object context)
	{
		switch (reason) {
		case 1: {
			loadServerList();
			if (0 == loginServer(serverList[serverIndex])) {
				currentServer = serverList[serverIndex];
				loginForm = new LoginForm(game);
				loginForm.show();
			}
			break;
		}
		case 2: {
			if (enterRoom(null, null, false)) {
				loginForm = null;
				// optionG is incremented after each successful entry and saved; joinServer sends
				// it in the top byte of the login int.
				Util.session.optionG++;

				Util.session.setOptionG(Util.session.optionG);

			}
			break;
		}
		case 3: {
			if (null == gameCanvas)
				gameCanvas = new BoardCanvas(game, this);
			if (gameCanvas.enterRoom(saveState)) {
				connected = true;

				lobbyScreen.statusBar.stopTimer();
			} else {
				Util.showMessage(null, "启动游戏失败", 1, lobbyScreen);
				localPlayer.statusFlag = 0;
			}
			setBusy(false);
			break;
		}

		// Inside a room, the chosen room is entered on the existing connection and a failure
		// restores the list selection; otherwise enterRoom runs without a server join.
		case 4: {
			if (true == inRoom) {
				if (0 == connectRoom(
						rooms[roomList.getSelectedIndex()], false))
					game.display.setCurrent(lobbyScreen);
				else
					roomList.setSelectedIndex(selectedIndex, true);
			} else {
				enterRoom(null, rooms[roomList.getSelectedIndex()], true);
			}
			break;
		}
		// Inside a room the server is changed on a second connection; otherwise a full entry on
		// the target server is made.
		case 5: {
			if (true == inRoom) {
				switchServer();
			} else {
				enterRoom(targetServer, null, false);
			}

			break;
		}
		}
		return;
	}

	/**
	 * Heartbeat of type 0x110 whose field at 12 carries the low 32 bits of the current time,
	 * rewritten on each send.
	 */
	private final void sendHeartbeat() {
		if (null == heartbeatPacket) {
			heartbeatPacket = new ByteBuffer(16);
			heartbeatPacket.writeInt(0, 0x110);
			heartbeatPacket.writeInt(4, 4 + 4);
		}
		heartbeatPacket.writeInt(12, (int) System.currentTimeMillis());
		connection.sendRequest(heartbeatPacket, -1);
	}

	/**
	 * Marks the lobby busy until the answering update arrives; if sending fails busy is cleared at
	 * once. sitAt uses action 1 with a seat to sit and action 0 with -1, -1 to stand.
	 */
	public final void sendSeatRequest(short action, short slot, short index)
	{
		setBusy(true);
		if (null == seatPacket) {
			seatPacket = new ByteBuffer(24 + 8);
			seatPacket.writeInt(0, 0x107);
			seatPacket.writeInt(4, 24);
			seatPacket.writeByte(16, (byte) 0);
		}
		seatPacket.writeShort(8, action);
		seatPacket.writeShort(10, slot);
		seatPacket.writeShort(12, index);
		if (!connection.sendRequest(seatPacket, -1))
			setBusy(false);
	}

	/**
	 * Start-game request (type 0x108) carrying the local player's table at offset 8.
	 */
	private final void sendStartGame() {
		setBusy(true);
		if (null == startGamePacket) {
			startGamePacket = new ByteBuffer(20);
			startGamePacket.writeInt(0, 0x108);
			startGamePacket.writeInt(4, 12);
			startGamePacket.writeInt(8 + 4, 2);
			startGamePacket.writeInt(8 + 8, 0);
		}
		startGamePacket.writeShort(8, localPlayer.slot);
		if (!connection.sendRequest(startGamePacket, -1))
			setBusy(false);
	}

	/**
	 * The placeholder appears in the seat immediately; a player already seated (status 1) is first
	 * made to stand so the two requests go out in that order.
	 */
	public final void sitAt(int slot, int index) {
		pendingSeat.statusFlag = 'B';
		pendingSeat.slot = (short) slot;
		pendingSeat.index = (byte) index;
		renderer.setOccupant(slot, index, pendingSeat);
		if (localPlayer.slot >= 0 && localPlayer.statusFlag == 1)
			sendSeatRequest((short) 0, (short) -1, (short) -1);
		sendSeatRequest((short) 1, (short) slot, (short) index);
	}

	public final void sendReady() {
		setBusy(true);
		if (null == readyPacket) {
			readyPacket = new ByteBuffer(8 + 4);
			readyPacket.writeInt(0, 0x10c);
			readyPacket.writeInt(4, 4);
			readyPacket.writeInt(8, 1);
		}
		if (!connection.sendRequest(readyPacket, -1)) {
			setBusy(false);
		}
	}

	/**
	 * Ready update: name at 12, flag at 32, applied only to seated players (status 1). When both
	 * seats of that table are filled and ready and one holds the local player, this client sends
	 * the start request; e.g. self ready at table 4 and the opponent's ready arriving triggers
	 * sendStartGame.
	 */
	private final boolean onPlayerReady(ByteBuffer packet) {
		packet.copyCString(12, keyBuffer);
		PlayerData object = null;
		if ((object = lookupPlayer(keyBuffer)) == null) {
			return true;
		}
		if (object.statusFlag != 1)
			return true;
		object.ready = packet.readInt(32) != 0;
		if (object == localPlayer)
			setBusy(false);
		else
			renderer.refreshSeat(object.slot, object.index);

		PlayerData gamer = null;
		boolean stop = false;

		// 两个座位都已就绪且其中一个是自己时才发送
		for (int i = 0; i < 2; i++) {
			gamer = renderer.getOccupant(object.slot, i);
			if (null == gamer) {
				return true;
			}
			if (!gamer.ready) {
				return true;
			}
			if (gamer == localPlayer)
				stop = true;
		}

		if (stop)
			sendStartGame();
		return true;
	}

	/**
	 * Kick notice: name at 12 and reason at 32; ignored unless the local player is seated. The
	 * local player's seat and table marker are cleared and a focused seat is refreshed.
	 */
	private final synchronized boolean onKicked(ByteBuffer buffer) {
		setBusy(false);
		String user = buffer.readString(12);
		if (localPlayer.statusFlag != 1)
			return true;
		String message;
		switch (buffer.readInt(8 + 24)) {
		case 16: {
			message = "管理员让您从座位上站起.";
			break;
		}
		case 1: {
			message = "您的断线率太高[" + user + "]不愿意同您一起游戏,请您站起.";
			break;
		}
		case 32: {
			message = "您的程序版本于系统要求不符,不能坐下参加游戏.";
			break;
		}
		default: {
			message = "[" + user + "]不愿意同您一起游戏,请您站起.";
			break;
		}
		}
		Util.showMessage(message);
		localPlayer.statusFlag = 0;
		short slot = localPlayer.slot;
		byte index = localPlayer.index;
		localPlayer.reset();
		pendingSeat.slot = -1;
		pendingSeat.index = -1;
		renderer.setOccupant(slot, index, null);
		renderer.seats[slot].hasLocalPlayer = false;
		renderer.refreshSeat(slot, index);
		renderer.seats[slot].refresh();
		lastRoomObj = findRoomObject(slot, index);
		if (null != lastRoomObj) {
			lobbyScreen.onFlag(lastRoomObj, true);
			if (lobbyScreen.popup.visible) {
				lobbyScreen.showPopup(0, null, false);
			}
		}
		return true;
	}

	/**
	 * The pending sit was refused, so the placeholder is removed from the requested seat.
	 */
	private final boolean onSitRefused(ByteBuffer packet) {
		Util.showMessage("已经坐下的用户不愿意与您一起游戏,请您站起.");
		localPlayer.statusFlag = 0;
		short slot = pendingSeat.slot;
		byte index = pendingSeat.index;
		setBusy(false);
		pendingSeat.slot = -1;
		pendingSeat.index = -1;
		renderer.setOccupant(slot, index, null);
		renderer.refreshSeat(slot, index);
		return true;
	}

	/**
	 * Batch of field updates: count at 8, then per player a property count byte, the name C string
	 * and pairs of schema index byte and value. Players not found are parsed into a throwaway
	 * object so the offset stays in step; the schema index selects the type from fieldTypes.
	 */
	private final boolean onBatchUpdate(ByteBuffer buffer) {
		int index = 0;
		PlayerData object = null;
		PlayerData stranger = null;
		int count = buffer.readInt(8);
		index += 12;
		for (int i = 0; i < count; i++) {
			byte propertyCount = buffer.readByte(index++);
			int keyLen = buffer.measureString(index);
			buffer.copyCString(index, keyBuffer);
			index += keyLen;
			object = lookupPlayer(keyBuffer);
			if (object == null) {
				if (stranger == null)
					stranger = new PlayerData();
				object = stranger;
			}
			byte propertyType;
			for (int j = 0; j < propertyCount; j++) {
				propertyType = fieldTypes[buffer.readByte(index++)];
				index = parseField(buffer, object, index, propertyType);
				if (index == -1)
					return false;
			}
		}
		return true;
	}

	private final boolean onPing(ByteBuffer packet) {
		System.currentTimeMillis();
		return true;
	}

	/**
	 * Match notice: code at 8, where 0 carries server text at 12 and unknown codes show nothing.
	 */
	private final boolean onMatchState(ByteBuffer packet) {
		String hint = null;

		switch (packet.readInt(8)) {
		case 0: {
			hint = packet.readString(12);
			break;
		}
		case 2: {
			hint = "服务器数据已经改变,请先退出,再重新进入！";
			break;
		}
		case 1: {
			hint = "您在这个游戏室只能旁观,不能游戏！";
			break;
		}
		case 3: {
			hint = "比赛时间未到！";
			break;
		}
		case 4: {
			hint = "比赛已经结束！";
			break;
		}
		case 5: {
			hint = "您不是本轮比赛的选手,但您可以在这里旁观.";

			break;
		}
		case 6: {
			hint = "这一轮比赛您轮空,您可以在这里看看其他选手的比赛情况！";

			break;
		}
		case 7: {
			hint = "本轮比赛您已经结束了,现在您可以旁观其他选手的比赛情况.";

			break;
		}
		case 8: {
			hint = "本轮比赛采用自由对手选择制,在进入游戏室后请随便找没有完成本轮比赛的选手进行比赛.";

			break;
		}
		case 10: {
			hint = "您的座位不在这间比赛游戏室内！";

			break;
		}
		case 11: {
			hint = "请选择标有您自己名字的位置就座！";

			break;
		}
		case 12: {
			hint = "对不起,您不能坐到这张椅子上！";

			break;
		}
		case 13: {
			hint = "比赛现在开始,请各位选手就座！";

			break;
		}
		case 14: {
			hint = "已经过了保留时间,现在不能再开始比赛了！";

			break;
		}
		default: {
			hint = null;
			break;
		}
		}

		if (null != hint)
			Util.showMessage(hint);

		return true;
	}

	/**
	 * Int at 8 equal to 0 shows the text at 36, in a blocking form when the int at 28 is set, in
	 * which case the check of 24 is skipped; otherwise a nonzero int at 24 closes the connection.
	 */
	private final boolean onEnterResult(ByteBuffer packet) {
		if (packet.readInt(8) == 0) {
			if (packet.readInt(28) != 0) {
				Util.showMessage(null, packet.readString(36),
						3, null);
				return true;
			}
			Util.showMessage(packet.readString(36));
		}
		if (packet.readInt(24) != 0) {
			connection.close();
		}
		return true;
	}

	/**
	 * Table at 12 starts a game: its occupants become playing and stop being ready. Only when it
	 * is the local player's table is saveState filled and a worker with reason 3 launched; a
	 * watcher (status 3) gets seat + 4, e.g. seat 1 becomes 5.
	 */
	private final boolean onGameStart(ByteBuffer buffer, int reconnect) {
		PlayerData game = null;
		short slot = buffer.readShort(12);
		for (int i = 0; i < 2; i++) {
			if ((game = renderer.getOccupant(slot, i)) != null) {

				game.statusFlag = 2;

				game.ready = false;
			}
		}

		renderer.seats[slot].gameState = 2;
		renderer.seats[slot].refresh();
		if (localPlayer.slot != slot)
			return true;

		if (null == saveState)
			saveState = new Session();
		saveState.seat = localPlayer.index;

		if ((localPlayer.statusFlag == 3))
			saveState.seat += 4;
		saveState.table = slot;
		System.arraycopy(localPlayer.nameBytes, 0, saveState.playerName, 0,
				localPlayer.nameBytes.length);
		System.arraycopy(localPlayer.nickNameBytes, 0, saveState.nickName, 0,
				localPlayer.nickNameBytes.length);
		System.arraycopy(Util.session.getPasswordBytes(), 0, saveState.passwordBytes, 0,
				Util.session.getPasswordBytes().length);
		System.arraycopy(currentRoomObj.data, 0, saveState.roomName, 0,
				currentRoomObj.data.length);
		// Forty bytes from offset 16 of the packet are stored as the chat host.
		System.arraycopy(buffer.getData(), 16, saveState.chatHost, 0, 40);
		String tmpstr = Util.rankTitle(localPlayer.rank);
		if (null != tmpstr) {
			byte[] key = Util.encodeString(tmpstr);
			System.arraycopy(key, 0, saveState.rankTitle, 0, key.length);

		}
		saveState.address = selectedServer;
		System.arraycopy(currentRoomObj.extra, 0, saveState.checksum, 0,
				saveState.checksum.length);
		saveState.chatPort = currentRoomObj.capacity;
		saveState.score = localPlayer.score;
		saveState.level = localPlayer.level;
		saveState.reconnect = reconnect;

		setBusy(false);
		if (reconnect > 0) {
			Util.showMessage(null, "您刚断线后回来,系统正自动继续您刚才的游戏,请稍候...",
					3);
		} else {
			Util.showMessage(null, "正在启动游戏请稍候...", 3);
		}
		new CallbackThread(this, 3, null).start();
		return true;
	}

	/**
	 * Game result: table at 12, record count at 16, then 32-byte records from 20 with the seat
	 * index at +0, score +4, wins +8, losses +12, draws +16, rank +20 and disconnect rate +28; two
	 * records sit at 20 and 52. Playing players at that table take their record's values and every
	 * player there is reset.
	 */
	private final boolean onGameOver(ByteBuffer packet) {
		short[] recordOffsets = null;
		byte[] seatIndices = null;

		short slot = packet.readShort(12);
		for (int i = 0; i < 2; i++) {
			lastRoomObj = findRoomObject(slot, i);
			if (null != lastRoomObj)
				break;
		}

		int count = packet.readInt(16);
		int index = 20;

		renderer.seats[slot].reset();
		renderer.seats[slot].refresh();

		recordOffsets = new short[count];
		seatIndices = new byte[count];
		for (int i = 0; i < count; i++) {
			recordOffsets[i] = (short) index;
			seatIndices[i] = (byte) packet.readInt(index);
			index += 32;
		}
		if (slot == localPlayer.slot)
			setBusy(false);

		PlayerData player = null;
		Enumeration enumeration = objectsByKey.elements();
		while (true) {
			try {
				player = (PlayerData) enumeration.nextElement();
			} catch (NoSuchElementException ex) {
				break;
			}
			if (player.slot == slot) {
				for (int i = 0; i < count; i++) {
					if (player.index == seatIndices[i]
							&& player.statusFlag == 2) {
						index = recordOffsets[i];
						player.score = packet.readInt(4 + index);
						player.wins = packet.readInt(8 + index);
						player.losses = packet.readInt(12 + index);
						player.draws = packet.readInt(16 + index);
						player.rank = packet.readInt(20 + index);
						player.disconnectRate = packet.readInt(28 + index);
					}
				}
				player.reset();
			}
		}

		if (slot == localPlayer.slot)
			setBusy(false);

		return true;
	}

	/**
	 * Joins targetServer on the second connection and enters a room picked from roomsAlt; only
	 * then does roomsAlt become rooms and targetServer the selected server. On failure the second
	 * connection is closed and the main one remains.
	 */
	private final void switchServer() {
		if (0 != joinServer(targetServer, true)) {
			Util.showMessage(null, "进入服务器失败,请选择其他的服务器", 1,
					serverMenu);
			secondConnection.close();
			secondConnection = null;
			return;
		}
		if (0 != connectRoom(pickRoom(null, true), true)) {
			Util.showMessage(null, "进入服务器失败,请选择其他的服务器", 1,
					serverMenu);
			if (null != secondConnection) {
				secondConnection.close();
				secondConnection = null;
			}
			return;
		}
		rooms = roomsAlt;
		selectedServer = targetServer;
		Util.session.gameServerKey = selectedServer.nameBytes;
		Util.session.saveRecord(2);

		connection.clearResponse();
		if (lobbyScreen.statusBar != null)
			lobbyScreen.statusBar.setText(selectedServer.getName() + ", " + currentRoomObj.name);

		game.display.setCurrent(lobbyScreen);

		return;
	}

	public final void askRegister() {
		Util.showDialog(
						"您是用来宾身份进入的,只能旁观别人游戏,如果您要参加游戏必须注册一个用户名,您现在就要注册新用户名吗?",
						this, 1, 2);
	}

	private final void showDialog(String message) {
		Util.showDialog(message, this, 2, 3);
	}

	private final void showRetryDialog(String message) {
		Util.showDialog(message, this, 3, 3);
	}

	/**
	 * buttonId 5 exits; otherwise commandId identifies the dialog: 1 the guest registration
	 * question, 2 and 3 the failure dialogs, 5 the registration form, 6 the download prompt.
	 */
	public final void onCommand(int buttonId, int commandId) {
		Util.playSound();
		if (buttonId == 5) {
			game.exitGame();
			return;
		}
		switch (commandId) {
		case 1: {
			if (buttonId == 3) {
				RegisterScreen newMember = new RegisterScreen(game, null,
						this, lobbyScreen);
				newMember.show();
			} else {
				game.display.setCurrent(lobbyScreen);
			}
			break;
		}

		case 3: {
			showRoomMenu();
			break;
		}
		case 2: {
			showServerMenu();
			break;
		}

		case 5: {
			if (buttonId == 3) {
				RegisterMemberForm newMember = new RegisterMemberForm(game,
						null, this, lobbyScreen);
				newMember.setCredentials(Util.session.getAccountName(), Util.session.getPassword());
				game.display.setCurrent(newMember);
			} else {
				game.display.setCurrent(lobbyScreen);
			}
			break;
		}
		case 6: {
			UiHelper.openUrl(game, downloadUrl);
			game.exitGame();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Called when the board game ends: the status bar timer stopped at game start resumes and the
	 * lobby is shown.
	 */
	public final void onDisconnected(int intent) {
		connected = false;
		lobbyScreen.statusBar.startTimer();
		setBusy(false);

		game.display.setCurrent(lobbyScreen);

	}

	public final void releaseSessions() {
		if (null != connection) {
			connection.close();
			connection = null;
		}
		if (null != secondConnection) {
			secondConnection.close();
			secondConnection = null;
		}
	}

	private final void setBusy(boolean status) {
		if (null != lobbyScreen)
			lobbyScreen.setBusy(status);
	}

	/**
	 * The current room is shown in brackets and remembered; an extra last row offers changing
	 * server.
	 */
	protected final void showRoomMenu() {
		String[] items = new String[rooms.length + 1];
		for (int i = 0; i < rooms.length; i++) {
			if (rooms[i] == currentRoomObj) {
				items[i] = "【" + rooms[i].describe() + "】";
				selectedIndex = i;
			} else {
				items[i] = rooms[i].describe();
			}
		}
		items[rooms.length] = "更换服务器";

		showRoomList(items);
		roomList.setSelectedIndex(selectedIndex, true);

	}

	private final void showRoomList(String[] items) {
		roomList = new List("更换游戏房间", List.IMPLICIT, items, null);
		roomList.addCommand(cmdBack);
		roomList.setCommandListener(this);
		Display.getDisplay(game).setCurrent(roomList);
	}

	private final void showServerList(String[] items) {
		serverMenu = new List("更换游戏服务器", List.IMPLICIT, items, null);
		serverMenu.addCommand(cmdBack);
		serverMenu.setCommandListener(this);
		Display.getDisplay(game).setCurrent(serverMenu);
	}

	/**
	 * Room changes are refused while seated or while a sit is pending; the last row opens the
	 * server menu and choosing the current room only returns to the lobby.
	 */
	private final void onRoomSelected() {
		if (inRoom && (localPlayer.slot >= 0 || pendingSeat.slot >= 0)) {
			Util.showMessage(null, "您坐在凳子上或旁观时不可以换房间!", 1,
					lobbyScreen);
			return;
		}
		if (roomList.getSelectedIndex() == roomList.size() - 1) {
			showServerMenu();
			return;
		}
		if (inRoom && selectedIndex == roomList.getSelectedIndex()) {
			game.display.setCurrent(lobbyScreen);
			return;
		}
		Util.showMessage(null, "正在进入房间...", 2);
		new CallbackThread(this, 4, null).start();
	}

	private final void showServerMenu() {
		String[] items = new String[servers.length];
		int index = 0;
		for (int i = 0; i < servers.length; i++) {
			if (servers[i] == selectedServer) {
				items[i] = "【" + servers[i].getDisplayName() + "】";
				index = i;
			} else {
				items[i] = servers[i].getDisplayName();
			}
		}
		showServerList(items);
		serverMenu.setSelectedIndex(index, true);
	}

	/**
	 * After registering, the current server is entered again with the new account; choosing the
	 * current server from the menu only returns to the lobby.
	 */
	protected final void onServerSelected(boolean fromRegister) {
		if (fromRegister) {
			targetServer = selectedServer;
			Util
					.showMessage(null, "正在用您刚注册的用户名重新进入服务器,\n请稍候...",
							2);
		} else {
			targetServer = servers[serverMenu.getSelectedIndex()];
			if (targetServer == selectedServer) {
				if (null != lobbyScreen)
					game.display.setCurrent(lobbyScreen);
				return;
			}
			Util.showMessage(null, "正在进入服务器,请稍候...", 2);
		}
		new CallbackThread(this, 5, null).start();
	}

	/**
	 * Implicit list selection arrives as a command matching none of the three fields, so it
	 * reaches the last two branches; Back returns to the room list only from the server menu
	 * before any room was entered.
	 */
	public final void commandAction(Command c, Displayable s) {
		Util.playSound();
		if (c == cmdEnter) {
			if (s == roomList) {
				onRoomSelected();
			} else if (s == serverMenu) {
				onServerSelected(false);
			}
		} else if (c == cmdBack) {
			if (true == inRoom || s != serverMenu) {
				game.display.setCurrent(lobbyScreen);
			} else {
				game.display.setCurrent(roomList);
			}
		} else if (c == cmdExit) {
			game.exitGame();
		} else if (s == roomList) {
			onRoomSelected();
		} else if (s == serverMenu) {
			onServerSelected(false);
		}
	}
}

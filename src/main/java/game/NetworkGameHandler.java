/*
 * Runs the network side of a two-player board game. startSession joins a room through a
 * GameClient, registers this handler as its listener, and decodes the room snapshot into the
 * canvas's two PlayerSide objects and the timeLimits table. Incoming packets then arrive at
 * onPacket by type and update the shared flags, clocks and dialogs on the BoardCanvas. Outgoing
 * requests are fixed-layout ByteBuffers with the type at offset 0 and a length field at offset 4,
 * and seat or colour ids are sent as value+1. onTick turns wall-clock milliseconds into whole
 * seconds for consumeTime, which pings the server and charges the active side's clock.
 */
package game;

import pub.ByteBuffer;
import pub.GameClient;
import pub.GameListener;
import pub.Session;
import pub.Util;

public final class NetworkGameHandler implements GameListener
{
	//constants
	private static final String[]			agreeOptions={"不同意","同意"};
	/**
	 * Single-button label list used for information dialogs.
	 */
	private static final String[]			okOptions={"确定"};
	//variables
	private BoardCanvas						canvas;
	/**
	 * Set once loadGameState has read the snapshot and cleared by resetState. Until then, onPacket
	 * answers true to most game packets without handling them.
	 */
	private boolean							started=false;
	//user options
	public int[]							timeLimits=new int[7];
	/**
	 * Read from the init packet. Zero marks both sides agreed at once. A positive value lets
	 * handleStateSync rearrange sides that have not agreed before the first move, and an odd value
	 * also flips their colour.
	 */
	private int								setupMode;
	/**
	 * One agreement flag per side. It is set by handleStart, handleRestartGame and the first
	 * handleMove.
	 */
	public boolean[]						agreed={false,false};
	//Request flags
	private boolean							newGameRequested=false;
	/**
	 * Spectator copy of a colour-swap request from players[1], replayed by handleStateSync and
	 * cleared by the swap reply.
	 */
	private boolean							colorSwapRequested=false;
	public boolean							drawRequested=false;
	/**
	 * Set by sendDrawRequest and cleared by a draw reply or initRound. While busy, an incoming
	 * draw request is answered with agreement only if this is set.
	 */
	private boolean							drawOfferPending=false;
	private boolean							takeBackRequested=false;
	/**
	 * Set when a take-back prompt for the opponent is opened and cleared when the reply is sent,
	 * so refuseOpenRequests knows it still owes an answer.
	 */
	private boolean							takeBackSent=false;
	private boolean							newGameSent=false;
	private boolean							drawSent=false;
	/**
	 * Set by setPendingSelection. The next accepted take-back reply consumes it instead of
	 * reassigning activePlayer.
	 */
	private boolean							selectionPending=false;
	//Game state
	public boolean							gamePlaying=false;
	public boolean							ready=true;
	/**
	 * Makes a spectator send the current player's result only once per session. resetState clears
	 * it.
	 */
	private boolean							giveUpAcked=false;
	/**
	 * Cleared by initRound and set by the first move received. Draw requests that arrive before
	 * that move are refused.
	 */
	public boolean							gameAccepted=false;
	/**
	 * Per-side guard in handleStart that ignores a repeated start packet from the same side until
	 * both flags are cleared.
	 */
	private boolean[]						resultReceived={false,false};
	/**
	 * In a network game, the first start packet only flags drawAlert instead of showing the alert,
	 * and then this becomes false.
	 */
	private boolean							firstTurn=true;
	/**
	 * Counts accepted start packets. The value 1 clears the board and waits, and any higher value
	 * re-sets both sides and begins a round. stopGame, handleLoss and resetState zero it.
	 */
	private int								roundCounter=0;
	//helper
	private GameClient						gameClient;
	/**
	 * onTick keeps the time of its last whole-second step here, and partialMillis carries the
	 * leftover milliseconds.
	 */
	private long							startTime;
	private long							partialMillis=0;
	/**
	 * Seconds since the last ping. consumeTime reduces it modulo 30.
	 */
	private int								keepAliveCounter=0;
	/**
	 * The side whose clock runs. When it is null, consumeTime charges nobody.
	 */
	private PlayerSide						activePlayer=null;

	public NetworkGameHandler(BoardCanvas boardCanvas)
	{
		canvas=boardCanvas;
	}

	/**
	 * Any exception from close is discarded. The finally block repeats the close when the try
	 * block threw before the reference was dropped, so gameClient ends up null either way.
	 */
	public final void disposeSession()
	{
		try
		{
			if (gameClient!=null)
				gameClient.close();
			gameClient=null;
		}
		catch(Exception err)
		{
		}
		finally
		{
			if (gameClient!=null)
				gameClient.close();
			gameClient=null;
		}
	}

	/**
	 * Order matters: flags are reset before the new client exists, the listener is attached before
	 * joining, and the response is cleared only after the snapshot is loaded. The method returns
	 * whether the snapshot was accepted.
	 */
	public final boolean startSession(Session session)
	{
		boolean loaded;
		resetState();
		gameClient=new GameClient();
		if (gameClient==null)
			return false;
		gameClient.setListener(this);
		if (canvas.isNetworkGame())
		{
			// Changes the caller's Session in place, lowering its seat by two before the join.
			session.seat-=2;
		}
		// onPacket and onTick synchronize on this handler too, so they cannot run against a
		// half-loaded snapshot.
		synchronized(this)
		{
			loaded=loadGameState(gameClient.joinRoom(session));
			if (loaded)
				canvas.showBoard();
		}
		gameClient.clearResponse();
		return loaded;
	}

	/**
	 * Clears only per-session request flags and counters. gamePlaying, activePlayer, setupMode and
	 * timeLimits keep their values.
	 */
	private final void resetState()
	{
		agreed[0]=false;
		agreed[1]=false;
		resultReceived[0]=false;
		resultReceived[1]=false;
		takeBackRequested=false;
		drawRequested=false;
		colorSwapRequested=false;
		selectionPending=false;
		newGameRequested=false;
		roundCounter=0;
		firstTurn=true;
		started=false;
		drawOfferPending=false;
		giveUpAcked=false;
		takeBackSent=false;
		newGameSent=false;
		drawSent=false;
	}

	/**
	 * Returns false without touching any player when the seat count is above two. started is
	 * already true and received data is already cleared at that point.
	 */
	private final boolean loadGameState(ByteBuffer buf)
	{
		started=true;
		gameClient.clearReceived();
		// Keeps the current display so it can be restored, but only in network-game mode or on
		// reconnect.
		if (canvas.isNetworkGame()||canvas.currentRoom.reconnect==1)
			canvas.prevDisplay=canvas.display.getCurrent();
		// The first 12 bytes are the packet header. A short seat count follows at 12 and the chat
		// id at 14.
		int readPos=12;
		short nNum;
		if ((nNum=buf.readShort(readPos))>2)
		{
			return false;
		}
		readPos+=2;
		canvas.chatId=buf.readShort(readPos);
		readPos+=2;
		byte[] roomData=new byte[20];
		//read chair info
		{
			// Seat records are 48 bytes each and start at offset 16: a seat int, then a name of at
			// most 20 bytes at +4. For example, the second record has its seat at 64 and its name
			// at 68.
			for (int i=16,j=0;j<nNum;j++)
			{
				PlayerSide p=canvas.getPlayerForSeat(buf.readInt(i));
				i+=4;
				p.playerName=buf.readStringMax(i,20);
				i+=44;
			}
		}
		{
			// Walks the same 48-byte records again. It reads the seat, 20 bytes at +4 for
			// roomInfo, skips 20 bytes, and reads the int at +44, where an even value sets
			// flipped. Seat 0 becomes the active side.
			for (int j=0,k;j<nNum;j++)
			{
				k=buf.readInt(readPos);
				PlayerSide p=canvas.getPlayerForSeat(k);
				if (k==0)
				{
					activePlayer=p;
				}
				p.setPlayerId(k);
				readPos+=4;
				buf.readBytes(readPos,roomData,roomData.length);
				p.roomInfo=canvas.parseRoomEntry(roomData);
				readPos+=20;
				readPos+=20;
				p.flipped=(buf.readInt(readPos)%2==0);
				readPos+=4;
			}
		}
		{
			// After the records comes an int byte count. When it is nonzero, a text block of time
			// limits of that length follows.
			int nValue=buf.readInt(readPos);
			readPos+=4;
			if (0!=nValue)
			{
				parseTimeLimits(buf.getData(),readPos,nValue);
			}
		}
		// A zero clock falls back to 600 seconds, and both seats get the same starting time.
		if (timeLimits[1]==0)
			timeLimits[1]=600;
		canvas.getPlayerForSeat(0).setTime(timeLimits[1]);
		canvas.getPlayerForSeat(1).setTime(timeLimits[1]);
		// Colour index 0 moves first, which is the same rule toggleSides and initRound apply.
		canvas.players[0].myTurn=(canvas.players[0].colorIndex==0);
		canvas.exitGame();
		beginRound();
		return true;
	}

	/**
	 * Fills all seven slots from space-separated decimal text. For "300 600 600" ending in a NUL
	 * byte, the result is 300, 600, 600, 0, 0, 0, 0, because readToken returns null at the NUL and
	 * start then stops moving. A non-numeric token makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private final void parseTimeLimits(byte[] data,int start,int length)
	{
		int end;
		int limit;
		String token=null;
		for (int idx=0;idx<7;idx++)
		{
			//skip leading spaces, bounded by the block length
			end=start;
			limit=start+length;
			// Skips spaces, moving start and end together, but never further than limit bytes past
			// the current start.
			for (;end<limit&&data[start]==' ';start++,end++);
			token=readToken(data,start,(byte)' ',(byte)'\0');
			if (null!=token)
				start+=token.length();
			timeLimits[idx]=(null==token)?0:Integer.parseInt(token);
		}
	}

	/**
	 * Scans forward to the first byte equal to either separator and returns null when that byte is
	 * at start. A separator must occur before the array ends. The bytes are decoded with the
	 * platform default charset.
	 */
	private final String readToken(byte[] data,int start,byte separator,byte separator2)
	{
		int astart=start;
		for (;data[start]!=separator&&data[start]!=separator2;start++);
		if ((start-astart)==0)
			return null;
		return new String(data,astart,start-astart);
	}

	/**
	 * A reply type is its request type with the high bit set. For example, sendColorSwapRequest
	 * sends 0x4000 and the answer arrives as 0x80004000. Unknown types, and game types arriving
	 * before started, return true without effect.
	 */
	public final synchronized boolean onPacket(int nType,ByteBuffer buf)
	{
		System.out.println("into processes nType = "+Integer.toHexString(nType));
		boolean result=false;
		switch (nType)
		{
			case 0x80000204:
				{
					result=handleESTinit(buf);
					break;
				}
			// Game-over and notice packets are handled whether or not started is set, and they
			// leave result false.
			case 0x80000219:
				{
					handleGameOver(buf);
					break;
				}
			case 0x8000022B:
				{
					result=handleStateSync(buf);
					break;
				}
			case 0x80004000:
				{
					if (!started)
					{
						return true;
					}
					result=handleColorSwapReply(buf);
					break;
				}
			case 0x80004003:
				{
					if (!started)
					{
						return true;
					}
					result=handleTakeBackReply(buf);
					break;
				}
			case 0x80004004:
				{
					if (!started)
					{
						return true;
					}
					result=handleDrawReply(buf);
					break;
				}
			case 0x80004005:
				{
					if (!started)
					{
						return true;
					}
					result=handleGiveUp(buf);
					break;
				}
			case 0x80004006:
				{
					if (!started)
					{
						return true;
					}
					result=handleRestartGame(buf);
					break;
				}
			case 0x80004009:
				{
					if (!started)
					{
						return true;
					}
					result=handleMoveList(buf);
					break;
				}
			case 0x225:
				{
					handleNotice(buf);
					break;
				}
			case 0x229:
				{
					result=setPlayerFlag(buf,true);
					break;
				}
			case 0x22A:
				{
					result=setPlayerFlag(buf,false);
					break;
				}
			case 0x4000:
				{
					if (!started)
					{
						return true;
					}
					result=handleColorSwapRequest(buf);
					break;
				}
			case 0x4001:
				{
					if (!started)
					{
						return true;
					}
					result=handleStart(buf);
					break;
				}
			case 0x4002:
				{
					if (!started)
					{
						return true;
					}
					result=handleMove(buf);
					break;
				}
			case 0x4003:
				{
					if (!started)
					{
						return true;
					}
					result=handleTakeBackRequest(buf);
					break;
				}
			case 0x4004:
				{
					if (!started)
					{
						return true;
					}
					result=handleDrawRequest(buf);
					break;
				}
			case 0x4005:
				{
					if (!started)
					{
						return true;
					}
					result=handleLoss(buf);
					break;
				}
			case 0x4006:
				{
					if (!started)
					{
						return true;
					}
					result=handleNewGameRequest(buf);
					break;
				}
			case 0x4008:
				{
					if (!started)
					{
						return true;
					}
					result=handleRequestAck(buf);
					break;
				}
			case 0x400C:
				{
					if (!started)
					{
						return true;
					}
					result=readPlayerInfo(buf);
					break;
				}
			case 0x400D:
				{
					if (!started)
					{
						return true;
					}
					result=readPlayerNames(buf);
					break;
				}
			default:
				{
					result=true;
					break;
				}
		}
		return result;
	}

	/**
	 * The setup mode is the int at offset 8.
	 */
	private final boolean handleESTinit(ByteBuffer buf)
	{
		setupMode=buf.readInt(8);
		if (setupMode==0)
			agreed[0]=agreed[1]=true;
		return true;
	}

	/**
	 * The entry count is the int at 16, and entries start at 20. Each entry is a 20-byte name and
	 * an int, where 4 means selected. Entries whose name matches no player are still stepped over.
	 */
	private final boolean handleStateSync(ByteBuffer buf)
	{
		int readPos=12;
		int nNum=0;
		readPos+=4;
		nNum=buf.readInt(16);
		readPos+=4;
		for (int i=0;i<nNum;i++)
		{
			PlayerSide p=canvas.findPlayerByName(buf.readStringMax(readPos,20));
			readPos+=20;
			if (p!=null)
				p.selected=(buf.readInt(readPos)==4);
			readPos+=4;
		}
		// Applies only before any move, outside network-game mode and with a positive setup mode.
		// Any side that has not agreed then halts play.
		if (!canvas.isNetworkGame()&&setupMode>0&&canvas.boardPanel.moveHistory.size()==0)
		{
			for (int k=0;k<2;k++)
				if (!agreed[k])
				{
					canvas.players[k].setPiecesVisible(true);
					if (setupMode%2==1)
						canvas.players[k].colorIndex=1-canvas.players[k].colorIndex;
				}
				else
				{
					canvas.players[k].opponent().colorIndex=1-canvas.players[k].colorIndex;
					canvas.players[k].setupBoard();
				}
			if (!agreed[0]||!agreed[1])
			{
				gamePlaying=false;
			}
		}
		canvas.viewOnly=false;
		canvas.notPlaying=false;
		canvas.repaint();
		// If the local side's general is captured, a loss naming players[1]'s id is reported, and
		// sendLoss adds 1 to that id.
		if (canvas.players[0].generalCaptured)
			sendLoss(canvas.players[1].playerId);
		// When a refresh is needed, the board is redrawn and the stored request prompts are not
		// replayed.
		if (canvas.needRefresh)
		{
			canvas.showBoard();
			return true;
		}
		if (canvas.isCurrentScreen())
			canvas.showBoard();
		// Reopens the prompts for requests that players[1] made while this client was spectating.
		if (takeBackRequested)
			canvas.createDialog(101,"对方请求悔棋!",agreeOptions,canvas.players[1].playerId,-1);
		if (drawRequested)
			canvas.createDialog(103,"对方请求和棋!您同意吗?",agreeOptions,canvas.players[1].playerId,-1);
		if (colorSwapRequested)
			canvas.createDialog(107,"对方请求交换颜色!您同意吗?",agreeOptions,canvas.players[1].playerId,-1);
		if (newGameRequested)
			canvas.createDialog(109,"对方请求开始新棋局!您同意吗?",agreeOptions,canvas.players[1].playerId,-1);
		return true;
	}

	/**
	 * When the int at offset 4 exceeds 4, the text at offset 16 is shown. Otherwise a fixed
	 * end-of-game message appears.
	 */
	private final void handleGameOver(ByteBuffer request)
	{
		int nValue=request.readInt(4);
		canvas.createDialog(100,(nValue>4)?request.readString(16):"本局比赛结束，请退出游戏。",okOptions,-1,-1);
	}

	/**
	 * The state is at offset 8 and the flags at 28. Only state 0 is acted on, and its text starts
	 * at 36.
	 */
	private final void handleNotice(ByteBuffer buf)
	{
		int nState=buf.readInt(8),
				flags=buf.readInt(28);
		switch (nState)
		{
			case 0:
				{
					//the text starts at offset 36; a positive flag shows it in a dialog
					if (flags>0)
					{
						canvas.createDialog(100,buf.readString(36),okOptions,-1,-1);
					}
					else
					{
						Util.showMessage(buf.readString(36));
					}
					break;
				}
			default:
				{
					break;
				}
		}
	}

	/**
	 * The int at 8 must be 1, or the packet is ignored. Then the board is rebuilt, the recorded
	 * side (int at 76, minus 1) and the move count (short at 80) are read, and moves start at 88
	 * as four shorts each: 8+4+64+4+2+6 = 88.
	 */
	private final boolean handleMoveList(ByteBuffer buf)
	{
		int nMoveCount=0,
				side0=0,
				idx=0,
				needFlip=0,
				delta=8;
		{
			if ((nMoveCount=buf.readInt(8))!=1)
			{
				return true;
			}
			delta+=4;
			canvas.boardPanel.clearBoard();
			canvas.players[0].setupBoard();
			canvas.players[0].clearMove(false);
			canvas.players[1].setupBoard();
			canvas.players[1].clearMove(false);
			delta+=64;
			side0=buf.readInt(76)-1;
			delta+=4;
			nMoveCount=buf.readShort(80);
			delta+=2;
			//three further header shorts are skipped
			delta+=2;
			delta+=2;
			delta+=2;
		}
		idx=canvas.getRedIndex();
		// Mirroring starts on when the red seat's colour differs from the recorded side.
		needFlip=((canvas.getPlayerForSeat(idx).colorIndex==side0)?0:1);
		for (int seat=0,ox,oy,nx,ny;seat<nMoveCount;seat++)
		{
			{
				ox=buf.readShort(delta);
				delta+=2;
				oy=buf.readShort(delta);
				delta+=2;
				nx=buf.readShort(delta);
				delta+=2;
				ny=buf.readShort(delta);
				delta+=2;
			}
			// Mirroring maps columns 0..8 and rows 0..9 end to end, so (0,0)->(2,1) becomes
			// (8,9)->(6,8).
			if (needFlip!=0)
			{
				ox=8-ox;
				oy=9-oy;
				nx=8-nx;
				ny=9-ny;
			}
			// The flag alternates after every move. Even-numbered moves are applied for the red
			// seat and odd-numbered moves for the other seat.
			needFlip=((needFlip==0)?1:0);
			applyMove(((seat%2)==0)?idx:1-idx,ox,oy,nx,ny);
		}
		if (!canvas.viewOnly)
			canvas.showMessage("双方装入棋谱!",2);
		return true;
	}

	/**
	 * Outside network-game mode, the ack is echoed as type 0x80004008 with 2 at offset 8 and 2
	 * minus the incoming value at offset 12 (1 stays 1, 2 becomes 0).
	 */
	private final boolean handleRequestAck(ByteBuffer buf)
	{
		if (canvas.isNetworkGame())
		{
			return true;
		}
		ByteBuffer request=new ByteBuffer(16);
		request.writeInt(0,0x80004008);
		request.writeInt(4,4);
		request.writeInt(8,2);
		request.writeInt(12,2-buf.readInt(12));
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * The 20 bytes at offset 8 identify the player. Packet type 0x229 sets the selection mark,
	 * 0x22A clears it, and an unknown player returns false.
	 */
	private final boolean setPlayerFlag(ByteBuffer buf,boolean selectFlag)
	{
		byte[] rawData=new byte[20];
		buf.readBytes(8,rawData,rawData.length);
		PlayerSide p=canvas.getPlayerByData(rawData);
		if (null==p)
		{
			return false;
		}
		p.selected=selectFlag;
		p.repaintStatusIcon();
		return true;
	}

	/**
	 * The client may refuse the exit, in which case only a message is shown. Otherwise type 0x203
	 * is sent when escaping and 0x202 when not.
	 */
	public final boolean sendExit(boolean escape)
	{
		if (!gameClient.isExitAllowed())
		{
			Util.showMessage("您还没有玩够比赛的盘数，现在不能退出。");
			return false;
		}
		int nType=0x200|((escape)?3:2);
		ByteBuffer request=new ByteBuffer(12);
		request.writeInt(0,nType);
		request.writeInt(4,0);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * When no round is running, or a request of this side is pending, the request is answered with
	 * canvas.sendCommand(2), the same call refuseOpenRequests uses.
	 */
	private final boolean handleNewGameRequest(ByteBuffer buf)
	{
		if (!gamePlaying)
		{
			canvas.sendCommand(2);
			return true;
		}
		int readPos=12,
				nUsrType=0;
		nUsrType=buf.readInt(8);
		// The requester id is the int at 8 minus 1. Restart stays allowed unless players[0] itself
		// asked.
		canvas.canReset=(canvas.players[0].playerId!=nUsrType-1);
		if (hasPendingOpponentAction())
		{
			canvas.sendCommand(2);
			return true;
		}
		// A playing client prompts and remembers it owes an answer. A spectator stores a request
		// from players[1], or marks busy when the request came from players[0].
		if (!canvas.isNetworkGame())
		{
			if (!canvas.viewOnly)
			{
				canvas.createDialog(109,"对方请求开始新棋局!您同意吗?",agreeOptions,nUsrType-1,-1);
				newGameSent=true;
			}
			else if (nUsrType==canvas.players[1].playerId+1)
				newGameRequested=true;
			else if (nUsrType==canvas.players[0].playerId+1)
				canvas.busy=true;
		}
		return true;
	}

	public final boolean sendNewGame(int seatId)
	{
		// Restart stays disabled until initRound re-enables it.
		canvas.canReset=false;
		ByteBuffer request=new ByteBuffer(12);
		request.writeInt(0,0x4006);
		request.writeInt(4,4);
		request.writeInt(8,seatId);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * The layout matches sendRestart: agree flag at 8, where only 1 continues; start seat at 12;
	 * requester name at 16; two hour/minute/second triples from 36; and two score shorts at 60 and
	 * 62.
	 */
	private final boolean handleRestartGame(ByteBuffer buf)
	{
		if (!gamePlaying)
		{
			return true;
		}
		canvas.busy=false;
		int readPos=12;
		int agreeFlag=0,
				startSeat=0,
				hour0=0,
				minute0=0,
				second0=0,
				hour1=0,
				minute1=0,
				second1=0;
		short points0=0,
				points1=0;
		readPos+=4;
		agreeFlag=buf.readInt(8);
		readPos+=4;
		startSeat=buf.readInt(12);
		readPos+=4;
		PlayerSide reqPlayer=canvas.findPlayerByName(buf.readStringMax(16,20));
		// A spectator drops its stored new-game request when the requester is not players[1].
		if (!canvas.isNetworkGame()&&canvas.players[1]!=reqPlayer&&canvas.viewOnly)
			newGameRequested=false;
		if (agreeFlag!=1)
		{
			canvas.showMessage("对方不同意重新开始本盘游戏!",2);
			return true;
		}
		if (reqPlayer==null)
		{
			return false;
		}
		{
			hour0=buf.readInt(36);
			minute0=buf.readInt(40);
			second0=buf.readInt(44);
			hour1=buf.readInt(48);
			minute1=buf.readInt(52);
			second1=buf.readInt(56);
			points0=buf.readShort(60);
			points1=buf.readShort(62);
		}
		agreed[0]=true;
		agreed[1]=true;
		// Start seat 1 gives the requester colour 0 and the opponent colour 1. Seat 2 reverses
		// that.
		reqPlayer.colorIndex=startSeat-1;
		reqPlayer.opponent().colorIndex=2-startSeat;
		canvas.players[canvas.getRedIndex()].points=points0;
		canvas.players[canvas.getBlackIndex()].points=points1;
		canvas.boardPanel.clearBoard();
		canvas.players[0].setupBoard();
		// Each triple is converted to seconds, so 0h10m5s gives 605. The first triple sets
		// timeRemaining and the second sets syncedTickCount on both sides.
		canvas.players[0].timeRemaining=(60*60*hour0+60*minute0+second0);
		canvas.players[0].syncedTickCount=(60*60*hour1+60*minute1+second1);
		canvas.players[0].clearMove(false);
		canvas.players[1].setupBoard();
		canvas.players[1].timeRemaining=(60*60*hour0+60*minute0+second0);
		canvas.players[1].syncedTickCount=(60*60*hour1+60*minute1+second1);
		canvas.players[1].clearMove(false);
		// A playing client keeps its own canReset. A spectator allows restart only when the
		// requester is side 0.
		initRound((!canvas.viewOnly)?canvas.canReset:(reqPlayer.side==0));
		if (!canvas.viewOnly)
			canvas.showMessage("双方重新开始本盘游戏!",2);
		return true;
	}

	/**
	 * Type 0x80004006 answers a 0x4006 new-game request, so newGameSent is cleared. Each time
	 * limit is split into hours, minutes and seconds: 3725 becomes 1, 2, 5. Scores are truncated
	 * to shorts.
	 */
	public final boolean sendRestart(int isMatch,int black,byte[] book,int reserved0,int reserved1,int score0,int score1)
	{
		newGameSent=false;
		int readPos=12,
				timeLimit0=timeLimits[1],
				timeLimit1=timeLimits[2];
		ByteBuffer request=new ByteBuffer(64);
		request.writeInt(0,0x80004006);
		request.writeInt(4,52);
		request.writeInt(8,isMatch);
		request.writeInt(12,black);
		request.writeBytes(16,book,book.length);
		request.writeInt(36,timeLimit0/3600);
		request.writeInt(40,(timeLimit0%3600)/60);
		request.writeInt(44,timeLimit0%60);
		request.writeInt(48,timeLimit1/3600);
		request.writeInt(52,(timeLimit1%3600)/60);
		request.writeInt(56,timeLimit1%60);
		request.writeShort(60,(short)score0);
		request.writeShort(62,(short)score1);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * Handled like a new-game request, except that no busy check or auto-answer happens first.
	 */
	private final boolean handleColorSwapRequest(ByteBuffer buf)
	{
		int readPos=12,
				nUsrType=0;
		nUsrType=buf.readInt(8);
		if (!canvas.isNetworkGame())
		{
			if (!canvas.viewOnly)
				canvas.createDialog(107,"对方请求交换颜色!您同意吗?",agreeOptions,nUsrType-1,-1);
			else if (nUsrType==canvas.players[1].playerId+1)
			{
				colorSwapRequested=true;
			}
			else if (nUsrType==canvas.players[0].playerId+1)
				canvas.busy=true;
		}
		return true;
	}

	public final boolean sendColorSwapRequest(int seatId)
	{
		ByteBuffer request=new ByteBuffer(12);
		request.writeInt(0,0x4000);
		request.writeInt(4,4);
		request.writeInt(8,seatId);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * A result of 1 is taken as acceptance. It re-syncs both clocks, hands activePlayer to the
	 * other side, and swaps colours.
	 */
	private final boolean handleColorSwapReply(ByteBuffer buf)
	{
		int readPos=8,
				nResult=0,
				nUsrType=0;
		nResult=buf.readInt(readPos);
		readPos+=4;
		nUsrType=buf.readInt(readPos);
		readPos+=4;
		if (nResult==1)
		{
			canvas.players[0].syncTime();
			canvas.players[1].syncTime();
		}
		if (activePlayer!=null&&nResult==1)
			activePlayer=activePlayer.opponent();
		if (!canvas.isNetworkGame()&&canvas.viewOnly)
			colorSwapRequested=false;
		if (!canvas.viewOnly)
		{
			// Outside network-game mode, a playing client shows the answer only while busy;
			// otherwise it returns before anything is swapped.
			if (!canvas.isNetworkGame()&&!canvas.busy)
				return true;
			canvas.createDialog(108,(canvas.isNetworkGame())?"双方同意交换颜色!":(nResult!=1)?"对方不同意交换颜色!":"对方同意交换颜色!",okOptions,nUsrType-1,nResult);
		}
		canvas.busy=false;
		if (nResult==1)
		{
			canvas.boardPanel.clearBoard();
			toggleSides(false);
			// After the swap, the local cursor is shown only if the local side now has colour 0.
			canvas.players[0].cursorVisible=(canvas.players[0].colorIndex==0);
			canvas.players[0].setupBoard();
			canvas.players[1].setupBoard();
			canvas.players[0].syncTime();
			canvas.players[1].syncTime();
		}
		return true;
	}

	public final boolean sendColorSwapReply(int seatId,int nReply)
	{
		ByteBuffer request=new ByteBuffer(16);
		request.writeInt(0,0x80004000);
		request.writeInt(4,4);
		request.writeInt(8,nReply);
		request.writeInt(12,seatId);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * An accepted draw outside network-game mode reports a zero-point result with each side's
	 * elapsed time (ticks minus timeRemaining). This happens before the gamePlaying check, so the
	 * result goes out even when no round is running.
	 */
	private final boolean handleDrawReply(ByteBuffer buf)
	{
		int readPos=8,
				nResult=0,
				nUsrType=0;
		nResult=buf.readInt(readPos);
		readPos+=4;
		nUsrType=buf.readInt(readPos);
		readPos+=4;
		drawOfferPending=false;
		if (!canvas.isNetworkGame()&&nResult==1)
		{
			byte[] redName=canvas.players[0].playerName.getBytes(),
					blackName=canvas.players[1].playerName.getBytes();
			sendResult(redName,blackName,0,0,canvas.players[0].ticks-canvas.players[0].timeRemaining,canvas.players[1].ticks-canvas.players[1].timeRemaining);
		}
		if (!gamePlaying)
		{
			return true;
		}
		if (canvas.viewOnly&&!canvas.isNetworkGame())
			drawRequested=false;
		if (!canvas.viewOnly)
		{
			canvas.createDialog(104,(canvas.isNetworkGame())?"双方同意和棋!":(nResult==1)?"对方同意和棋!":"对方不同意和棋!",okOptions,nUsrType,nResult);
		}
		canvas.busy=false;
		// An accepted draw swaps colours and ends the round.
		if (nResult==1)
		{
			toggleSides(true);
			stopGame();
		}
		return true;
	}

	public final boolean sendDrawReply(int seatId,int nReply)
	{
		drawSent=false;
		ByteBuffer request=new ByteBuffer(16);
		request.writeInt(0,0x80004004);
		request.writeInt(4,4);
		request.writeInt(8,nReply);
		request.writeInt(12,seatId);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * On acceptance, a pending selection is consumed. Otherwise the side of colour nUsrType-1
	 * becomes active.
	 */
	private final boolean handleTakeBackReply(ByteBuffer buf)
	{
		if (!gamePlaying)
		{
			return true;
		}
		int readPos=8,
				nResult=0,
				nUsrType=0;
		nResult=buf.readInt(readPos);
		readPos+=4;
		nUsrType=buf.readInt(readPos);
		readPos+=4;
		if (nResult==1)
		{
			if (selectionPending)
				selectionPending=false;
			else
				activePlayer=canvas.getPlayerByColor(nUsrType-1);
		}
		// Outside network-game mode, when the reply names a colour other than the current
		// player's, a spectator drops its stored request. A player returns early with the cursor
		// hidden unless the result is 2.
		if (!canvas.isNetworkGame()&&canvas.getCurrentPlayer().colorIndex+1!=nUsrType)
		{
			if (canvas.viewOnly)
				takeBackRequested=false;
			else if (nResult!=2)
			{
				canvas.players[0].cursorVisible=false;
				return true;
			}
		}
		if (!canvas.viewOnly)
			canvas.createDialog(102,(canvas.isNetworkGame())?"双方同意悔棋!":(nResult==1)?"对方同意悔棋!":"对方不同意悔棋!",okOptions,nUsrType-1,nResult);
		canvas.busy=false;
		// On acceptance, the named colour's last move is undone and the turn goes to the local
		// side only if that colour is its own.
		if (nResult==1)
		{
			canvas.getPlayerByColor(nUsrType-1).undoLastMove();
			if (nUsrType-1==canvas.players[0].colorIndex)
			{
				canvas.players[0].myTurn=true;
				canvas.players[0].cursorVisible=true;
			}
			else
			{
				canvas.players[0].myTurn=false;
				canvas.players[0].cursorVisible=false;
			}
			canvas.players[0].clearMove(false);
			canvas.players[1].clearMove(false);
		}
		canvas.showPreviousPanel();
		return true;
	}

	/**
	 * Unlike the other request packets, the requester id here is the int at offset 12.
	 */
	private final boolean handleTakeBackRequest(ByteBuffer buf)
	{
		if (!gamePlaying)
		{
			return true;
		}
		int readPos=12,
				nUsrType=0;
		nUsrType=buf.readInt(12);
		canvas.canUndo=(canvas.players[0].playerId!=nUsrType-1);
		if (hasPendingOpponentAction())
		{
			// While this side is busy, the request is answered at once with 2, addressed by the
			// requester's colour plus 1.
			sendTakeBackReply(canvas.getPlayerForSeat(nUsrType-1).colorIndex+1,2);
			return true;
		}
		if (!canvas.isNetworkGame())
		{
			if (!canvas.viewOnly)
			{
				canvas.createDialog(101,"对方请求悔棋!",agreeOptions,nUsrType-1,-1);
				takeBackSent=true;
			}
			else if (nUsrType==canvas.players[1].playerId+1)
				takeBackRequested=true;
			else if (nUsrType==canvas.players[0].playerId+1)
				canvas.busy=true;
		}
		return true;
	}

	/**
	 * True only while busy, outside network-game mode and not spectating. Three request handlers
	 * answer automatically in that case instead of prompting.
	 */
	private final boolean hasPendingOpponentAction()
	{
		return ((canvas.busy)&&(!canvas.isNetworkGame())&&(!canvas.viewOnly));
	}

	public final boolean sendTakeBackRequest(int seatId,int nAction)
	{
		canvas.canUndo=false;
		ByteBuffer request=new ByteBuffer(16);
		request.writeInt(0,0x4003);
		// This request carries two ints, so its length field is 8.
		request.writeInt(4,8);
		request.writeInt(8,seatId);
		request.writeInt(12,nAction);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * Answers each prompt shown to the user but not yet replied to, using the same value 2 the
	 * auto-answers send.
	 */
	public final void refuseOpenRequests()
	{
		if (takeBackSent)
			sendTakeBackReply(canvas.players[1].colorIndex+1,2);
		if (newGameSent)
			canvas.sendCommand(2);
		if (drawSent)
			sendDrawReply(canvas.players[1].playerId+1,2);
	}

	/**
	 * The int at 8 is the losing id plus 1. The loss is acknowledged, points are awarded, colours
	 * are swapped and the round stops, in that order.
	 */
	private final boolean handleLoss(ByteBuffer buf)
	{
		int readPos=8,
				nUsrType=0;
		if (canvas.viewOnly)
			canvas.players[0].generalCaptured=false;
		nUsrType=buf.readInt(8);
		canvas.getCurrentPlayer().sendAck(nUsrType);
		roundCounter=0;
		announceResult(nUsrType-1);
		stopGame();
		return true;
	}

	/**
	 * No request is sent in network-game mode. The id is written plus 1, matching how incoming
	 * handlers subtract 1.
	 */
	public final boolean sendLoss(int seatId)
	{
		if (canvas.isNetworkGame())
			return false;
		ByteBuffer request=new ByteBuffer(12);
		request.writeInt(0,0x4005);
		request.writeInt(4,4);
		seatId++;
		request.writeInt(8,seatId);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * Same layout as sendLoss, but the type is the high-bit reply type and the length field is 0.
	 */
	public final boolean sendGiveUp(int seatId)
	{
		System.out.println("into sendAckGiveUp..............................1");
		if (canvas.isNetworkGame())
			return false;
		ByteBuffer request=new ByteBuffer(12);
		request.writeInt(0,0x80004005);
		request.writeInt(4,0);
		seatId++;
		request.writeInt(8,seatId);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * A spectator sends the current player's result only once per session, while a player sends it
	 * on every packet.
	 */
	private final boolean handleGiveUp(ByteBuffer buf)
	{
		if (canvas.viewOnly)
		{
			if (!giveUpAcked)
			{
				canvas.getCurrentPlayer().sendResult();
				giveUpAcked=true;
			}
		}
		else
		{
			canvas.getCurrentPlayer().sendResult();
		}
		return true;
	}

	/**
	 * No request is sent in network-game mode. Each name is written into a 20-byte slot at 8 and
	 * 28, followed by points at 48 and 52 and times at 56 and 60. getBytes uses the platform
	 * charset.
	 */
	public final boolean sendResult(byte[] redName,byte[] blackName,int redPoints,int blackPoints,int tickA,int tickB)
	{
		System.out.println("into sendResult.......................");
		if (canvas.isNetworkGame())
		{
			return false;
		}
		ByteBuffer request=new ByteBuffer(64);
		request.writeInt(0,0x400C);
		request.writeInt(4,56);
		request.writeBytes(8,redName,redName.length);
		request.writeBytes(28,blackName,blackName.length);
		request.writeInt(48,redPoints);
		request.writeInt(52,blackPoints);
		request.writeInt(56,tickA);
		request.writeInt(60,tickB);
		return gameClient.sendRequest(request,-1);
	}

	public final boolean readPlayerNames(ByteBuffer buf)
	{
		String redName=buf.readStringMax(24,20);
		String blackName=buf.readStringMax(44,20);
		return true;
	}

	public final boolean readPlayerInfo(ByteBuffer buf)
	{
		String name=buf.readStringMax(8,20);
		String desc=buf.readStringMax(28,20);
		return true;
	}

	/**
	 * Clearing activePlayer stops both clocks until applyMove picks the next active side.
	 */
	public final boolean sendMove(int oldX,int oldY,int newX,int newY,int seatNumber,int timeUsed,int tickDelta,int opponentTimeUsed,int opponentTickDelta)
	{
		activePlayer=null;
		ByteBuffer request=new ByteBuffer(40);
		request.writeInt(0,0x4002);
		request.writeInt(4,28);
		request.writeShort(8,(short)oldX);
		request.writeShort(10,(short)oldY);
		request.writeShort(12,(short)newX);
		request.writeShort(14,(short)newY);
		request.writeInt(16,seatNumber);
		request.writeInt(20,timeUsed);
		request.writeInt(24,tickDelta);
		request.writeInt(28,opponentTimeUsed);
		request.writeInt(32,opponentTickDelta);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * The first move received marks both sides agreed and sets gameAccepted, which lets draw
	 * requests through. The seat at offset 16 is id+1.
	 */
	public final boolean handleMove(ByteBuffer buf)
	{
		agreed[0]=true;
		agreed[1]=true;
		gameAccepted=true;
		canvas.canForceBack=true;
		int readPos=8,
				nUsrType=0;
		nUsrType=buf.readInt(16);
		applyMove(nUsrType-1,buf.readShort(8),buf.readShort(10),buf.readShort(12),buf.readShort(14));
		PlayerSide reqPlayer=canvas.getPlayerForSeat(nUsrType-1);
		// The divisor is 1 only for a playing client outside network-game mode and 1000 otherwise.
		// For example, a spectator with ticks 600 and a value of 45000 gets 555.
		reqPlayer.timeRemaining=reqPlayer.ticks-buf.readInt(20)/((!canvas.viewOnly&&!canvas.isNetworkGame())?1:1000);
		reqPlayer.syncedTickCount=reqPlayer.tickCount-buf.readInt(24)/((!canvas.viewOnly&&!canvas.isNetworkGame())?1:1000);
		return true;
	}

	/**
	 * The waiting side has its move cleared, gets the turn and becomes the one whose clock runs,
	 * before the moving side's piece is moved.
	 */
	private final void applyMove(int nFrom,int oldX,int oldY,int newX,int newY)
	{
		PlayerSide waiting=canvas.getPlayerForSeat(1-nFrom);
		waiting.clearMove(true);
		waiting.myTurn=true;
		activePlayer=waiting;
		PlayerSide moving=canvas.getPlayerForSeat(nFrom);
		moving.movePiece(oldX,oldY,newX,newY);
		moving.myTurn=false;
	}

	/**
	 * The offsets match what handleStart reads: seat 8, name 12, two time triples 32 to 52, and
	 * scores 56 and 58.
	 */
	public final boolean sendStart(int seatId,byte[] nameBytes,int timeLeft,int syncedTicks,int redPoints,int blackPoints)
	{
		int readPos=12,
				timeLimit0=timeLimits[1],
				timeLimit1=timeLimits[2];
		ByteBuffer request=new ByteBuffer(60);
		request.writeInt(0,0x4001);
		request.writeInt(4,52);
		request.writeInt(8,seatId);
		request.writeBytes(12,nameBytes,nameBytes.length);
		request.writeInt(32,timeLimit0/3600);
		request.writeInt(36,(timeLimit0%3600)/60);
		request.writeInt(40,timeLimit0%60);
		request.writeInt(44,timeLimit1/3600);
		request.writeInt(48,(timeLimit1%3600)/60);
		request.writeInt(52,timeLimit1%60);
		request.writeShort(56,(short)redPoints);
		request.writeShort(58,(short)blackPoints);
		return gameClient.sendRequest(request,-1);
	}

	public final boolean handleStart(ByteBuffer buf)
	{
		int readPos=8,
				nSide=0,
				hour0=0,
				minute0=0,
				second0=0,
				hour1=0,
				minute1=0,
				second1=0;
		short score0=0,
				score1=0;
		String opponentName=null;
		nSide=buf.readInt(readPos);
		readPos+=4;
		opponentName=buf.readStringMax(readPos,20);
		readPos+=20;
		PlayerSide p=canvas.findPlayerByName(opponentName);
		if (p==null)
			return false;
		// A second start from the same side is ignored until both guards are cleared.
		if (resultReceived[p.side])
			return true;
		resultReceived[p.side]=true;
		{
			agreed[p.side]=true;
			// nSide 1 gives this side colour 0 and its opponent colour 1, and nSide 2 reverses
			// that.
			p.colorIndex=nSide-1;
			p.opponent().colorIndex=2-nSide;
			hour0=buf.readInt(32);
			minute0=buf.readInt(36);
			second0=buf.readInt(40);
			hour1=buf.readInt(44);
			minute1=buf.readInt(48);
			second1=buf.readInt(52);
			score0=buf.readShort(56);
			canvas.players[canvas.getRedIndex()].points=score0;
			score1=buf.readShort(58);
			canvas.players[canvas.getBlackIndex()].points=score1;
		}
		// The first start only clears the board and stops play. Later starts re-set both sides,
		// clear the guards and the alerts, and call beginRound.
		roundCounter++;
		if (roundCounter==1)
		{
			canvas.boardPanel.clearBoard();
		}
		else
		{
			p.colorIndex=nSide-1;
			p.setupBoard();
			p.opponent().colorIndex=2-nSide;
			p.opponent().setupBoard();
			resultReceived[0]=false;
			resultReceived[1]=false;
		}
		p.timeRemaining=(60*60*hour0+60*minute0+second0);
		p.syncedTickCount=(60*60*hour1+60*minute1+second1);
		if (roundCounter==1)
		{
			gamePlaying=false;
			// The alert is shown except on the first start of a network game, which only flags
			// drawAlert and, for a spectator, re-sets both boards.
			if (!firstTurn||!canvas.isNetworkGame())
			{
				p.showAlert();
			}
			else
			{
				firstTurn=false;
				p.drawAlert=true;
				p.repaintStatusIcon();
				if (canvas.viewOnly)
				{
					p.setupBoard();
					p.opponent().setupBoard();
				}
			}
		}
		else
		{
			canvas.players[0].drawAlert=false;
			canvas.players[1].drawAlert=false;
			if (!canvas.notPlaying)
				canvas.repaint();
		}
		if (roundCounter>1)
		{
			beginRound();
		}
		return true;
	}

	public final void onMessage(int code,String message)
	{
		canvas.createDialog(100,message,okOptions,-1,-1);
	}

	public final void onClosed()
	{
		canvas.createDialog(100,"网络连接已经断开，请点击确定进入大厅。",okOptions,-1,-1);
	}

	/**
	 * The first call only records the start time. Whole seconds go to consumeTime and the
	 * remainder carries over: from 5000 to 7300 consumes 2 with 300 left, then at 8100 the total
	 * is 1100, so 1 is consumed with 100 left. Exceptions are discarded.
	 */
	public final synchronized void onTick(long now)
	{
		if (startTime==0)
			startTime=now;
		try
		{
			if (now-startTime+partialMillis>1000)
			{
				consumeTime(((now-startTime+partialMillis)/1000));
				partialMillis=((now-startTime+partialMillis)%1000);
				startTime=now;
			}
		}
		catch(Exception err)
		{
		}
	}

	/**
	 * Steps above 100000 seconds are dropped entirely. Otherwise pings follow whole 30-second
	 * blocks: a counter of 28 plus 5 pings once and leaves 3.
	 */
	public final void consumeTime(long seconds)
	{
		if (seconds>100000)
		{
			return;
		}
		keepAliveCounter+=seconds;
		//ping the server every 30 seconds
		if (keepAliveCounter/30>0)
		{
			gameClient.sendPing();
			keepAliveCounter%=30;
		}
		if (activePlayer!=null&&gamePlaying)
			activePlayer.tick(seconds);
	}

	/**
	 * Flips both colour indexes, reveals pieces for spectators, and gives players[0] the turn only
	 * if it now has colour 0.
	 */
	public final void toggleSides(boolean clearBoard)
	{
		PlayerSide p=null;
		for (int i=0;i<2;i++)
		{
			p=canvas.players[i];
			p.colorIndex=((p.colorIndex==1)?0:1);
			if (canvas.viewOnly)
				p.setPiecesVisible(true);
			p.clearMove(false);
		}
		canvas.players[0].myTurn=canvas.players[0].colorIndex==0;
	}

	private final void beginRound()
	{
		initRound(true);
	}

	/**
	 * Resets the per-round flags and opened-prompt flags, starts the red side's clock, and empties
	 * the move history. restartEnabled becomes canReset.
	 */
	private final void initRound(boolean restartEnabled)
	{
		{
			canvas.canForceBack=false;
			gamePlaying=true;
			gameAccepted=false;
			ready=true;
			drawOfferPending=false;
			canvas.canUndo=true;
			canvas.canDraw=true;
			canvas.canReset=restartEnabled;
			canvas.gameEnded=false;
			resultReceived[0]=false;
			resultReceived[1]=false;
			takeBackSent=false;
			newGameSent=false;
			drawSent=false;
			canvas.players[0].timedOut=false;
		}
		canvas.players[0].resetCursor();
		if (!canvas.isNetworkGame())
			canvas.players[0].cursorVisible=(canvas.players[0].colorIndex==0);
		activePlayer=canvas.players[canvas.getRedIndex()];
		canvas.players[0].myTurn=(canvas.players[0].colorIndex==0);
		canvas.boardPanel.moveHistory.removeAllElements();
	}

	/**
	 * Stops every clock by clearing activePlayer and zeroes the start counter so the next start
	 * packet is treated as a first one.
	 */
	public final void stopGame()
	{
		gamePlaying=false;
		activePlayer=null;
		roundCounter=0;
		if (!canvas.isNetworkGame())
			canvas.players[0].cursorVisible=false;
		canvas.boardPanel.moveHistory.removeAllElements();
		canvas.gameEnded=false;
	}

	/**
	 * Accepting hides the local cursor. The take-back debt is cleared in every case.
	 */
	public final boolean sendTakeBackReply(int seatId,int nReply)
	{
		takeBackSent=false;
		if (nReply==1)
		{
			canvas.players[0].cursorVisible=false;
		}
		ByteBuffer request=new ByteBuffer(16);
		request.writeInt(0,0x80004003);
		request.writeInt(4,4);
		request.writeInt(8,nReply);
		request.writeInt(12,seatId);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * seatId is the losing id. The text names the loser, or says the local player lost; a timeout
	 * overrides it. Each side other than the loser gains one point, and the red side's line comes
	 * first.
	 */
	private final void announceResult(int seatId)
	{
		PlayerSide p=canvas.getCurrentPlayer(),
				p2;
		String message=(canvas.isNetworkGame())?describeOutcome((p.playerId==seatId)?p:p.opponent()):(p.playerId==seatId)?"您输了!\n":describeOutcome(p.opponent());
		if (canvas.players[0].timedOut)
			message="由于超时,您输了!\n";
		// The red side is players[0] if its colour is 0, otherwise players[1].
		p2=canvas.players[(canvas.players[0].colorIndex==0)?0:1];
		awardWinPoint(p2,seatId);
		message+="红方["+p2.playerName+"]: "+p2.points+"\n";
		p2=canvas.players[(canvas.players[0].colorIndex==0)?1:0];
		awardWinPoint(p2,seatId);
		message+="黑方["+p2.playerName+"]: "+p2.points;
		canvas.showMessage(message,1);
		toggleSides(true);
		canvas.gameEnded=false;
	}

	private final String describeOutcome(PlayerSide p)
	{
		return ((p.colorIndex==0)?"红方":"黑方")+"["+p.playerName+"]输了!\n";
	}

	private final void awardWinPoint(PlayerSide p,int seatId)
	{
		// For example, with the loser's id 1, the side with id 0 gains a point and the side with
		// id 1 stays unchanged.
		p.points+=(p.playerId==seatId)?0:1;
	}

	public final void setPendingSelection(PlayerSide who)
	{
		selectionPending=true;
		activePlayer=who;
	}

	public final boolean sendDrawRequest(int seatId)
	{
		drawOfferPending=true;
		canvas.canDraw=false;
		ByteBuffer request=new ByteBuffer(12);
		request.writeInt(0,0x4004);
		request.writeInt(4,4);
		request.writeInt(8,seatId);
		return gameClient.sendRequest(request,-1);
	}

	/**
	 * Requests arriving with no round running or before the first move are refused with 2. While
	 * busy, the request is agreed to only if this side's own draw offer is pending.
	 */
	private final boolean handleDrawRequest(ByteBuffer buf)
	{
		if (!gamePlaying)
		{
			sendDrawReply(canvas.players[1].playerId+1,2);
			return true;
		}
		int readPos=12,
				nUsrType=0;
		nUsrType=buf.readInt(8);
		canvas.canDraw=(canvas.players[0].playerId!=nUsrType-1);
		if (!gameAccepted)
		{
			sendDrawReply(canvas.players[1].playerId+1,2);
			return true;
		}
		if (hasPendingOpponentAction())
		{
			sendDrawReply(canvas.players[1].playerId+1,(drawOfferPending)?1:2);
			return true;
		}
		if (!canvas.isNetworkGame())
		{
			if (!canvas.viewOnly)
			{
				canvas.createDialog(103,"对方请求和棋!您同意吗?",agreeOptions,nUsrType-1,-1);
				drawSent=true;
			}
			else if (nUsrType==canvas.players[1].playerId+1)
				drawRequested=true;
			else if (nUsrType==canvas.players[0].playerId+1)
				canvas.busy=true;
		}
		return false;
	}
}

/*
 * Implements a game table's chat screen: a read-only log form, a speech form with pickers for
 * target, stock phrase and past sentence, and a user list, all handled by one command listener.
 * Network work goes through ChatService. setSession stores the server, room id and watched-player
 * bytes, and startConnect starts a CallbackThread with this object as listener. onEvent, the
 * ValueListener callback, clears the lists, calls service.connect and records the result in state.
 * ChatService pushes incoming lines and user changes back through appendChat, addUser and
 * removeUser, and sendSpeech checks state before calling service.sendText.
 */
package chat;

import game.BoardCanvas;
import game.GameRecord;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import pub.CallbackThread;
import pub.Session;
import pub.UiHelper;
import pub.Util;
import pub.ValueListener;

/**
 * 聊天室界面
 */
public final class ChatRoom extends Form implements CommandListener, ItemStateListener, ValueListener
{
    /**
     * 声明窗口的GUI对象（Command列表, TextField等）
     */
    private Display display;
    /**
     * Read by ChatService to signal new messages, and shown again when leaving the chat log with
     * the back command.
     */
    public BoardCanvas game;
    
    private ChatService service;
    
    private Session server;
    private int chatId;
    /**
     * Private copy of the watched player's name bytes, passed on to ChatService.connect and
     * included in the login packet.
     */
    private byte[] watchedName;
    
    private CallbackThread loginThread;
    
    private Image watchIcon;
    private Image playingIcon;
    private static final int CONNECTING = 1;
    private static final int FAILED = 2;
    private static final int CONNECTED = 3;
    private static final int CLOSED = 4;
    /**
     * Starts at 0, which matches none of the constants above, so sendSpeech treats a room that
     * never connected like a closed one.
     */
    private int state;	// 表示聊天状态, 用于断线重连, 连接中, 等待
    
    /**
     * 用户列表窗口相关的对象
     */
    private List userList;
    // 查看聊天室成员命令
    private Command viewCommand;
    
    /**
     * 聊天室窗口相关的对象
     */
    // 所有人
    private String allTarget = "所有人";
    /**
     * Holds at most 150 characters; appendChat uses the same limit when trimming old lines.
     */
    private TextField chatLog;
    private TextField speechField;
    private Command speakCommand;
    private Command backCommand;
    /**
     * 说话窗口相关对象
     */
    private Form speechForm;
    private ChoiceGroup phraseGroup;
    private ChoiceGroup targetGroup;
    private ChoiceGroup historyGroup;
    private Command sendCommand;
    private Command userListCommand;
    private Command helpCommand;
    
    public ChatRoom(Display display, BoardCanvas game)
    {
		super("聊天室- 聊天记录");
		this.display = display;
		this.game = game;
		initUi();
		
		service = new ChatService(this);
    }
    
    /**
     * 初始化聊天室
     */
    private void initUi()
    {
    	// -------------------初始化聊天记录窗口---------------------------
    	loadImages();
    	// The log is an uneditable TextField stretched to the screen width so it can act as a
    	// scrolling text area.
    	chatLog = new TextField(null, null, 150, TextField.ANY | TextField.UNEDITABLE);
    	chatLog.setPreferredSize(UiHelper.screenWidth, getHeight());
    	append(chatLog);
		
		// 初始化Command
		backCommand = new Command("返回", Command.SCREEN, 2);
		addCommand(backCommand);
		speakCommand = new Command("说话", Command.SCREEN, 1);
		addCommand(speakCommand);
		setCommandListener(this);
    	
    	// -------------------初始化说话窗口---------------------------
		speechForm = new Form("聊天室- 说话");
		
		// Index 0 is always the "所有人" entry that clearUsers re-adds, and user names follow in the
		// order addUser appends them.
		targetGroup = new ChoiceGroup("聊天对象:", Choice.POPUP);
		speechForm.append(targetGroup);
	
		// 常用语句
		phraseGroup = new ChoiceGroup("常用语句:", Choice.POPUP, ChatService.phrases, null);
		speechForm.append(phraseGroup);
	
		// 说过的话
		historyGroup = new ChoiceGroup("说过的话:", Choice.POPUP);
		speechForm.append(historyGroup);
	
		speechField = new TextField("输入聊天语:", null, 150, TextField.ANY);
		speechForm.append(speechField);
	
		// 初始化Command
		sendCommand = new Command("发送", Command.SCREEN, 0);
		speechForm.addCommand(sendCommand);
		// backCommand is shared by all three screens; commandAction tells them apart by the
		// Displayable it receives.
		speechForm.addCommand(backCommand);
	
		userListCommand = new Command("用户列表", Command.SCREEN, 3);
		speechForm.addCommand(userListCommand);
	
		helpCommand = new Command("帮助", Command.SCREEN, 4);
		speechForm.addCommand(helpCommand);
	
	    speechForm.setCommandListener(this);
		speechForm.setItemStateListener(this);
		
		// -------------------初始化用户列表窗口---------------------------
		viewCommand = new Command("查看", Command.SCREEN, 1);
	
		// An IMPLICIT list, so pressing select raises List.SELECT_COMMAND, which commandAction
		// handles like the view command.
		userList = new List("聊天室- 用户列表", Choice.IMPLICIT);
		// 初始化Command
		userList.addCommand(viewCommand);
		userList.addCommand(backCommand);
		userList.setCommandListener(this);
    }
    
    /**
     * 加载图片
     * @return 是否加载成功
     */
    private final boolean loadImages()
    {
		// If either image fails to load, the exception is only logged and the failed icon stays
		// null; addUser then passes that null image to the list.
		boolean result = false;
		
		try
		{
		    watchIcon = Image.createImage("/watch.png"); 
	            playingIcon = Image.createImage("/playing.png"); 
	            result = true;
		}
		catch (Exception ex)
		{
		    System.out.println("ChatView LoadImage exception");
		}
		
		return result;
    }
    
	/**
	 * The name bytes are copied so later changes to the caller's array do not reach the next
	 * login.
	 */
	public final void setSession(Session server, int chatId, byte[] data)
	{
		this.server = server;
		this.chatId = chatId;
		if (data != null)
		{
			watchedName = new byte[data.length];
			System.arraycopy(data, 0, watchedName, 0, data.length);
		} 
		else
		{
			watchedName = null;
		}
	}
	
	public final void startConnect()
	{
		loginThread = new CallbackThread(this, 0, null);
		loginThread.start();
	}
	
	/**
	 * With true, the room is first fully closed (users cleared, socket closed, state CLOSED) and
	 * then a new connect thread is started; with false it only closes.
	 */
	public final void reconnect(boolean connectAgain)
	{
		if (connectAgain)
		{
			reconnect(false);
			startConnect();
		} 
		else
		{
			clearUsers();
			service.close();
			state = CLOSED;
		}
	}
	
	public final void onEvent(int event, Object param)
	{
		// A second connect request that arrives while one is in progress is dropped, so two logins
		// never run at once.
		if (CONNECTING == state)
			return;
		
		state = CONNECTING;
		
		clearUsers();
		// connect is synchronous and returns only after the login reply has been parsed, so state
		// is CONNECTED only when a user list was received.
		if (service.connect(server, chatId, watchedName))
			state = CONNECTED;
		else
			state = FAILED;
	}
	
	/**
	 * Routes the commands of all three screens. The back command moves up one level: user list to
	 * speech form, speech form to chat log, chat log to the game canvas.
	 */
	public final void commandAction(Command cmd, Displayable s)
	{
		game.notifyUpdate();
		
		// 说话-->弹出说话的窗口
		if (cmd == speakCommand)
		{
		    display.setCurrent(speechForm);
	    	return;
		} // 返回-->返回上级界面
		else if (cmd == backCommand)
		{
		    if (s == this) // ChatRoom
		    {
				if (game != null)
				{
				    display.setCurrent(game);
		    	    game.onChatEvent(2);
		    	}
		    } // Speak
		    else if (s == speechForm)
		    {
				 display.setCurrent(this);
		    } // UserList
		    else if (s == userList)
			{
				display.setCurrent(speechForm);
			}
			return;
		} // 发送-->把在speechForm上输入的语句发送出去
		else if (cmd == sendCommand)
		{
		    // The form returns to the log only after a successful send; on failure the speech form
		    // stays open.
		    if (sendSpeech())
		    {
			    // 返回聊天主界面
		    	display.setCurrent(this);
		    }

			// 不管发送的语句是否成功,都要清空输入栏
			speechField.setString("");
	    	return;
		} // 用户列表-->弹出用户列表的窗口
		else if (cmd == userListCommand)
		{
		    display.setCurrent(userList);
	    	return;
		} // 帮助-->弹出此功能的帮助信息窗口
		else if (cmd == helpCommand)
		{
			final String desp = "在聊天室可与同一游戏桌上的玩家互相交流.\n \n按钮菜单功能一览:\n发送:发送输入的聊天语\n常用语句:选择常用语\n聊天对象:选择此次说话的对象\n说过的话:选择说过的话\n用户列表:查看同一聊天室的用户和详细信息\n帮助:显示此帮助信息\n返回:返回上级界面";
			Util.showHelp(desp, "聊天室- 帮助");
		    return;
		} // 查看-->按选择处理
		else if (cmd == viewCommand)
		{
			// Shares the selection code below, so the view command and an implicit list selection
			// show the same details.
			commandAction(List.SELECT_COMMAND, s);
			return;
		} // 选择
		else if (cmd == List.SELECT_COMMAND)
		{
		    	System.out.println("List.SELECT_COMMAND");
		    
			// 显示所选用户的信息
			if (s == userList)
			{
			    int i = userList.getSelectedIndex();
			    if (-1 == i)
			    {
					return;
			    }
	
			    GameRecord u = findUser(userList.getString(i));
			    if (null == u)
			    {
					return;
			    }

			    // Room info is parsed from the user's name bytes on first view and cached in the
			    // record, so later views reuse it.
			    if (null == u.roomInfo)
				{
					u.roomInfo = game.parseRoomMessage(u.nameBytes);
				}
			    if (null == u.roomInfo)
				{
					return;
				}
				
			    String info = null;
			    // Users who watch another player get an extra line naming that player; players get
			    // none.
			    if (u.watchedName != null && u.watchedName.length() > 0)
			    {
					info = new StringBuffer().append("旁观:").append(u.watchedName).toString();
			    }
			    Util.showUser(u.roomInfo, u == service.self, info);
			}
		}
    }
	
	public final void itemStateChanged(Item choice)
	{
		if (choice == phraseGroup || choice == historyGroup)
		{
		    // Choosing a phrase or a past sentence replaces whatever is in the input field.
		    ChoiceGroup list = (ChoiceGroup)choice;
		    int i = list.getSelectedIndex();
		    if (-1 == i)
			{
				return;
			}
		    speechField.setString(list.getString(i));
		}
    }
	
	// 聊天记录追加内容, 超出最大字符数时丢弃最早的行
	public final void appendChat(String add)
	{
	    	int i = 0;
	    	
	    	// Trimming rule: if the new text exceeds 150 characters, only its last 150 are kept.
	    	// If old plus new is under 150, it is appended. Otherwise whole leading lines are
	    	// dropped until the rest fits.
	    	String s = chatLog.getString();
		
		try
		{
		    	// 首先确定添加的string的长短
		    	int addLength = add.length();
		    	int j = s.length();
		    	if (addLength > 150)
		    	{
		    	    // 超长文本只保存末尾的最大字符数
		    	    chatLog.setString(add.substring(addLength - 150));
	    		    return;
		    	}
		    	if (addLength + j < 150)
		    	{
		    	    chatLog.insert(add, j);
	    		    return;
		    	}
		    	
    			// 向后寻找'\n', 直到剩余内容加上新内容不超过最大字符数
		    	do
		    	{
		    	    // Example: log length 140, new text 20, first newline at index 9: 140-9-1+20 =
		    	    // 150, which fits, so the log becomes characters 10..139 followed by the new
		    	    // text. The search starts at index 1, so a newline at index 0 is never a cut
		    	    // point.
		    	    i = s.indexOf('\n', i + 1);
		    	    if (-1 == i)
		    	        break;
		    	    if (j - i - 1 + addLength <= 150)
		    	    {
		    	        s = s.substring(i + 1, j);
		    	        break;
		    	    }
		    	} while (i != -1);
		    	
		    	String buffer;
		    	// No cut point leaves enough room, so the whole old log is discarded and only the
		    	// new text remains.
		    	if (-1 == i)
		    	    buffer = add;
		    	else
		    	    buffer = new StringBuffer().append(s).append(add).toString();
		    	chatLog.setString(buffer);
		    	return;
		}
		catch (Exception e)
		{
		    // Any exception from the TextField is swallowed and the line is not shown.
		    return;
		}
	}
	
    // client--->server 发送说话语句
    private final boolean sendSpeech()
    {
    	String title = "聊天室- 提示信息";
    	String message = "聊天室没有连接";
		
		// Guest logins are refused before the connection state is checked.
		if (Util.guestLogin)
		{
			Util.showInfo(title, "您是用来宾身份登录的,只能看别人说话,如果您要说话必须注册一个用户名");
			return false;
		}
		
		// 发送聊天语前要检测聊天室是否处于连接中
		if (state != CONNECTED)
		{
			// A FAILED state also triggers a reconnect. CONNECTING only asks the user to wait, and
			// any other state shows the default not-connected message.
			switch (state)
			{
			case CONNECTING:
				message = "正在连接聊天服务器,请稍后再试...";
				break;
			case FAILED:
				message = "与聊天服务器失去连接,正在重新连接,请稍后再试...";
				reconnect(true);
				break;
			default:
				break;
			}
			Util.showInfo(title, message);
			return false;
		}
	
		// 取聊天语
		String sentence = speechField.getString();
		// 未输入语句就直接返回
		if (0 == sentence.length()) return false;
		// 取聊天对象
		String target;
		int j = targetGroup.getSelectedIndex();
		if (-1 == j)
		    target = "";
		else
		    target = targetGroup.getString(j);
	
		// 如果聊天对象为"所有人"的话，只发送语句; 否则在语句前加上"对象,"
		String chat;
		// Example: target "player1" with sentence "hi" sends "player1,hi"; the history keeps only
		// "hi".
		if (target.compareTo(allTarget) == 0)
		    chat = sentence;
		else
		    chat = new StringBuffer().append(target).append(",").append(sentence).toString();
	
		// The history is updated only after a successful send, so failed sentences are not offered
		// again.
		boolean stat = service.sendText(chat);
		if (false == stat)
		{
			Util.showInfo(title, "与聊天服务器失去连接,正在重新连接,请稍后再试...");
		}
		else
		    addHistory(sentence);
		
		return stat;
    }
    
    public final void addUser(GameRecord user)
    {
    	boolean watcher = false;	// 旁观标识
    	// A non-empty watched name marks a spectator and picks the watch icon; null or empty means
    	// a player icon.
    	if (user.watchedName != null && user.watchedName.compareTo("") != 0)
    		watcher = true;
	// The same name goes to the list and to the target picker, so removeUser can delete it from
	// both by name.
	userList.append(user.playerName, watcher ? watchIcon : playingIcon);
	targetGroup.append(user.playerName, null);
    }
    
    public final void removeUser(GameRecord user)
    {
	removeChoice(userList, user.playerName);
	removeChoice(targetGroup, user.playerName);
    }
    
    /**
     * Linear search that deletes only the first entry whose text equals key; it returns false and
     * leaves the choice unchanged when there is none.
     */
    private final boolean removeChoice(Choice s, String key)
    {
    	boolean result = true;
	
	int i = s.size();
	int j = 0;
	while (j < i)
	{
	    	if (s.getString(j).compareTo(key) == 0)
	    	{
	    		break;
	    	}
	    	
	    	j++;
	}
	if (j < i)
	    s.delete(j);
    	else
	    result = false;
    	
    	return result;
    }
    
    /**
     * Returns the first record in service.users with that player name, so with duplicate names
     * only the earliest is found; null entries are skipped.
     */
    private final GameRecord findUser(String key)
	{
	    	if (null == key) return null;
		
		for (int i = 0; i < service.users.size(); i++)
		{
	    	GameRecord u = (GameRecord)service.users.elementAt(i);
		    if (null == u)
		    	continue;
	    	if (u.playerName.compareTo(key) == 0)
	    	{
                return u;
	    	}
		}
		
		return null;
	}
    
	private final void addHistory(String s)
	{
		if (null == s) return;
	
	    boolean match = false;
	    // An exact duplicate returns at once, so the list is neither trimmed nor reordered.
	    int i = historyGroup.size() - 1;
	    for (; i >= 0; i--)
	    {
	    	if (s.compareTo(historyGroup.getString(i)) == 0)
	    	{
	    		match = true;
	    		return;
	    	}
	    }
	    // 历史语句只记录没有重复的最近几条语句
	    if (historyGroup.size() > 8)
		    historyGroup.delete(0);
	
	    // The oldest entry is dropped when the list holds more than 8, so at most 9 distinct
	    // sentences are kept.
	    if (false == match)
	    {
		historyGroup.append(s, null);
	    }
	}
    
    private final void clearUsers()
    {
		// Deletes from the end so the remaining indexes stay valid while deleting.
		for (int i = userList.size(); i > 0; )
		    userList.delete(--i);
	
		// The target picker is reset to the single "所有人" entry and the log is emptied, so a
		// reconnect starts from a clean room.
		targetGroup.deleteAll();
		targetGroup.append(allTarget, null);
		chatLog.setString("");
    }
}

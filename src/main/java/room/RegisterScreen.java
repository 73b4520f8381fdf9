/*
 * Registration form for a new account, filled in by hand or generated from the phone's IMEI. A
 * command validates the input, shows a wait message and hands off through CallbackThread to
 * onEvent. onEvent fills a 100 byte request, opens a fresh GameClient to the room controller's
 * current server and reads the reply. A successful reply stores the returned credentials in the
 * session and the login form, then shows a success page. Its OK returns to the previous screen
 * and, when a room controller is present, continues with server selection.
 */
package room;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.ByteBuffer;
import pub.CallbackThread;
import pub.GameClient;
import pub.GameListener;
import pub.Util;
import pub.ValueListener;

public final class RegisterScreen implements CommandListener, GameListener, ValueListener {
	private Form form = null;
	private TextField userNameField;
	private TextField nickNameField;
	private TextField passwordField;
	private TextField confirmPasswordField;
	private ChoiceGroup genderChoice;
	private String[] genderOptions = { "男", "女" };
	private Command okCommand;
	private Command backCommand;
	private Command autoRegisterCommand;
	private Command helpCommand;
	private GameClient connection;
	private GLWorld game;
	private LoginForm loginForm;
	private Displayable previousScreen;
	private String helpText = null;
	private RoomController roomController = null;
	private Form successForm;

	public RegisterScreen(GLWorld midlet, LoginForm loginForm, RoomController roomController,
			Displayable previousScreen) {
		this.game = midlet;
		this.loginForm = loginForm;
		this.previousScreen = previousScreen;
		this.roomController = roomController;
		this.buildForm();
	}

	public final void show() {
		this.game.display.setCurrent(this.form);
	}

	private final void buildForm() {
		this.form = new Form("注册新用户");
		form.append(this.userNameField = new TextField("用户名:", null, 19, TextField.ANY));
		form.append(this.nickNameField = new TextField("昵称:", null, 19, TextField.ANY));
		form.append(this.passwordField = new TextField("密码:", null, 15, TextField.ANY));
		form.append(this.confirmPasswordField = new TextField("密码确认:", null, 15, TextField.ANY));
		form.append(this.genderChoice = new ChoiceGroup("性别:", Choice.EXCLUSIVE, this.genderOptions, null));
		// All four commands share type OK and differ only by priority; commandAction tells them
		// apart by identity.
		this.okCommand = new Command("确定 ", Command.OK, 1);
		form.addCommand(this.okCommand);
		this.backCommand = new Command("返回", Command.OK, 2);
		form.addCommand(this.backCommand);
		this.autoRegisterCommand = new Command("自动注册", Command.OK, 3);
		form.addCommand(this.autoRegisterCommand);
		this.helpCommand = new Command("帮助", Command.OK, 4);
		form.addCommand(this.helpCommand);
		form.setCommandListener(this);
	}

	private final boolean sendRegisterRequest(ByteBuffer pkt) {
		connection = new GameClient();
		connection.setListener(this);
		if (!connection.connect(roomController.currentServer,false)) {
			showError("连接注册服务器失败,请重试!");
			return false;
		}
		// A false result from sendRequest is reported as a timeout. On this path and after the
		// reply is handled, the connection is closed and cleared.
		if (!connection.sendRequest(pkt,-2147483626)) {
			showError("等待注册消息时超时");
			connection.close();
			connection = null;
			return false;
		}
		handleRegisterResponse(connection.response);
		connection.close();
		connection = null;
		return true;
	}

	private final boolean handleRegisterResponse(ByteBuffer response) {
		// Reply layout: a zero int at offset 8 means failure, with the error text at 12. Otherwise
		// the account name, nickname and password are strings at 12, 32 and 52, twenty bytes apart
		// like the request fields.
		if (0 == response.readInt(8)) {
			showError(response.readString(12));
			return false;
		}
		String str = "祝贺您注册成为星海用户，请记住您的用户名和密码。\n注册信息如下：\n用户名：";
		String accountName = response.readString(12);
		str += accountName;
		str += "\n昵称：";
		str += response.readString(32);
		str += "\n密码：";
		String password;
		str += ( password = response.readString(52) );
		// Credentials are stored encoded and rememberLogin is set, so the session keeps this
		// account.
		Util.session.setAccountName(Util.encodeString(accountName));
		Util.session.setPassword(Util.encodeString(password));
		Util.session.rememberLogin=true;
		if (this.loginForm != null) {
			this.loginForm.setCredentials(accountName, password);
		}
		(this.successForm = new Form("注册用户成功")).append(str);
		// okCommand is reused on the success page; commandAction checks which displayable fired it
		// to choose between submitting and leaving.
		this.successForm.addCommand(this.okCommand);
		this.successForm.setCommandListener(this);
		game.display.setCurrent(successForm);
		return true;
	}

	private final boolean fillRegisterRequest(ByteBuffer pkt, boolean autoRegister) {
		int startIndex = 4;
		// A fixed header fills offsets 0 to 18 and the payload starts at 20. The mode short is 2
		// for automatic and 0 for manual, and the gender short is 1 when the first option is
		// chosen, else 0.
		pkt.writeInt(0, 0x16);
		pkt.writeInt(startIndex, 0x5c);
		pkt.writeInt(8, Integer.MIN_VALUE);
		pkt.writeShort(12, (short) 0x03a8);
		pkt.writeShort(14, (short) 0x11);
		pkt.writeShort(16, (short) (autoRegister ? 2 : 0));
		pkt.writeShort(18, (short) (this.genderChoice
				.getSelectedIndex() == 0 ? 1 : 0));
		if (autoRegister) {
			// Automatic registration sends only the IMEI at offset 20, or no payload when the
			// phone.imei property is absent. The text fields are ignored.
			String imei;
			if ((imei = System.getProperty("phone.imei")) != null) {
				byte[] bytes = Util.encodeString(imei);
				pkt.writeBytes(20, bytes, bytes.length);
			}
			return true;
		}
		String accountName = this.userNameField.getString();
		byte[] bytes = Util.encodeString(accountName);
		// Manual payload slots are 20 bytes apart: account name at 20, nickname at 40, password at
		// 60.
		pkt.writeBytes(startIndex = 20, bytes, bytes.length);
		String nickName = this.nickNameField.getString();
		// The nickname must encode to at most 19 bytes. When it is longer, onEvent returns early
		// and nothing is sent.
		if ((bytes = Util.encodeString(nickName)).length >= 20) {
			this.showError( "昵称长度不能超过20个英文字符或者9个中文字符。");
			return false;
		}
		pkt.writeBytes(startIndex += 20, bytes, bytes.length);
		String password = this.passwordField.getString();
		bytes = Util.encodeString(password);
		pkt.writeBytes(startIndex += 20, bytes, bytes.length);
		return true;
	}

	private final boolean submit(boolean autoRegister) {
		// Only manual registration is checked here. The name and password go through the Util
		// rules, then the password is compared with its confirmation, all in lower case.
		if (!autoRegister) {
			String accountName = this.userNameField.getString();
			accountName = accountName.toLowerCase();
			String msg;
			if ((msg = Util.checkUsername(accountName, true)) != null) {
				showError(msg);
				return false;
			}
			String password = this.passwordField.getString();
			password = password.toLowerCase();
			if ((msg = Util.checkPassword(password, true)) != null) {
				showError(msg);
				return false;
			}
			String confirmPassword = this.confirmPasswordField.getString();
			confirmPassword = confirmPassword.toLowerCase();
			if (password.compareTo(confirmPassword) != 0) {
				showError("密码与密码确认不符，请重新输入密码!");
				return false;
			}
		}
		Util.showMessage(null, "正在注册星海用户，请稍候...", 3,null);
		// Id 1 marks automatic and 0 manual; onEvent turns any positive id into the automatic
		// flag.
		new CallbackThread(this, autoRegister ? 1 : 0,null).start();
		return true;
	}

	public final void onEvent(int id, Object notify) {
		int autoRegister = id > 0 ? 1 : 0;
		ByteBuffer pkt = new ByteBuffer(100);
		if (!(this.fillRegisterRequest(pkt, autoRegister != 0))) {
			return;
		}
		this.sendRegisterRequest(pkt);
	}

	private final void showError(String text) {
		Util.showMessage("注册用户错误", text, 1, this.form);
	}

	public final void commandAction(Command c, Displayable pageRef) {
		if (c == this.okCommand) {
			if (pageRef != this.successForm) {
				this.submit(false);
			}else{
				this.game.display.setCurrent(this.previousScreen);
				// After a successful registration with a room controller present, guest mode is
				// cleared before calling onServerSelected(true).
				if(this.roomController!=null){
					 Util.guestLogin = false;
	                 this.roomController.onServerSelected(true);
				}
			}
		} else if(c == this.backCommand){
			this.game.display.setCurrent(this.previousScreen);
		}else if (c == this.autoRegisterCommand) {
			this.submit(true);
		}else if (c == this.helpCommand) {
			if (this.helpText == null) {
				this.helpText = new String(
						"手工注册：\n填入您要注册的用户名，昵称，密码和验证密码(重复输入密码)，按[确定]按钮进行注册。\n自动注册:\n根据手机标识自动生成唯一的用户名。\n "
						+ "\n注册成功后会返回星海游戏用户名和密码，点击[确定]按钮自动切换到登录界面。");
			}
			Util.showHelp(this.helpText, "注册帮助");
		}
	}

	public final boolean onPacket(int msgType, ByteBuffer response) {
		// The reply is read from connection.response once sendRequest returns, so packets
		// delivered here are only acknowledged.
		return true;
	}

	public final void onMessage(int msgType, String msg) {
	}

	public final void onClosed() {
		Util.showMessage("与服务器失去联系，可能是网络连接断了。");
	}

	public final void onTick(long timestamp) {
	}
}

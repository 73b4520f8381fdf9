package room;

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

///////////////////////////////////////////////////////////////////////////////////////////
//     Class RegisterMemberForm
//     user register member form

public final class RegisterMemberForm  extends Form
	implements CommandListener, GameListener, ValueListener{

	private TextField usernameField;
	private TextField passwordField;
	private TextField cardNumberField;
	private TextField cardPasswordField;

	private Command registerCommand;
	private Command backCommand;

	private GLWorld midlet;
	private LoginForm loginForm;

	//form shown when register successfully
	private Form successForm;
	private Command okCommand;

	private Displayable returnScreen; //return screen
	private GameClient client; //game client
	private RoomController roomController; //server config

	public RegisterMemberForm(GLWorld midlet, LoginForm loginForm, RoomController roomController, Displayable returnScreen)
	{
		// The constructor builds the whole form, so the fields exist before setCredentials can be
		// called.
		super("注册星河会员");
		this.midlet = midlet;
		this.loginForm = loginForm;
		this.returnScreen = returnScreen;
		this.roomController = roomController;
		buildForm();
	}

	//build form
	private final void buildForm(){
		//user input
		usernameField = new TextField("用户:", null, 19, TextField.ANY);
		append(usernameField);
		passwordField = new TextField("密码:", null, 15, TextField.ANY);
		append(passwordField);
		cardNumberField = new TextField("会员卡:", null, 20, TextField.ANY);
		append(cardNumberField);
		cardPasswordField = new TextField("卡密码:", null, 20, TextField.ANY);
		append(cardPasswordField);
		backCommand = new Command("返回", Command.SCREEN, 2);
		addCommand(backCommand);
		registerCommand = new Command("注册", Command.SCREEN, 1);
		addCommand(registerCommand);

		setCommandListener(this);

	}

	//config login username and password
	public final void setCredentials(String lname, String lpass){
		usernameField.setString(lname);
		passwordField.setString(lpass);
	}
	//encode form content to packet
	private final boolean fillRequest(ByteBuffer msg){
		//packet header
		msg.writeInt(0, 69);
		msg.writeInt(4, 104);
		msg.writeInt(8, Integer.MIN_VALUE);
		msg.writeShort(12, (short) 936);
		msg.writeShort(14, (short) 17);
		byte[] bytes;
		//user name
		bytes = Util.encodeString(usernameField.getString());
		// Each value is written using its own encoded length, and the next field starts at a fixed
		// offset.
		msg.writeBytes(16, bytes, bytes.length);
		//password
		bytes = Util.encodeString(passwordField.getString());
		msg.writeBytes(36, bytes, bytes.length);
		//card number
		bytes = Util.encodeString(cardNumberField.getString());
		msg.writeBytes(52, bytes, bytes.length);
		//card password
		bytes = Util.encodeString(cardPasswordField.getString());
		msg.writeBytes(92, bytes, bytes.length);
		return true;
	}

	private final boolean validateAndRegister(){
		// The name and password are lowercased only for checking. fillRequest sends the fields as
		// typed.
		String name = usernameField.getString().toLowerCase();
		//check username
		String err = Util.checkUsername(name, true);
		if(err != null){
			showError(err);
			return false;
		}
		//check password
		String pass = passwordField.getString().toLowerCase();
		if((err = Util.checkPassword(pass, true)) != null){
			showError(err);
			return false;
		}
		//check card number
		String cardNumber = cardNumberField.getString();
		if(cardNumber.length() < 1){
			showError("会员卡号不能为空");
			return false;
		}
		//check card password
		String cardPass = cardPasswordField.getString();
		if(cardPass.length() < 1){
			showError("会员卡密码不能为空");
			return false;
		}
		// This wait message stays up until handleResponse or an error replaces the screen.
		Util.showMessage(null, "正在注册会员卡，请稍候...", 3, null);
		//register in callback thread
		new CallbackThread(this, 0, null).start();
		return true;
	}

	//show error
	private final void showError(String err){
		Util.showMessage("注册错误", err, 1, this);
	}

	public final void onEvent(int id, Object o){
		// The request is rebuilt from the current field contents on every attempt.
		ByteBuffer msg = new ByteBuffer(112);
		//encode packet
		if(!fillRequest(msg))
			return;
		sendRequest(msg);
	}

	//send register request
	private final boolean sendRequest(ByteBuffer msg){
		//create client
		client = new GameClient();
		//set listener
		client.setListener(this);
		//connect to server
		if(!client.connect(roomController.currentServer, false)){
			showError("连接注册服务器失败，请重试！");
			return false;
		}
		//send register request and wait response
		if(!client.sendRequest(msg, -2147483579)){
			showError("等待注册消息时超时");
			client.close();
			client = null;
			return false;
		}
		//handle register response
		handleResponse(client.response);
		//disconnect from server
		client.close();
		client = null;
		return true;
	}
	//handle register response
	private final boolean handleResponse(ByteBuffer msg){
		boolean ret = false;
		// A zero int at offset 8 means failure, with the reason text at offset 20.
		if(0 == msg.readInt(8)){
			String err = msg.readString(20);
			// Reason text under 3 characters is replaced by a generic message.
			if(err.length() < 3)
				err = "注册会员卡时出错，请确认您的用户名，密码，会员卡号和卡密码是否都正确。";
			showError(err);
		}else{
			//store login name and password
			String name = usernameField.getString();
			String pass = passwordField.getString();
			// On success the session stores the credentials as typed, sets remember, and fills the
			// login form.
			Util.session.setAccountName(Util.encodeString(name));
			Util.session.setPassword(Util.encodeString(pass));
			Util.session.rememberLogin = true;
			//set login credentials
			if(loginForm != null){
				loginForm.setCredentials(name, pass);
			}
			//show register successful message
			successForm = new Form("注册会员成功");
			successForm.append("恭喜您注册星河会员成功，您可以尽情享受星河世界游戏的乐趣！");
			okCommand = new Command("确定", Command.SCREEN, 1);
			successForm.addCommand(okCommand);
			successForm.setCommandListener(this);
			midlet.display.setCurrent(successForm);
			ret = true;
		}
		return ret;
	}

	//handle user operation
	public final void commandAction(Command cmd, Displayable d){
		//register button is pressed
		if(cmd == registerCommand){
			validateAndRegister();
		}else if(cmd == backCommand){ //return button is pressed
			midlet.display.setCurrent(returnScreen);
		}else if(cmd == okCommand){
			// When the form was opened from the login screen, it returns there and enters the
			// server as a member, not as a guest.
			if(returnScreen != null){
				midlet.display.setCurrent(returnScreen);
				if(roomController != null){
					//a registered member is not a guest
					Util.guestLogin = false;
					reenterServer();
				}
			}else{
				//show login form
				loginForm.show();
			}
		}
	}

	//enter room after registering
	private final void reenterServer(){
		roomController.onServerSelected(true);
	}

	//ignore packet
	public final boolean onPacket(int len, ByteBuffer msg){
		// Returns true for every packet.
		return true;
	}
	//ignore message
	public final void onMessage(int id, String msg){

	}
	//connection closed
	public final void onClosed(){
	}

	//ignore
	public final void onTick(long tick){

	}
}

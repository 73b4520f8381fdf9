package room;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.ByteBuffer;
import pub.GameListener;
import pub.Util;

///////////////////////////////////////////////////////////////////////////////////////////////////
//     Class LoginForm
//     handle login process

public final class LoginForm implements CommandListener, GameListener
{
	private GLWorld midlet;
	private Form loginScreen;
	private Command exitCommand;
	private Command enterCommand;
	private Command guestCommand;
	private Command registerUserCommand;
	private Command registerMemberCommand;

	private TextField usernameField;
	private TextField passwordField;

	private RegisterScreen newUserForm;
	private ChoiceGroup saveSettingsChoice;
	//register member form
	private RegisterMemberForm registerMemberForm;

	/**
	 * Builds the whole form at once, so the fields and commands are never null after construction.
	 */
	public LoginForm(GLWorld midlet)
	{
		this.midlet = midlet;
		initScreen();
	}

	//initialize form
	private final void initScreen(){
		// Building only once keeps the commands and text fields tied to the single form instance.
		if(loginScreen != null)
			return;

		//appear as a form, user input username and password
		loginScreen = new Form("用户登录");
		//command to enter the game
		enterCommand = new Command("进入", Command.SCREEN, 1);
		// A lower priority number ranks a command higher, so "enter" is offered before "guest" and
		// the two register commands, which share priority 3.
		guestCommand = new Command("来宾进入", Command.SCREEN, 2);
		registerUserCommand = new Command("注册新用户", Command.SCREEN, 3);
		registerMemberCommand = new Command("注册会员", Command.SCREEN, 3);
		//exit game for phone
		exitCommand = new Command("退出游戏", Command.EXIT, 4);

		loginScreen.addCommand(enterCommand);
		loginScreen.addCommand(guestCommand);
		loginScreen.addCommand(registerUserCommand);
		loginScreen.addCommand(registerMemberCommand);
		loginScreen.addCommand(exitCommand);
		loginScreen.setCommandListener(this);

		//user name
		usernameField = new TextField("用户名:", Util.session.getAccountName(), 20, TextField.ANY);
		loginScreen.append(usernameField);
		//user password
		passwordField = new TextField("密   码:",Util.session.getPassword(), 15, TextField.ANY | TextField.PASSWORD);
		loginScreen.append(passwordField);
		//remember settings
		saveSettingsChoice = new ChoiceGroup(" ", ChoiceGroup.MULTIPLE);
		saveSettingsChoice.append("保存以上设置", null);
		// The box's initial state mirrors the saved remember flag.
		saveSettingsChoice.setSelectedIndex(0, Util.session.rememberLogin);
		loginScreen.append(saveSettingsChoice);
	}

	//show login form
	public final void show(){
		if(loginScreen == null){
			initScreen();
		}
		midlet.display.setCurrent(loginScreen);
	}

	//ignore packet
	public final boolean onPacket(int packetType, ByteBuffer msg)
	{
		return false;
	}

	public final void onMessage(int id, String msg){
		Util.showMessage(null, msg, 1, loginScreen);
	}

	//on receive disconnect packet
	public final void onClosed(){
		Util.showMessage("登录时网络断了");
	}

	//handle user operation
	public final void commandAction(Command cmd, Displayable d){
		// Only enter and guest close the main menu, and only after validation passes. The register
		// commands open their own forms on top of this one.
		if(cmd == enterCommand){
			//get user name and password, then validate
			if(!validateLogin())
				return;
			//show room form
			midlet.closeMainMenu(false);
		}else if(cmd == registerUserCommand){
			//show the register user form
			if(newUserForm == null)
				newUserForm = new RegisterScreen(midlet, this, midlet.roomController, loginScreen);
			newUserForm.show();
		}else if(cmd == guestCommand){
			//set user name and password
			usernameField.setString("#guest");
			passwordField.setString("");
			if(!validateLogin())
				return;
			//show room form
			midlet.closeMainMenu(true);
		}else if(cmd == registerMemberCommand){
			//show register member form
			if(null == registerMemberForm)
				registerMemberForm = new RegisterMemberForm(midlet, this, midlet.roomController, loginScreen);
			midlet.display.setCurrent(registerMemberForm);
		}else if(cmd == exitCommand){
			midlet.exitGame();
		}
	}

	//ignore event
	public final void onTick(long now)
	{
		return;
	}

	//check and get login name and password
	private final boolean validateLogin(){
		// The name is lowercased before it is checked and stored, so the account name is
		// case-insensitive.
		String name = usernameField.getString().toLowerCase();
		//check username
		String err = Util.checkUsername(name, false);
		if(err != null){
			Util.showMessage("用户名输入错误", err);
			return false;
		}
		Util.session.setAccountName(Util.encodeString(name));
		//get password
		String pass = "";
		// The length test keeps substring from throwing on names shorter than 6 characters. Any
		// name that starts with "#guest" is a guest.
		Util.guestLogin = (name.length() >= 6 && name.substring(0, 6).compareTo("#guest") == 0);
		// Guests skip the password check and store an empty password.
		if(!Util.guestLogin){
			pass = passwordField.getString().toLowerCase();
			if((err = Util.checkPassword(pass, false)) != null){
				Util.showMessage("密码输入错误", err);
				return false;
			}
		}
		Util.session.setPassword(Util.encodeString(pass));

		//remember settings
		Util.session.rememberLogin = saveSettingsChoice.isSelected(0);
		return true;
	}

	//config username and password
	public final void setCredentials(String username, String pass){
		usernameField.setString(username);
		passwordField.setString(pass);
		saveSettingsChoice.setSelectedIndex(0, true);
	}

}

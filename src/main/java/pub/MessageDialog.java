/*
 * Shows one reusable Form holding a single text line and a set of soft-key commands chosen per
 * call, then reports the pressed command to a RoomController as a numeric code plus the caller's
 * action value. show must run before any command arrives, since it stores the listener, action and
 * return screen that commandAction reads. After reporting, it switches the display back to the
 * stored screen when one was given.
 */
package pub;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import room.RoomController;

public final class MessageDialog implements CommandListener{
	private Form form;
	private StringItem textItem;
	private String title = new String("提示");
	private Command okCommand;
	private Command backCommand;
	private Command yesCommand;
	private Command noCommand;
	private Command exitCommand;
	private int action;
	private RoomController listener;
	private Displayable returnTo;
	public MessageDialog(){
		form = new Form(title);
		textItem = new StringItem(null, "请回答");
		form.append(textItem);
		okCommand = new Command("确定",Command.SCREEN,1);
		backCommand = new Command("返回",Command.SCREEN,2);
		yesCommand = new Command("是",Command.SCREEN,1);
		noCommand = new Command("否",Command.SCREEN,2);
		exitCommand = new Command("退出",Command.EXIT,2);
		form.setCommandListener(this);
	}
	/**
	 * flag picks the command set (1, 2 or 3, see below); any other value leaves the form with no
	 * commands. A null title falls back to the default title field.
	 */
	final void show(String text,RoomController listener,int action,int flag,String title,Displayable returnTo){
		Util.playSound();
		if(title!=null){
			form.setTitle(title);
		}else{
			form.setTitle(this.title);
		}
		// The constructor appended textItem, so index 0 always exists; deleting and re-appending
		// keeps the form at exactly one item.
		form.delete(0);
		form.append(textItem);
		textItem.setText(text);
		// Clearing all five commands first ensures only the set for this flag is shown; removing a
		// command that is not on the form has no effect.
		form.removeCommand(okCommand);
		form.removeCommand(backCommand);
		form.removeCommand(yesCommand);
		form.removeCommand(noCommand);
		form.removeCommand(exitCommand);
		// 1:确定 2:是/否 3:退出/确定
		switch(flag){
			case 1:
				form.addCommand(okCommand);
				break;
			case 2:
				form.addCommand(noCommand);
				form.addCommand(yesCommand);
				break;
			case 3:
				form.addCommand(exitCommand);
				form.addCommand(okCommand);	
			default:
				break;
		}
		this.listener = listener;
		this.returnTo = returnTo;
		this.action = action;
		Util.world.display.setCurrent(form);
	}
	/**
	 * Codes passed to onCommand: ok 1, back 2, yes 3, no 4, exit 5. The listener runs before the
	 * display switch, so a screen it sets is replaced whenever returnTo is non-null.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c == okCommand){
			listener.onCommand(1, action);
		}else if(c == backCommand){
			listener.onCommand(2, action);
		}else if(c == yesCommand){
			listener.onCommand(3, action);
		}else if(c == noCommand){
			listener.onCommand(4, action);	
		}else if(c == exitCommand){
			listener.onCommand(5, action);
		}
		if(returnTo!=null){
			Util.world.display.setCurrent(returnTo);
		}
	}
}

/*
 * Boots the MIDlet. The constructor publishes shared objects through Util, starts the lobby's
 * background load, and shows a splash canvas that hands over to the lobby. startMainMenu connects
 * a RoomController and closeMainMenu passes control to it. exitGame saves through a callback that
 * ends in destroyApp.
 */
package room;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import pub.CallbackThread;
import pub.MessageDialog;
import pub.MessageForm;
import pub.UiHelper;
import pub.Util;
import pub.ValueListener;

public class GLWorld extends MIDlet implements ValueListener {
	public Display display;
	 protected RoomController roomController;
	protected LobbyCanvas menuCanvas;
	private SplashCanvas splashScreen;
	
    public GLWorld() {
    	display = Display.getDisplay(this);
    	UiHelper.initFont();
        Util.world = this;
        Util.dialogs = new MessageForm();
        Util.msgDialog=new MessageDialog();
        menuCanvas = new LobbyCanvas(this);
        menuCanvas.startLoading();
        
        splashScreen=new SplashCanvas(display, menuCanvas);
        display.setCurrent(splashScreen);
        splashScreen.start();
    }
    
    public final void startMainMenu() {
		roomController = new RoomController(this);
		roomController.connect();
	}

	public final void closeMainMenu(boolean asGuest) {
		menuCanvas = null;
		roomController.enterGame(asGuest);
	}
	
	protected final void startApp() {
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (Util.session!=null) Util.session.save();
        notifyDestroyed();
    }

    public final void exitGame() {
        Util.showMessage("退出游戏","正在保存数据...",2);
        new CallbackThread (this, 0, null).start();
    }
    
	/**
	 * Ignores evt and arg. Any callback, including the one exitGame starts with id 0, saves the
	 * session if one is open and then ends the MIDlet.
	 */
	public final void onEvent(int evt, Object arg) {
		this.destroyApp(true);
	}
}

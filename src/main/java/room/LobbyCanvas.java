/*
 * Lobby screen drawn over a splash image, with five vertically stacked image buttons. The buttons
 * stay disabled until a background load opens the settings store. After that they lead to the
 * portal flows, the sound toggle, the game introduction, an account options list and exit. A
 * GameCanvas holds the buttons, key focus and painting, and this class only reacts to their
 * onValue callbacks. The options list is a separate LCDUI List whose entries lead into the same
 * lazily created PortalController.
 */
package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import jaldaRo.PortalController;

import pub.CallbackThread;
import pub.GameCanvas;
import pub.ImageButton;
import pub.Rect;
import pub.SettingsStore;
import pub.UiHelper;
import pub.Util;
import pub.ValueListener;
import pub.EventHandler;

public final class LobbyCanvas extends Canvas implements EventHandler, ValueListener, CommandListener {
	public GLWorld game = null;
	private Image splashImage;
	private GameCanvas menuManager;
	private ImageButton[] buttons;
	private Image[][] buttonImages;
	private String declarationText = "\n声明：\n1. 星海手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在星海无线游戏服务费用之内。\n2. 本应用程序及相关技术支持和售后服务均由星海公司负责，请致电星海公司咨询详情。\n游戏版本:";
	private List menuList = null;
	private PortalController portal;

	public LobbyCanvas(GLWorld owner) {
		this.game = owner;
		int w = 60;
		int h = 18;
		UiHelper.setFullScreen(this,true);
		
		try {
			this.splashImage = Image.createImage("/splash.png");
			Image img = Image.createImage("/splashbtn.png");
			// The button strip is cut into tiles one sixth of its width and half its height, and w
			// and h are reassigned to that tile size. If loading throws, w and h keep their 60 by
			// 18 defaults.
			buttonImages = Util.splitImage(img, w=(img.getWidth() / 6), h=img.getHeight() / 2, 6, 2);
		} catch (Exception e) {
		}

		this.menuManager = new GameCanvas(this);
		Rect r = new Rect(0, 0);
		// Buttons are centred horizontally and stacked from y 50 with no gap. With a 176 pixel
		// screen and 60 by 18 tiles, x is 58 and button 2 sits at y 86.
		r.x = (UiHelper.screenWidth - w) / 2;
		r.y = 50;
		r.width = w;
		r.height = h;
		int i;
		buttons = new ImageButton[5];
		for (i = 0; i < buttons.length; i++) {
			r.y = 50 + r.height * i;
			buttons[i] = new ImageButton(r);
			buttons[i].setImages(buttonImages[i][0], buttonImages[i][1], null,
					null);
			buttons[i].enabled=false;
			menuManager.add(buttons[i]);
		}
		menuManager.setSelectKey(getKeyCode(Canvas.FIRE));
		menuManager.setFlags(131072);
		menuManager.setHandler(this);
		menuManager.focusFirst();
	}

	final void startLoading() {
		if (!SettingsStore.isStoreAvailable()) {
			Util.showMessage(null,"第一次进入游戏，正在做初始化工作，请耐心等待...",
					2);
		}
		// startLoading passes id 1, which onEvent treats as not needing to switch the current
		// display.
		new CallbackThread(this, 1, null).start();
	}

	public final void onEvent(int id, Object notify) {
		Util.session = new SettingsStore();
		Util.session.open();
		
		// The sound button uses tile pair 1 when sound is on and pair 5 when it is off, the same
		// choice onValue makes when toggling.
		int idx = SettingsStore.soundEnabled? 1 : 5;
		this.buttons[1].setImages(this.buttonImages[idx][0], this.buttonImages[idx][1], null, null);
		
		if (id != 1) {
			game.display.setCurrent(this);
		}
		try{
			// The three second pause keeps the buttons disabled. A key press during it enables
			// them early through keyPressed.
			Thread.sleep(3000);
		}catch(InterruptedException e){}
		enableButtons();
	}
	
	private final void enableButtons(){
		// Button 0's enabled flag stands for all five, so a second call does nothing. This way the
		// early key path and the end of onEvent do not refocus and repaint twice.
		if(buttons[0].enabled)
			return;
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].enabled=true;
		}
		menuManager.focusFirst();
		repaint();
	}

	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, UiHelper.screenWidth, UiHelper.screenHeight);
		g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		menuManager.paintGame(g);
	}

	protected final void keyPressed(int key) {
		// The first key press only enables the buttons and is not passed on to the menu.
		if (!buttons[0].enabled) {
			enableButtons();
			return;
		}
		this.menuManager.handleKey(key);
	}

	protected final void keyReleased(int key) {
	}

	protected final void pointerPressed(int x, int y) {
	}

	public final void onFlag(Object sender, boolean gotFocus) {
	}

	public final void onValue(Object sender, int clicks) {
		// Callbacks carrying 1002 are dropped before the click sound plays.
		if (1002 == clicks) {
			return;
		}
		Util.playSound();
		if (!(sender instanceof ImageButton)) {
			return;
		}
		ImageButton b;
		if ((b = (ImageButton) sender) == this.buttons[4]) {
			this.game.exitGame();
		} else if(b== this.buttons[1]){
			SettingsStore.soundEnabled=!SettingsStore.soundEnabled;
			int icon = SettingsStore.soundEnabled ? 1 : 5;
			this.buttons[1].setImages(this.buttonImages[icon][0], this.buttonImages[icon][1], null, null);
			this.buttons[1].pushBounds();
		}else if(b== this.buttons[2]){
			String text="经过近百年的实践，象棋于北宋末定型成近代模式：32枚棋子，有河界的棋盘，将在九宫之中等等。南宋时期，象棋\"家喻户晓\"，成为流行极为广泛的棋艺活动。"
					+ "\n新中国建立之后，象棋进入了一个崭新的发展阶段。1956年，象棋被评为国家体育项目。以后，几乎每年都举行全国性的比赛。1962年成立了中华全国体育总会的下属组织----中国象棋协会，各地相应建立了下属协会机构。";
			text+=declarationText;
			text  += game.getAppProperty("MIDlet-Version");
			Util.showHelp(text, "游戏介绍");
		}else if(b== this.buttons[0]){
			// The portal is created on first use and reused for every later flow, both here and in
			// commandAction.
			if(this.portal==null)
				this.portal = new PortalController(game);
			this.portal.setState(PortalController.stateIdentity);
		} else if (b == this.buttons[3]) {
			this.showMenuList();
		}
	}

	private final void showMenuList() {
		if (null == this.menuList) {
			String[] items = { "注册梦网用户", "更改梦网密码", "取回梦网密码", "订购星海游戏",
					"退订星海游戏", "清除梦网记录", "关于", "返回主菜单" };
			this.menuList = new List("订购选项", List.IMPLICIT, items, null);
			this.menuList.setCommandListener(this);
		}
		Display.getDisplay(this.game).setCurrent(this.menuList);
	}
	
	public final void commandAction(Command c, Displayable s) {
		// The case comes from the list's selected index, not from command c, so any command on the
		// list acts on the highlighted entry. Entries 0 to 5 open portal states, 6 shows the about
		// text and 7 returns to this canvas.
		switch (this.menuList.getSelectedIndex()) {
		case 0:
			if(this.portal==null)
				this.portal = new PortalController(game);
			this.portal.setState(PortalController.stateServiceTerms);
			break;
		case 1:
			if(this.portal==null)
				this.portal = new PortalController(game);
			this.portal.setState(PortalController.stateChangePassword);
			break;
		case 2:
			if(this.portal==null)
				this.portal = new PortalController(game);
			this.portal.setState(PortalController.stateRetrievePassword);
			break;
		case 3:
			if(this.portal==null)
				this.portal = new PortalController(game);
			this.portal.setState(PortalController.stateFeeTerms);
			break;
		case 4:
			if(this.portal==null)
				this.portal = new PortalController(game);
			this.portal.setState(PortalController.stateUnsubscribe);
			break;
		case 5:
			if(this.portal==null)
				this.portal = new PortalController(game);
			this.portal.setState(PortalController.stateClearRecord);
			break;
		case 6:
			String msg = new StringBuffer("名称：").append(
					game.getAppProperty("MIDlet-Name")).append(
					"\n(").append("GL_chnchess_J2me_SEK300").append(")").toString();
			Util.showHelp(msg, "关于");
			break;
		case 7:
			Display.getDisplay(this.game).setCurrent(this);
			break;
		}
	}
}

/*
 * Runs a game lobby screen on a full-screen canvas: a table grid in the top 95 pixels, a one-line
 * scrolling status bar just below it, five image buttons along the bottom, and a popup menu for an
 * occupied seat. Keys go to the popup while it is enabled and otherwise to the GameCanvas
 * container. That container's widgets call onFlag on focus changes to rewrite the status bar, and
 * onValue on activation. A seat activation either asks the client to sit or opens the popup and
 * remembers the seat in pendingSeat; the chosen popup item then acts on that seat and clears it.
 * The client field is dereferenced by seat, table and button events, so it must be assigned before
 * they arrive.
 */
package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.GameCanvas;
import pub.ImageButton;
import pub.Label;
import pub.Panel;
import pub.Rect;
import pub.ScrollLabel;
import pub.SettingsStore;
import pub.TextLabel;
import pub.UiHelper;
import pub.Util;
import pub.EventHandler;
import pub.Widget;

public final class RoomCanvas extends Canvas implements EventHandler,
		CommandListener {

	protected GLWorld world;
	protected SeatGrid roomView;
	protected RoomController client;
	/**
	 * While true, seat and popup item activations are ignored and the wait image is drawn over
	 * selectedSeat; the pound key clears it.
	 */
	protected boolean busy;
	/**
	 * Seat the local player last tried to sit in, leave, start from or watch; paint places the
	 * wait image at its position.
	 */
	protected PlayerSprite selectedSeat;

	protected GameCanvas menu;
	protected ScrollLabel statusBar;
	private Panel buttonPanel;
	private ImageButton[] menuButtons;
	/**
	 * The first index runs over the five bitmap columns; rows 0 and 1 of each column become the
	 * first two images of the matching button.
	 */
	private Image[][] buttonImages;
	/**
	 * Status-bar captions of the five buttons, in the same order as menuButtons, which
	 * handleButton tells apart by index.
	 */
	private String[] menuLabels = { "退出游戏大厅", "游戏大厅设置", "查看用户信息", "更换游戏房间或服务器　",
			"游戏大厅帮助" };

	protected TextLabel popup;
	private Label detailsItem;
	private Label watchItem;
	private Label cancelItem;
	private Label leaveItem;
	private Label startItem;

	private Command okCommand;
	private Command cancelCommand;

	private Rect viewport;
	private StringBuffer statusText;
	/**
	 * Occupied seat whose popup is open; handleMenuItem and the popup-closing paths read it and
	 * then set it back to null.
	 */
	private PlayerSprite pendingSeat;

	private Form settingsForm;
	private ChoiceGroup settingsGroup;

	public RoomCanvas(GLWorld world) {
		this.world = world;
		initUi();
	}

	private final void initUi() {
		viewport = new Rect(0, 0);
		statusText = new StringBuffer(50);
		int w = 0, h = 0;
		try {
			Image img = Image.createImage("/wait.png");
			Util.waitImage = img;
			img = Image.createImage("/roombtn.png");
			// The strip holds five columns and two rows of equal cells, so w and h are one cell; h
			// also sets the height of the bottom button row.
			w = img.getWidth() / 5;
			h = img.getHeight() / 2;
			buttonImages = Util.splitImage(img, w, h, 5, 2);
		} catch (Exception e) {
		}

		menu = new GameCanvas(this);

		// One Rect is rewritten for each widget built below.
		Rect rect = new Rect(0, 0);
		rect.x = 0;
		rect.y = 0;
		rect.width = UiHelper.screenWidth;
		rect.height = 95;

		roomView = new SeatGrid(rect);
		roomView.active = false;
		menu.add(roomView);

		rect.x = 0;
		// The button panel sits flush with the bottom edge and is one cell high.
		rect.y = UiHelper.screenHeight - h;
		rect.width = UiHelper.screenWidth;
		rect.height = h;
		buttonPanel = new Panel(rect);
		buttonPanel.active = false;

		// UP is the panel's back key, matching the status text shown for buttons, and FIRE selects
		// the focused button.
		buttonPanel.setBackKey(getKeyCode(Canvas.UP));
		buttonPanel.setSelectKey(getKeyCode(Canvas.FIRE));
		menuButtons = new ImageButton[5];

		for (int i = 0; i < menuButtons.length; i++) {
			// Each button gets an equal share of the width by integer division; on a 176-pixel
			// screen each is 35 wide at x 0, 35, 70, 105 and 140, leaving one spare pixel on the
			// right.
			rect.x = (i) * (UiHelper.screenWidth / menuButtons.length);
			rect.y = UiHelper.screenHeight - h;
			rect.width = UiHelper.screenWidth / menuButtons.length;
			rect.height = h;
			menuButtons[i] = new ImageButton(rect);
			menuButtons[i].setImages(buttonImages[i][0], buttonImages[i][1],
					null, null);
			menuButtons[i].setCaption(menuLabels[i]);
			buttonPanel.add(menuButtons[i]);
		}
		menu.add(buttonPanel);
		menu.setHandler(this);

		popup = new TextLabel(this);
		detailsItem = new Label("详细信息");
		detailsItem.setCaption("查看用户详细信息");
		watchItem = new Label("旁观游戏");
		watchItem.setCaption("旁观此用户游戏");
		cancelItem = new Label("取消");
		cancelItem.setCaption("取消显示此菜单");
		leaveItem = new Label("离开座位");
		leaveItem.setCaption("从座位上站起");
		startItem = new Label("开始");
		startItem.setCaption("准备好开始游戏");
		// The popup starts hidden and non-interactive; showPopup gives it its real bounds.
		popup.setBounds(10, 10, 50, 80);
		popup.setInteractive(false);
		popup.enabled = false;
		popup.setHandler(this);

		okCommand = new Command("确定", Command.OK, 1);
		// Both commands share type OK, so commandAction tells them apart by identity, not by type.
		cancelCommand = new Command("取消", Command.OK, 2);

		viewport.x = 0;
		// The status bar sits right under the 95-pixel seat grid and is one text line plus two
		// pixels high.
		viewport.y = 95;
		viewport.width = UiHelper.screenWidth;
		viewport.height = UiHelper.lineHeight + 2;
		statusBar = new ScrollLabel(viewport);
		statusBar.setContainer(menu);

		UiHelper.setFullScreen(this, true);

		System.gc();
	}

	public final void paint(Graphics g) {
		// Clear the whole screen to white before the container repaints its widgets.
		g.setColor(0xffffff);
		g.fillRect(0, 0, UiHelper.screenWidth, UiHelper.screenHeight);
		menu.paintGame(g);
		// The wait image is drawn over the selected seat only while busy and while that seat's
		// table is highlighted, which SeatGrid.refreshView sets for tables inside the visible
		// window.
		if (busy && Util.waitImage != null && selectedSeat != null) {
			TableView mySeat = selectedSeat.getTable();
			if (mySeat != null && mySeat.highlighted) {
				g.drawImage(Util.waitImage, selectedSeat.getX(),
						selectedSeat.getY(), Graphics.LEFT | Graphics.TOP);
			}
		}
		statusBar.paint(g);
		// The popup paints last so it stays on top of the grid and the status bar.
		popup.paintGame(g);
	}

	protected final void keyPressed(int key) {
		// The popup takes all keys while it is shown, so the grid and buttons cannot move focus
		// underneath it.
		if (popup.enabled) {
			popup.handleKey(key);
		} else {
			this.menu.handleKey(key);
		}
		// These checks run after the key was dispatched, so the pound key clears busy and key code
		// -8 closes an open popup whatever the widget did with the key; closing restores the
		// seat's status text and forgets pendingSeat.
		if (Canvas.KEY_POUND == key) {
			setBusy(false);
		} else if (-8 == key && popup.enabled) {
			this.showPopup(0, null, false);
			this.onFlag(pendingSeat, true);
			pendingSeat = null;
		}
		System.out.println("uncatched key: " + key);

	}

	protected final void keyReleased(int keyCode) {

	}

	protected final void pointerPressed(int arg0, int arg1) {

	}

	protected final void showNotify() {
		this.repaint(0, 0, UiHelper.screenWidth, UiHelper.screenHeight);
	}

	/**
	 * Rebuilds the status line for whatever gained focus, while calls with forceRefresh false
	 * change nothing; statusText is emptied first and reused for each message.
	 */
	public final void onFlag(Object source, boolean forceRefresh) {
		if (!forceRefresh) {
			return;
		}
		statusText.delete(0, statusText.length());
		if (source instanceof PlayerSprite) {
			PlayerSprite seat = (PlayerSprite) source;
			TableView mySeat = seat.getTable();
			if (seat.data != null) {
				statusText.append(" 用户:").append(seat.data.getName()).append(
						"  昵称:").append(seat.data.getNickName());
			} else {
				// An empty seat shows its table and seat numbers counted from one, so table id 2
				// with facing 0 shows as table 3, seat 1.
				statusText.append("桌号:").append(mySeat.id + 1).append("  座位号:")
						.append(seat.facing + 1);
			}
			statusBar.setText(statusText.toString());
		} else if (source instanceof ImageButton) {
			statusBar.setText(((Widget) source).getCaption()
					+ "  按向上键或C键切换到游戏桌");
		} else if (source instanceof Label) {
			statusBar.setText(((Widget) source).getCaption());
		} else if (source instanceof TableView) {
			TableView table = (TableView) source;
			// When focus lands on the table holding the local player and that player's statusFlag
			// is 1, a seat request with code 0 is sent for the player's current slot and index
			// before the table number is shown.
			if (table.hasLocalPlayer && (client.localPlayer.statusFlag == 1)) {
				client.sendSeatRequest((short) 0, client.localPlayer.slot,
						client.localPlayer.index);
			}
			statusText.append("桌号:").append(table.id + 1).append("  按C键切换到按钮区");
			statusBar.setText(statusText.toString());
		


		}
	}

	public final void onValue(Object source, int eventCode) {
		
		// Every activation plays the sound first, even ones ignored below.
		Util.playSound();
		// Event code 1002 from a popup item closes the popup without running the item and restores
		// the seat's status line.
		if (1002 == eventCode) {
			if (source instanceof Label) {
				this.showPopup(0, null, false);
				this.onFlag(pendingSeat, true);
				pendingSeat = null;
			}
			return;
		}
		if (source instanceof PlayerSprite) {
			if (busy) {
				return;
			}
			handleSeatClick((PlayerSprite) source);
		} else if (source instanceof ImageButton) {
			handleButton((ImageButton) source);
		} else if (source instanceof Label) {
			if (busy) {
				return;
			}
			// A popup item closes the popup before it runs, so actions that show their own screen
			// start with the popup hidden.
			this.showPopup(0, null, false);
			handleMenuItem((Label) source);
		}
	}

	/**
	 * With show true the popup is refilled for menuType: 1 gives start, leave and details; 2 gives
	 * details; 3 gives details plus watch when the local statusFlag is 0; 4 gives leave and
	 * details. Cancel always comes last. With show false only the placement and hide steps below
	 * run.
	 */
	public final void showPopup(int menuType, String userInfo, boolean show) {
		if (show) {
			popup.clearChildren();
			popup.setText(userInfo);
			switch (menuType) {
			case 1:
				popup.addItem(startItem);
				popup.addItem(leaveItem);
				popup.addItem(detailsItem);
				break;
			case 2:
				popup.addItem(detailsItem);
				break;
			case 3:
				popup.addItem(detailsItem);
				if (client.localPlayer.statusFlag == 0) {
					popup.addItem(watchItem);
				}
				break;
			case 4:
				popup.addItem(leaveItem);
				popup.addItem(detailsItem);
				break;
			default:
			}
			popup.addItem(cancelItem);
			popup.setHandler(this);
			popup.focusFirst();
		}
		int w = popup.getWidth();
		int h = popup.getHeight();
		// Centre the popup across the screen and inside the 95-pixel grid area, clamping at zero;
		// a 100 by 80 popup on a 176-wide screen lands at x 38, y 7.
		int x = (UiHelper.screenWidth - w) / 2;
		int y = (95 - h) / 2;
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		popup.setBounds(x, y, w, h);
		popup.setInteractive(show);
		popup.enabled = show;
		// The repaint area is two pixels wider on each side, shifted left or up only when there is
		// room; for x 38, y 7 it covers 36, 5 at 104 by 84.
		popup.repaintRegion(x > 2 ? x - 2 : x, y > 2 ? y - 2 : y, w + 4, h + 4);
	}

	private final void handleSeatClick(PlayerSprite seat) {
		TableView mySeat = seat.getTable();
		String desc = null;
		// An empty seat means a sit request. It is skipped while the local statusFlag is 2 or 3,
		// becomes a registration prompt for guests, and is refused for password tables.
		if (seat.data == null) {
			if (client.localPlayer.statusFlag == 2
					|| client.localPlayer.statusFlag == 3) {
				return;
			}
			if (Util.guestLogin) {
				client.askRegister();
				return;
			}
			if (mySeat.hasPassword()) {
				Util.showMessage("这桌有人设了密码您不能坐下.");
				return;
			}
			// selectedSeat is set before sitAt so paint can place the wait image there while busy.
			selectedSeat = seat;
			client.sitAt(mySeat.id, seat.facing);
			seat.pushBounds();
		} else {
			// An occupied seat opens the popup: the local player's own seat gets type 4 when
			// already ready and type 1 otherwise, while another user's seat gets type 3 when the
			// table's gameState is 2 and type 2 otherwise.
			pendingSeat = seat;
			desc = "用户:" + seat.data.getName() + '\n' + "积分:" + seat.data.level;
			if (seat.data.isSelf) {
				this.showPopup(seat.data.ready ? 4 : 1, desc, true);
			} else {
				this.showPopup((mySeat.gameState == 2) ? 3 : 2, desc, true);
			}
		}
	}

	/**
	 * Runs one popup item against pendingSeat, then refreshes the status line for that seat and
	 * forgets it; the details and watch branches return early when no seat is pending.
	 */
	private final void handleMenuItem(Label item) {
		if (item == startItem) {
			selectedSeat = pendingSeat;
			client.sendReady();
		} else if (item == leaveItem) {
			selectedSeat = pendingSeat;
			client.sendSeatRequest((short) 0, client.localPlayer.slot,
					client.localPlayer.index);
			// The seat is emptied locally right after the leave request is sent.
			pendingSeat.data = null;

		} else if (item == detailsItem) {
			if (pendingSeat == null) {
				return;
			}
			// Details of the player's own seat add the current room and server names; other users
			// get no extra text.
			boolean isSelf = pendingSeat.data.isSelf;
			String desc = null;
			if (isSelf) {
				desc = "房间:" + client.currentRoomObj.name;
				desc = desc + "\n服务器:" + client.selectedServer.getDisplayName();
			}
			Util.showUser(pendingSeat.data, isSelf, desc);
		} else if (item == watchItem) {// watching user
			if (pendingSeat == null) {
				return;
			}
			// The watch target is written into client.pendingSeat while holding the client's
			// monitor, so other code locking client sees flag, slot and index together.
			synchronized (client) {
				TableView mySeat = pendingSeat.getTable();
				// Watching applies only to a table whose gameState is 2, the same value that
				// offers the watch item in showPopup.
				if (mySeat.gameState == 2) {
					if (mySeat.hasPassword()) {
						Util.showMessage("这桌有人设了密码您不能旁观。");
						return;
					}
					client.pendingSeat.statusFlag = 65;// watching
					client.pendingSeat.slot = ((short) mySeat.id);
					client.pendingSeat.index = ((byte) (pendingSeat.facing));
					this.pendingSeat.pushBounds();
					selectedSeat = pendingSeat;
					// Request code 3 carries the table id and the watched seat's facing.
					client.sendSeatRequest((short) 3, (short) mySeat.id,
							(short) pendingSeat.facing);
				}
			}
		}

		onFlag(pendingSeat, true);
		pendingSeat = null;
	}

	/**
	 * Buttons are matched by position in menuButtons, so their order must agree with menuLabels
	 * and the image columns.
	 */
	private final void handleButton(ImageButton button) {
		if (button == menuButtons[0]) {// exit
			// disconnect releases the sessions and drops client before the world leaves the game.
			disconnect();
			world.exitGame();
		} else if (button == menuButtons[1]) {// settings
			this.showSettings();
		} else if (button == menuButtons[2]) {// me info
			String desc = Util.describeUser(client.localPlayer, true);
			desc = desc + "房间:" + client.currentRoomObj.name + '\n';
			desc = desc + "服务器:" + client.selectedServer.getDisplayName();
			Util.showUserInfo(desc);
		} else if (button == menuButtons[3]) {// rooms
			client.showRoomMenu();
		} else if (button == menuButtons[4]) {// help
			String content = "开始游戏:选中游戏桌上的空座位坐下，如果没有设置坐下自动开始选项，您必须选择[开始]菜单准备开始游戏。当同一游戏桌上各方都准备好开始游戏时，游戏立即启动。";
			Util.showHelp(content, "游戏大厅帮助");
		}
	}

	public final void showSettings() {
		// The form is built once and reused; its check boxes are reloaded from the stored values
		// on every call, so a cancelled edit is not shown next time.
		if (settingsForm == null) {
			settingsForm = new Form("大厅设置");
			String[] names = { "声音提示开", "坐下自动开始" };
			settingsGroup = new ChoiceGroup(" ", ChoiceGroup.MULTIPLE, names,
					null);
			settingsForm.append(settingsGroup);
			settingsForm.addCommand(okCommand);
			settingsForm.addCommand(cancelCommand);
			settingsForm.setCommandListener(this);
		}
		settingsGroup.setSelectedIndex(0, SettingsStore.soundEnabled);
		settingsGroup.setSelectedIndex(1, Util.session.autoStart);
		world.display.setCurrent(settingsForm);
	}

	public final void commandAction(Command command, Displayable from) {
		Util.playSound();
		if (command == okCommand) {
			if (from == settingsForm) {
				// Slot 0 is the sound option and slot 1 auto-start, in the order the names were
				// given to the ChoiceGroup.
				boolean[] flags = new boolean[2];
				settingsGroup.getSelectedFlags(flags);
				SettingsStore.soundEnabled = flags[0];
				Util.session.autoStart = flags[1];
				world.display.setCurrent(this);
			}
		} else if (command == cancelCommand) {
			world.display.setCurrent(this);
		}
	}

	/**
	 * Changing busy also calls pushBounds on the selected seat, the same call made when a seat is
	 * chosen.
	 */
	protected final void setBusy(boolean busy) {
		this.busy = busy;
		if (this.selectedSeat != null) {
			selectedSeat.pushBounds();
		}
	}

	protected final void disconnect() {
		client.releaseSessions();
		client = null;
	}
}

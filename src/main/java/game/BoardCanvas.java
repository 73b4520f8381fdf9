/*
 * Runs the board-game screen for one room: at construction it slices sprite strips into per-cell
 * images, builds the two PlayerSide panels (players[0] on the lower half for this seat, players[1]
 * on top), a five-button bottom bar and an eight-row popup column. enterRoom must run before most
 * other methods, because currentRoom is read by isNetworkGame, resetState and the input handlers,
 * and enterRoom also creates the NetworkGameHandler on first use. Key and pointer input go to the
 * menu widgets while the bar is shown, and otherwise to the board or the local player. Menu
 * actions open dialogs through createDialog, and handleCommand receives the same type codes back;
 * it sends replies or requests through logic and then returns to the board. The flags busy,
 * notPlaying, canUndo, canDraw and canReset are shared between these paths and decide which
 * actions are allowed.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import chat.ChatRoom;

import pub.GameCanvas;
import pub.ImageButton;
import pub.Panel;
import pub.Rect;
import pub.SettingsStore;
import pub.Session;
import pub.UiHelper;
import pub.Util;
import pub.EventHandler;
import pub.Widget;

import room.RoomController;

/**
 * 主游戏画面。管理双方棋盘、走棋逻辑、菜单交互和网络通信。
 */
public final class BoardCanvas extends Canvas implements EventHandler {

    // 背景颜色
    private int colorBg = 0x00E0E0F0;

    /**
     * Used only to obtain the Display in the constructor.
     */
    private MIDlet midlet;
    public Display display;

    /**
     * Created by the first enterRoom and reused for later rooms; it stays null until then.
     */
    public NetworkGameHandler logic;
    /**
     * Index 0 is this device's side and index 1 the opponent; both slots are filled in the
     * constructor after boardPanel has received the array reference, so the board sees them
     * through the shared array.
     */
    public PlayerSide[] players = new PlayerSide[2];
    public Board boardPanel = new Board(this, 15, 4, players);

    /**
     * Both commands belong to the settings form; its listener tells them apart by identity with
     * cmdOk, so any other command, including cmdClose, just returns to the board.
     */
    private Command cmdClose = new Command("取消", Command.OK, 2);
    private Command cmdOk = new Command("确定", Command.OK, 2);

    // UI 层级
    protected GameCanvas uiManager;

    // 菜单图标
    private Image[][] mainMenuImages;
    /**
     * Each row holds the two frames passed to setImages for one button: rows 0-4 are read for the
     * bar and rows 0-7 for the popup.
     */
    private Image[][] popupMenuImages;
    private Panel mainMenuContainer;
    private Panel popupMenuContainer;
    private ImageButton[] mainMenuItems;
    private ImageButton[] popupMenuItems;

    // 游戏图像资源
    private Image[] chatIconImages = new Image[3];
    private Image[] playerFaceImages = new Image[2];
    /**
     * One 12x12 image per colour, cut from tile 3 of that colour's strip over the page background
     * rather than the board colour.
     */
    private Image[] chessImages = new Image[2];
    /**
     * Indexed [colour][tile]; colour 0 comes from the red strip and colour 1 from the blue strip.
     */
    private Image[][] pieceImages = new Image[2][7];
    private Image chessBreakImage = null;
    private Image chessWaitImage = null;
    /**
     * Entry i holds strip tile i+1, and entry 10 holds tile 0; see loadChessResources.
     */
    private Image[] levelImages = new Image[11];
    private Image[] levelSmallImages = new Image[10];
    private Image chessKaiImage = null;

    private Image iconMenu = null;

    public RoomController roomController;
    public Session currentRoom;
    /**
     * The screen that was current when enterRoom ran; isCurrentScreen compares against it.
     */
    public Displayable prevDisplay = null;

    // 常用选项标签
    private static final String[] BUTTON_LABELS = {"取消", "确定"};
    /**
     * While set, hasPendingMoves reports true even with an empty move history; accepting dialog
     * 109 and resetState both clear it.
     */
    public boolean canForceBack = false;
    /**
     * Set only when a type-1 message arrives while viewOnly, instead of showing that message.
     */
    public boolean needRefresh = false;
    /**
     * Checkbox 0 turns sound on, and checkbox 1 disables chat, so its checked state is the inverse
     * of Util.session.chatEnabled.
     */
    private String[] labelSound = {"声音提示开", "禁用聊天室"};
    private Form settingsForm;
    private ChoiceGroup settingsChoice;
    public boolean canUndo = true;
    public boolean canDraw = true;
    public boolean canReset = true;
    /**
     * True after resetState; the status banner then shows the history-receiving text, and every
     * popup game action is ignored until exitGame clears it.
     */
    public boolean notPlaying = true;
    /**
     * Set when a request or a resignation has been sent; it shows the waiting banner and blocks
     * popup actions until a type-1 message clears it.
     */
    public boolean busy;
    private ChatRoom chatScreen;
    public int chatId;
    /**
     * True while the chat screen is on display, so incoming chat events there do not mark anything
     * unread.
     */
    private boolean chatShowing;
    private boolean chatUnread;
    /**
     * Records whether startConnect has already run once; later enabling goes through
     * reconnect(true) instead.
     */
    private boolean chatLoaded;
    /**
     * Screen restored when chat reports action 2; it is cleared after each use.
     */
    public Displayable returnScreen;
    public boolean viewOnly;

    /**
     * Makes dialog type 100 appear at most once per room; resetState clears it.
     */
    private boolean leaveDialogShown = false;
    public boolean gameEnded = false;

    /** 格子尺寸。 */
    protected static int gameCellSize = 12;

    /**
     * 构造函数。初始化棋盘和菜单。
     */
    public BoardCanvas(MIDlet midlet, RoomController ui) {
        // Dimensions below come from UiHelper.screenWidth and screenHeight, not from this canvas.
        UiHelper.setFullScreen(this, true);

        this.midlet = midlet;
        this.roomController = ui;
        this.display = Display.getDisplay(this.midlet);

        // Both loaders must run before the PlayerSide objects are built: the single images (break,
        // wait, kai) are passed as references at that moment and would stay null if loaded later.
        loadChatResources();
        loadChessResources();

        // The opponent panel sits at the top at (1, 2).
        players[1] = new PlayerSide(1, this, boardPanel, 1, 2,
                playerFaceImages, chessImages, pieceImages,
                chessBreakImage, chessWaitImage, levelImages, levelSmallImages, chessKaiImage);
        // The local panel starts just above mid-screen; for example, a 208-pixel-high screen gives
        // y = 103.
        players[0] = new PlayerSide(0, this, boardPanel, 1, UiHelper.screenHeight / 2 - 1,
                playerFaceImages, chessImages, pieceImages,
                chessBreakImage, chessWaitImage, levelImages, levelSmallImages, chessKaiImage);

        // A single Rect is rewritten before each widget is built from it.
        Rect rect = new Rect(0, 0);

        uiManager = new GameCanvas(this);

        // The bar is a 14-pixel strip along the bottom edge.
        rect.set(0, UiHelper.screenHeight - 14, UiHelper.screenWidth, 14);
        mainMenuContainer = new Panel(rect);
        mainMenuContainer.active = false;
        mainMenuItems = new ImageButton[5];
        for (int i = 0; i < mainMenuItems.length; ++i) {
            // Each button is one fifth of the screen width using integer division; a 176-pixel
            // screen gives 35-pixel buttons at x = 0, 35, 70, 105 and 140, leaving one column
            // unused.
            rect.x = i * (UiHelper.screenWidth / mainMenuItems.length);
            rect.y = UiHelper.screenHeight - 14;
            rect.width = UiHelper.screenWidth / mainMenuItems.length;
            rect.height = 14;
            mainMenuItems[i] = new ImageButton(rect);
            mainMenuItems[i].setImages(mainMenuImages[i][0], mainMenuImages[i][1], null, null);
            // The buttons start hidden; key code -6 shows them through setButtonsVisible.
            mainMenuItems[i].enabled = false;
            mainMenuContainer.add(mainMenuItems[i]);
        }
        mainMenuContainer.setHandler(this);
        mainMenuContainer.setFlags(65536);
        uiManager.add(mainMenuContainer);

        popupMenuContainer = new Panel(rect);
        popupMenuContainer.active = false;
        popupMenuItems = new ImageButton[8];
        for (int i = 0; i < popupMenuItems.length; ++i) {
            int popupW = 42;

            rect.x = 0;
            // The eight 14-pixel rows (8 × 14 = 112) stack directly above the bar; on a 208-pixel
            // screen row 0 starts at y = 82 and row 7 at 180, ending at 194, which is the top of
            // the bar.
            rect.y = (UiHelper.screenHeight - 14) - 112 + i * 14;
            rect.width = popupW;
            rect.height = 14;
            popupMenuItems[i] = new ImageButton(rect);
            popupMenuItems[i].setImages(popupMenuImages[i][0], popupMenuImages[i][1], null, null);
            popupMenuItems[i].enabled = false;
            popupMenuContainer.add(popupMenuItems[i]);
        }
        popupMenuContainer.setHandler(this);
        popupMenuContainer.setFlags(131072);
        uiManager.add(popupMenuContainer);
    }

    /** 加载聊天相关图标。 */
    private final void loadChatResources() {
        Image source = null;
        Graphics g = null;
        int i = 0;
        int iw = 11;
        int ih = 11;

        try {
            // The strip is cut into 11x11 tiles: each tile image is filled with the background
            // colour, and the whole strip is drawn shifted left by i*11 pixels, so only tile i
            // lands inside it.
            source = Image.createImage("/chat.png");
            for (i = 0; i < chatIconImages.length; ++i) {
                chatIconImages[i] = Image.createImage(iw, ih);
                g = chatIconImages[i].getGraphics();
                g.setColor(colorBg);
                g.fillRect(0, 0, iw, ih);
                // An exception ends the loop, leaving the remaining entries null.
                g.drawImage(source, -i * iw, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        }
    }

    /** 加载头像、棋盘等游戏图像资源。 */
    private final void loadChessResources() {
        Image source = null;
        Graphics g = null;
        int i = 0;
        int j = 0;
        int iw = 12;
        int ih = 12;

        try {
            // Same slicing as the chat icons, with 12x12 tiles; each block has its own try, so one
            // missing file does not stop the next.
            source = Image.createImage("/boygirl.png");
            for (i = 0; i < playerFaceImages.length; ++i) {
                playerFaceImages[i] = Image.createImage(iw, ih);
                g = playerFaceImages[i].getGraphics();
                g.setColor(colorBg);
                g.fillRect(0, 0, iw, ih);
                g.drawImage(source, -i * iw, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        }
        try {
            source = Image.createImage("/num.png");
            int chessDigitWidth = 7;
            int chessDigitHeight = 8;
            for (i = 0; i < levelImages.length; ++i) {
                levelImages[i] = Image.createImage(chessDigitWidth, chessDigitHeight);
                g = levelImages[i].getGraphics();
                g.setColor(colorBg);
                g.fillRect(0, 0, chessDigitWidth, chessDigitHeight);
                // The index is shifted: entry 3 takes tile 4 at x offset -28, and entry 10 wraps
                // to tile 0.
                j = i == 10 ? 0 : i + 1;
                g.drawImage(source, -j * chessDigitWidth, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        }
        try {
            // The small strip is sliced without any shift, so entry i is tile i.
            source = Image.createImage("/numm.png");
            int smallDigitWidth = 7;
            int smallDigitHeight = 11;
            for (i = 0; i < levelSmallImages.length; ++i) {
                levelSmallImages[i] = Image.createImage(smallDigitWidth, smallDigitHeight);
                g = levelSmallImages[i].getGraphics();
                g.setColor(colorBg);
                g.fillRect(0, 0, smallDigitWidth, smallDigitHeight);
                g.drawImage(source, -i * smallDigitWidth, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        }

        try {
            iw = gameCellSize;
            ih = gameCellSize;
            // Colour 0 loads the red strip, which matches getRedIndex treating colorIndex 0 as
            // red.
            for (i = 0; i < 2; ++i) {
                source = Image.createImage(i == 0 ? "/redside.png" : "/blueside.png");
                for (j = 0; j < 7; ++j) {
                    pieceImages[i][j] = Image.createImage(iw, ih);
                    g = pieceImages[i][j].getGraphics();
                    // Piece tiles are filled with the board colour, while chessImages below use
                    // the page background.
                    g.setColor(0x00EFDB84);
                    g.fillRect(0, 0, iw, ih);
                    g.drawImage(source, -j * iw, 0, Graphics.TOP | Graphics.LEFT);
                }
                chessImages[i] = Image.createImage(iw, ih);
                g = chessImages[i].getGraphics();
                g.setColor(colorBg);
                g.fillRect(0, 0, iw, ih);
                // Tile 3 sits at x offset -36 with the default 12-pixel cells.
                g.drawImage(source, -3 * iw, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        }
        // All loads here share one try, so a failure on an earlier file skips every later one,
        // including both menu image tables.
        try {
            chessBreakImage = Image.createImage("/break.png");
            chessWaitImage = Image.createImage("/waitt.png");
            chessKaiImage = Image.createImage("/kai.png");
            iconMenu = Image.createImage("/menuico.png");
            Image menuImage = Image.createImage("/gamebtn.png");
            // The constructor reads the resulting tables as [button][frame].
            mainMenuImages = Util.splitImage(menuImage, 25, 14, 5, 2);
            menuImage = Image.createImage("/menu.png");
            popupMenuImages = Util.splitImage(menuImage, 42, 14, 8, 2);
        } catch (Exception ex) {
        }
    }

    /** 重置游戏状态和棋盘。 */
    private final void resetState() {
        // Called by enterRoom after currentRoom is set, because the viewOnly line reads its
        // reconnect and seat.
        chatUnread = false;
        leaveDialogShown = false;
        busy = false;
        canUndo = true;
        canReset = true;
        canDraw = true;
        notPlaying = true;
        needRefresh = false;

        boardPanel.clearBoard();

        players[0].reset();
        players[1].reset();

        // A reconnecting session (reconnect == 1) or a seat of 2 or above starts out view-only.
        viewOnly = currentRoom.reconnect == 1 || isNetworkGame();
        canForceBack = false;
        gameEnded = false;
    }

    public final PlayerSide getCurrentPlayer() {
        // Always the local side, regardless of colour or turn.
        return players[0];
    }

    public final PlayerSide getPlayerForSeat(int seat) {
        // Maps a room seat to an array index so that this device's own seat lands on 0. For
        // example, with own seat 1, seat 1 gives (1+2-1)%2 = 0 and seat 0 gives 1. At seat 2 or
        // above, two is subtracted first, so own seat 3 behaves like seat 1. The +2 keeps the sum
        // from going negative.
        return this.players[(seat + 2 - (this.currentRoom.seat - (this.isNetworkGame() ? 2 : 0))) % 2];
    }

    public final PlayerSide findPlayerByName(String name) {
        for (int i = 0; i < 2; ++i) {
            // The name must not be null, since equals is called on it.
            if (name.equals(this.players[i].playerName)) {
                return this.players[i];
            }
        }
        // Returned when neither side has that name.
        return null;
    }

    public final PlayerSide getPlayerByColor(int color) {
        // Any colour other than players[0]'s resolves to players[1], even if it does not match
        // that side either.
        return this.players[this.players[0].colorIndex == color ? 0 : 1];
    }

    public final boolean isNetworkGame() {
        // Seats 0 and 1 are the playing seats; callers skip board input and the popup menu for any
        // higher seat.
        return this.currentRoom.seat >= 2;
    }

    public final boolean enterRoom(Session room) {
        // Captured before anything changes the screen, so isCurrentScreen can tell whether another
        // screen has taken over since.
        prevDisplay = display.getCurrent();
        this.currentRoom = room;
        resetState();
        if (null == logic) {
            logic = new NetworkGameHandler(this);
        }
        // The result of starting the session is passed straight to the caller.
        return this.logic.startSession(this.currentRoom);
    }

    public final boolean isCurrentScreen() {
        return (prevDisplay == display.getCurrent());
    }

    public final void exitGame() {
        // Opens chat first; the board is shown only for a playing seat that is not reconnecting
        // and has no pending leave dialog.
        openChatRoom();
        // Clearing notPlaying removes the history-receiving banner and unlocks the popup actions.
        if (!isNetworkGame() && currentRoom.reconnect != 1 && !leaveDialogShown) {
            notPlaying = false;
            showBoard();
        }
    }

    public final void showBoard() {
        this.display.setCurrent(this);
    }

    public final PlayerSide getPlayerByData(byte[] playerId) {
        // The player record's index is used as a seat number.
        return this.getPlayerForSeat(parseRoomEntry(playerId).index);
    }

    public final room.PlayerData parseRoomEntry(byte[] data) {
        // Both parse methods make the same lookup.
        return roomController.lookupPlayer(data);
    }

    public final room.PlayerData parseRoomMessage(byte[] data) {
        return roomController.lookupPlayer(data);
    }

    public final void resetGame() {
        // Notifies the room with code 0, then drops the session; the explicit gc follows that.
        roomController.onDisconnected(0);
        logic.disposeSession();
        System.gc();
    }

    public final boolean hasPendingMoves() {
        // Pending moves are what enable restart, undo, draw, resign and the flee prompt.
        return boardPanel.moveHistory.size() > 0 || canForceBack;
    }

    private final boolean requestStart(int colorNumber) {
        // The ready flag is consumed, so repeated presses send only one start until logic sets it
        // again.
        if (logic.ready) {
            logic.ready = false;
        } else {
            return false;
        }
        // Points are always sent in red-then-black order, whichever colour this side holds.
        logic.sendStart(colorNumber, players[0].playerName.getBytes(), players[0].timeRemaining,
                players[0].syncedTickCount, players[getRedIndex()].points, players[getBlackIndex()].points);
        return true;
    }

    public final int getRedIndex() {
        // If players[0].colorIndex is 1, red is index 1 and black (below) is index 0.
        return (this.players[0].colorIndex == 0) ? 0 : 1;
    }

    public final int getBlackIndex() {
        return (this.players[0].colorIndex == 0) ? 1 : 0;
    }

    public final void showMessage(String message, int type) {
        boolean needsAck = false;
        // Case 1 falls through into default on purpose: type 1 clears busy and marks the message
        // as needing acknowledgement, while every other type only shows the text.
        switch (type) {
            case 1:
                this.busy = false;
                needsAck = true;
            default:
                // A view-only screen displays nothing; an acknowledged message only raises
                // needRefresh.
                if (this.viewOnly && needsAck) {
                    this.needRefresh = true;
                }

                // Acknowledged messages get a titled box and also refuse any open requests; all
                // other messages appear untitled.
                if (!this.viewOnly) {
                    if (needsAck) {
                        Util.showMessage("信息", message, 1, this);
                        this.logic.refuseOpenRequests();
                    } else {
                        Util.showMessage(null, message, 1, this);
                    }
                }
        }
    }

    /** 显示玩法帮助。 */
    private final void showRules() {
        Util.showHelp(
                "游戏规则:\n对局时，由执红棋的一方先走，双方轮流各走一步，直至分出胜、负、和，对局即终了。轮到走棋的一方，将某个棋子从一个交叉点走到另一个交叉点，或者吃掉对方的棋子而占领其交叉点，都算走一步。双方各走一步，称为一个回合。"
                        + "\n\n功能选项:\n\n开始: 当棋局还没有开始时，用做游戏开始按钮，否则用作对局中的开始新一盘按钮。\n更多: 显示其它游戏选项。\n返回: 返回到游戏大厅，游戏将会退出。\n设置: 游戏的功能设置。\n聊天室:进入聊天室。\n帮助: 游戏的使用方法。"
                        + "\n对方:查看上方用户的信息。\n本方:查看下方用户的信息。\n悔棋: 对局时向对方发送悔棋信息。\n认输: 对局时向对方发送投降信息。\n和棋: 对局时向对方发送和棋信息。\n交换: 对局时，当游戏已开始但是还没有下棋的情况下双方交换棋子颜色。"
                        + "\n\n快捷键说明："
                        + "\n\n 5: 进入聊天室\n 2: 上移\n 8: 下移\n 4: 左移\n 6: 右移\n *: 声音开关\n #: 打开/屏蔽聊天", null);
    }

    /** 显示设置对话框。 */
    private final void showSettings() {
        // The form and its listener are built once and reused.
        if (null == settingsForm) {
            settingsForm = new Form("设置");
            this.settingsChoice = new ChoiceGroup(" ", ChoiceGroup.MULTIPLE, this.labelSound, null);
            settingsForm.append(this.settingsChoice);
            settingsForm.addCommand(this.cmdOk);
            settingsForm.addCommand(this.cmdClose);
            settingsForm.setCommandListener(new CommandListener() {
                public final void commandAction(Command what, Displayable which) {
                    Util.playSound();
                    if (what == cmdOk) {
                        // Three slots leave room beyond the two checkboxes.
                        boolean[] flags = new boolean[3];
                        settingsChoice.getSelectedFlags(flags);

                        SettingsStore.soundEnabled = flags[0];

                        // Checkbox 1 means "disable chat", so an unchecked box enables it: the
                        // first time through startConnect, after that through reconnect(true).
                        if (!flags[1]) {
                            if (!Util.session.chatEnabled) {
                                Util.session.chatEnabled = true;
                                if (chatLoaded) {
                                    chatScreen.reconnect(true);
                                } else {
                                    chatLoaded = true;
                                    chatScreen.startConnect();
                                }
                            }
                        } else if (Util.session.chatEnabled) {
                            chatUnread = false;
                            Util.session.chatEnabled = false;
                            chatScreen.reconnect(false);
                        }
                    }
                    showBoard();
                }
            });
        }
        // The boxes are reloaded from the live settings on each opening, so cancelling discards
        // any unsaved ticks.
        this.settingsChoice.setSelectedIndex(0, SettingsStore.soundEnabled);
        this.settingsChoice.setSelectedIndex(1, !Util.session.chatEnabled);
        this.display.setCurrent(this.settingsForm);
    }

    /** 绘制状态消息栏。 */
    private final void paintStatusBar(Graphics g) {
        // A 30-pixel banner centred vertically with a 25-pixel margin on each side; on a 208-pixel
        // screen it starts at y = 89. The history text takes priority over the waiting text.
        if (busy || notPlaying) {
            int color = g.getColor();
            g.setColor(0x008A6400);
            g.fillRect(25, (UiHelper.screenHeight - 30) / 2, UiHelper.screenWidth - 50, 30);
            g.setColor(0xFFFFFF);
            g.drawString(notPlaying ? "正在接收历史数据..." : "等待对方应答!", 31, (UiHelper.screenHeight - 30) / 2 + 4, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
    }

    public final void notifyUpdate() {
        Util.playSound();
    }

    /** 打开聊天室。 */
    public final void openChatRoom() {
        // Marks the session online and logged in before the chat screen is configured.
        currentRoom.online = true;
        currentRoom.loggedIn = true;
        if (null == this.chatScreen) {
            this.chatScreen = new ChatRoom(this.display, this);
        }
        // At seat 2 or above, the name of the player at seat minus 2 is passed along; otherwise
        // null.
        this.chatScreen.setSession(this.currentRoom, this.chatId,
                currentRoom.seat >= 2 ? this.getPlayerForSeat(currentRoom.seat - 2).playerName.getBytes() : null);
        // With chat disabled no connection is made and chatLoaded stays false, so a later enable
        // calls startConnect.
        if (Util.session.chatEnabled) {
            this.chatLoaded = true;
            this.chatScreen.startConnect();
        }
    }

    public final void onChatEvent(int action) {
        switch (action) {
            // Action 1 is a new chat message; it counts as unread only while chat is not on
            // screen.
            case 1:
                if (!this.chatShowing) {
                    chatUnread = true;
                }
                repaintChatIcon();
                break;
            // Action 2 leaves chat; there is no switch when no return screen was recorded.
            case 2:
                this.chatShowing = false;
                if (null != this.returnScreen) {
                    this.display.setCurrent(this.returnScreen);
                }
                this.returnScreen = null;
        }

    }

    /** 绘制聊天状态图标。 */
    private final void paintChatIcon(Graphics g) {
        // Disabled chat always shows tile 2, whatever the unread state.
        g.drawImage(chatIconImages[Util.session.chatEnabled ?
                (chatUnread ? 1 : 0) : 2], 1, 39, Graphics.TOP | Graphics.LEFT);
    }

    /** 重新绘制聊天图标区域。 */
    private final void repaintChatIcon() {
        if (!this.viewOnly) {
            // The 20x17 area at (1, 39) is the same box that isChatIconHit tests.
            repaint(1, 39, 20, 17);
        }
    }

    /** 点击聊天图标是否命中。 */
    private final boolean isChatIconHit(int x, int y) {
        // The sound plays on any hit, even when chat cannot open; the caller gets openChatScreen's
        // result.
        if (x >= 1 && x < 21 && y >= 39 && y < 56) {
            Util.playSound();
            return this.openChatScreen();
        }
        return false;
    }

    /** 打开聊天窗口。 */
    private final boolean openChatScreen() {
        // Returns false when openChatRoom has not yet created the screen or chat is disabled;
        // otherwise it clears the unread mark.
        if (null == this.chatScreen) {
            return false;
        } else {
            if (!Util.session.chatEnabled) {
                return false;
            } else {
                this.chatShowing = true;
                chatUnread = false;
                this.display.setCurrent(this.chatScreen);
                return true;
            }
        }
    }

    /** 处理触屏按下事件。 */
    protected final void pointerPressed(int x, int y) {
        // Board touches are tried first, and only at a playing seat while a game runs. A handled
        // touch resets the move timer to 30 and ends the event; otherwise the local panel, the
        // opponent panel and then the chat icon are tried in turn.
        if (!isNetworkGame() && logic.gamePlaying) {
            if (boardPanel.handleTouch(x, y)) {
                if (players[0].cursorVisible) {
                    players[0].repaintCursorSquare();
                }
                players[0].moveTimer = 30;
                return;
            }
        }
        if (players[0].handlePointer(x, y)) {
            return;
        }
        if (players[1].handlePointer(x, y)) {
            return;
        }
        if (isChatIconHit(x, y)) {
            return;
        }
    }

    /** 处理按键事件。 */
    protected final void keyPressed(int key) {
        // Key '5' opens chat and is never forwarded.
        if (key == '5') {
            openChatScreen();
            return;
        }

        // The '#' and '*' keys fall through after toggling, so they still reach the menu or the
        // local player below.
        if (key == '#') {
            Util.session.chatEnabled = !Util.session.chatEnabled;
            if (!Util.session.chatEnabled) {
                chatUnread = false;
                chatScreen.reconnect(false);
            } else if (chatLoaded) {
                chatScreen.reconnect(true);
            } else {
                chatLoaded = true;
                chatScreen.startConnect();
            }
            repaintChatIcon();
        } else if (key == '*') {
            SettingsStore.soundEnabled = !SettingsStore.soundEnabled;
        } else if (key == KEY_NUM9) {
            onValue(mainMenuItems[4], 1001);
        } else if (key == -6) {
            setButtonsVisible(!mainMenuItems[0].enabled);
            if (mainMenuItems[0].enabled) {
                mainMenuContainer.clearFocus();
                mainMenuContainer.focusChild(mainMenuItems[0]);
            }
        }

        // While the bar is visible, every other key goes to the widget manager and never reaches
        // the board.
        if (mainMenuItems[0].enabled) {
            uiManager.handleKey(key);
            return;
        }

        // On the local turn, the first key only reveals the cursor; later keys move it through
        // PlayerSide.handleKey.
        if (!isNetworkGame() && logic.gamePlaying && players[0].myTurn) {
            Util.playSound();
            if (players[0].cursorVisible) {
                players[0].handleKey(key);
            } else {
                players[0].cursorVisible = true;
                players[0].repaintCursorSquare();
            }
            return;
        }
    }

    protected final void pointerReleased(int x, int y) {
        // A release over the chat icon is tested the same way as a press.
        if (isChatIconHit(x, y)) {
            return;
        }
    }

    /** 设置所有按钮可见性。 */
    private final void setButtonsVisible(boolean visible) {
        int i;
        for (i = 0; i < mainMenuItems.length; ++i) {
            mainMenuItems[i].enabled = visible;
        }
        // The popup column is shown only at a playing seat; higher seats get the bottom bar alone.
        if (!isNetworkGame()) {
            for (i = 0; i < popupMenuItems.length; ++i) {
                popupMenuItems[i].enabled = visible;
            }
        }
        repaint();
    }

    public final boolean isStarted() {
        return logic.gamePlaying;
    }

    protected final void pointerDragged(int x, int y) {
    }

    public final void paint(Graphics g) {
        // Paint order is background, chat icon, both panels, board, status banner, menu icon, and
        // finally the widgets, so the menus and banner draw over the board.
        g.setColor(this.colorBg);
        g.fillRect(0, 0, UiHelper.screenWidth, UiHelper.screenHeight);
        g.setFont(UiHelper.font);
        paintChatIcon(g);
        g.setColor(0);

        for (int i = 0; i < 2; ++i) {
            players[i].paint(g);
        }

        boardPanel.paint(g);
        paintStatusBar(g);
        g.drawImage(iconMenu, 2, UiHelper.screenHeight - 9, Graphics.TOP | Graphics.LEFT);
        if (uiManager != null) {
            uiManager.paintGame(g);
        }
    }

    /** 创建确认对话框。 */
    public final MessageBox createDialog(int type, String question,
                                          String[] choices, int p4, int p5) {
        // Type 100 is handed out only once per room and returns null on repeats; every other type
        // builds a new box, which also receives whether chat is on screen.
        if (type == 100) {
            if (leaveDialogShown) {
                return null;
            }
            leaveDialogShown = true;
        }
        return new MessageBox(type, question, choices, this.chatShowing, this, p4, p5);
    }

    /** 发送命令到对方。 */
    public final boolean sendCommand(int cmd) {
        // Same payload as requestStart, but sent through sendRestart with an explicit command;
        // dialog 109 passes 1 to accept and 2 to refuse.
        return logic.sendRestart(cmd, players[0].colorIndex + 1, players[0].playerName.getBytes(),
                players[0].timeRemaining, players[0].syncedTickCount, players[getRedIndex()].points,
                players[getBlackIndex()].points);
    }

    /** 显示上一局面。 */
    public final void showPreviousPanel() {
        // Nothing happens when there is no history.
        if (boardPanel.moveHistory.size() > 0) {
            MoveRecord panel = (MoveRecord) boardPanel.moveHistory.lastElement();
            // When the last record reports false from apply, the record before it is applied
            // instead.
            if (!panel.apply()) {
                panel = (MoveRecord) boardPanel.moveHistory.elementAt(boardPanel.moveHistory.size() - 2);
                panel.apply();
            }
        }
    }

    /** 处理对话框的选择结果。 */
    public final void handleCommand(int action, int choice,
                                     int playerId, int data) {
        Util.playSound();
        // The action is the type code given to createDialog. Choice 1 is the second label (确定) of
        // BUTTON_LABELS, which triggers each action; choice 0 declines. Colours and player ids are
        // passed one-based (+1) here, while take-back replies use 2 to refuse and 1 to accept.
        switch (action) {
            case 100:
                this.resetGame();
                return;
            case 101: {
                // An opponent's take-back request; a null target returns without going back to the
                // board.
                PlayerSide target = getPlayerForSeat(playerId);
                if (null == target) {
                    return;
                }
                // A side with no moves has nothing to undo, so the reply is forced to a refusal.
                if (target.moveCount == 0) {
                    choice = 0;
                }
                switch (choice) {
                    case 0:
                        logic.sendTakeBackReply(target.colorIndex + 1, 2);
                        break;
                    case 1:
                        // Accepting undoes the target's move, ends the local turn, clears both
                        // sides' move marks, restores the previous position, and leaves the next
                        // selection to logic.
                        target.undoLastMove();
                        logic.sendTakeBackReply(target.colorIndex + 1, 1);
                        players[0].myTurn = false;
                        players[0].clearMove(false);
                        players[1].clearMove(false);
                        showPreviousPanel();
                        logic.setPendingSelection(target);
                }
            }
            showBoard();
            return;
            case 102:
                showBoard();
                return;
            // An opponent's draw offer; accepting ends the game after swapping sides.
            case 103: {
                PlayerSide target = getPlayerForSeat(playerId);
                if (null == target) {
                    return;
                }
                switch (choice) {
                    case 0:
                        logic.sendDrawReply(target.playerId, 2);
                        break;
                    case 1:
                        logic.sendDrawReply(target.playerId, 1);
                        logic.toggleSides(true);
                        logic.stopGame();
                }
            }
            showBoard();
            return;
            case 104:
                showBoard();
                return;
            // Resignation: the board is shown first, then busy and gameEnded lock the menus while
            // the loss is sent.
            case 105:
                showBoard();
                if (choice == 1) {
                    busy = true;
                    gameEnded = true;
                    logic.sendLoss(players[0].playerId);
                }
            return;
            // Reply to a colour-swap request; accepting rebuilds both sides under the swapped
            // colours.
            case 107:
                switch (choice) {
                    case 0:
                        logic.sendColorSwapReply(players[0].playerId, 2);
                        break;
                    case 1:
                        logic.sendColorSwapReply(players[0].playerId, 1);
                        boardPanel.clearBoard();
                        logic.toggleSides(false);
                        // After the swap, the cursor appears only if this side is now colour 0,
                        // the side that moves first.
                        players[0].cursorVisible = players[0].colorIndex == 0;
                        players[0].setupBoard();
                        players[1].setupBoard();
                        players[0].syncTime();
                        players[1].syncTime();
                }
            showBoard();
            return;
            case 108:
                showBoard();
                return;
            // Accepting also empties the move history and clears canForceBack, so hasPendingMoves
            // turns false unless new moves arrive.
            case 109:
                showBoard();
                switch (choice) {
                    case 0:
                        sendCommand(2);
                        break;
                    case 1:
                        sendCommand(1);
                        canForceBack = false;
                        boardPanel.moveHistory.removeAllElements();
                }
            return;
            // Cases 111, 115, 116 and 117 send this side's own request and set busy, so the
            // waiting banner stays until a type-1 message answers.
            case 111:
                if (choice == 1) {
                    busy = true;
                    logic.sendNewGame(players[0].playerId + 1);
                }
            showBoard();
            return;
            // Case 113 is the flee prompt and 114 the plain leave, told apart by the flag sent;
            // cancelling either returns to the board.
            case 113:
                if (choice == 1) {
                    logic.sendExit(true);
                    resetGame();
                } else {
                    showBoard();
                }
            return;
            case 114:
                if (choice == 1) {
                    logic.sendExit(false);
                    resetGame();
                } else {
                    showBoard();
                }
            return;
            case 115:
                if (choice == 1) {
                    busy = true;
                    logic.sendTakeBackRequest(players[0].colorIndex + 1, players[0].playerId + 1);
                }
            showBoard();
            return;
            case 116:
                if (choice == 1) {
                    busy = true;
                    logic.sendColorSwapRequest(players[0].playerId + 1);
                }
            showBoard();
            return;
            case 117:
                if (choice == 1) {
                    busy = true;
                    logic.sendDrawRequest(players[0].playerId + 1);
                }
            showBoard();
            return;
            // Unknown codes leave the current screen unchanged.
            case 118:
                showBoard();
                break;
            default:
                break;
        }

    }

    /** 处理按钮事件。 */
    public final void onValue(Object source, int event) {
        Util.playSound();
        // Buttons are matched by identity; the container branches below handle focus moves between
        // the bar and the popup column.
        if (source instanceof ImageButton) {
            ImageButton button;
            // Popup row 0 starts a game or, once a game is running, asks for a restart; nothing
            // happens while history loads or a reply is pending.
            if ((button = (ImageButton) source) == popupMenuItems[0]) {
                if (notPlaying) {
                    return;
                }
                if (busy) {
                    return;
                }
                // Outside a reconnect, or once logic.agreed[0] holds, a stopped game sends a start
                // with this side's colour, and a running game with moves offers dialog 111 when
                // canReset allows.
                if (currentRoom.reconnect != 1 || logic.agreed[0]) {
                    if (!logic.gamePlaying) {
                        this.requestStart(players[0].colorIndex + 1);
                    } else {
                        if (this.hasPendingMoves()) {
                            if (!this.canReset) {
                                this.showMessage("当前该项不能使用!", 2);
                                return;
                            }

                            this.createDialog(111, "您要重新开始一盘棋?", BUTTON_LABELS, -1, -1);
                            return;
                        }

                        this.showMessage("当前该项不能使用!", 2);
                        return;
                    }
                } else if (logic.agreed[1]) {
                    // While reconnecting after the opponent has agreed, the start asks for the
                    // colour opposite the opponent's, one-based: opponent colour 0 gives 2 and
                    // colour 1 gives 1. A successful start ends the reconnect state.
                    if (requestStart(2 - players[1].colorIndex)) {
                        currentRoom.reconnect = 0;
                        return;
                    }
                } else {
                    showMessage("等待对方先开始游戏!", 2);
                }
            } else if (button == popupMenuItems[1]) {
                if (notPlaying) {
                    return;
                }
                if (busy) {
                    return;
                }
                if (!logic.gamePlaying) {
                    showMessage("游戏没有开始，当前该项不能使用!", 2);
                    return;
                }
                if (!hasPendingMoves()) {
                    showMessage("还没有开始下棋，当前该项不能使用!", 2);
                    return;
                }
                // Checked after hasPendingMoves, so a force-back state with no own moves still
                // reports that undo is not possible.
                if (players[0].moveCount == 0) {
                    showMessage("当前您不能悔棋!", 2);
                    return;
                }
                if (!this.canUndo) {
                    showMessage("当前该项不能使用!", 2);
                    return;
                }
                createDialog(115, "您要悔棋吗?", BUTTON_LABELS, -1, -1);
            } else if (button == popupMenuItems[2]) {
                if (notPlaying) {
                    return;
                }
                if (busy) {
                    return;
                }
                if (!logic.gamePlaying) {
                    showMessage("游戏没有开始，当前该项不能使用!", 2);
                    return;
                }
                // Resigning is offered only after moves exist or force-back is set.
                if (hasPendingMoves()) {
                    createDialog(105, "您真的认输了?", BUTTON_LABELS, -1, -1);
                } else {
                    showMessage("当前该项不能使用!", 2);
                }
            } else if (button == popupMenuItems[3]) {
                if (notPlaying) {
                    return;
                }
                if (busy) {
                    return;
                }
                if (!logic.gamePlaying) {
                    showMessage("游戏没有开始，当前该项不能使用!", 2);
                    return;
                }
                if (!hasPendingMoves()) {
                    showMessage("还没有开始下棋，当前该项不能使用!", 2);
                    return;
                }
                if (!this.canDraw) {
                    showMessage("当前该项不能使用!", 2);
                    return;
                }
                createDialog(117, "您要和棋吗?", BUTTON_LABELS, -1, -1);
            } else if (button == popupMenuItems[4]) {
                if (notPlaying) {
                    return;
                }
                if (busy) {
                    return;
                }
                if (!logic.gamePlaying) {
                    showMessage("当前该项不能使用!", 2);
                    return;
                }
                // A swap is possible only before the game is accepted and before any move, and
                // only the colour-0 side may ask.
                if (!logic.gameAccepted && !hasPendingMoves()) {
                    if (players[0].colorIndex == 1) {
                        showMessage("当前该项不能使用!", 2);
                        return;
                    }
                    this.createDialog(116, "您要交换颜色吗?", BUTTON_LABELS, -1, -1);
                } else {
                    showMessage("现在已经下过棋，不能交换颜色!", 2);
                }
            } else if (button == popupMenuItems[5]) {
                openChatScreen();
            } else if (button == popupMenuItems[6]) {
                // Rows 6 and 7 reuse the panels' own pointer handling at (0, 0): row 6 targets the
                // top (opponent) panel and row 7 this side's panel.
                players[1].handlePointer(0, 0);
            } else if (button == popupMenuItems[7]) {
                players[0].handlePointer(0, 0);
            } else if (button == mainMenuItems[0]) {
                // At seat 2 or above, leaving always gets the plain prompt, even after the game
                // has ended.
                if (isNetworkGame()) {
                    createDialog(114, "你真的要离开吗?", BUTTON_LABELS, -1, -1);
                    return;
                }

                // After resigning, the leave button does nothing.
                if (gameEnded) {
                    return;
                }
                if (logic.gamePlaying && hasPendingMoves()) {
                    createDialog(113, "你愿意逃跑并被扣分吗?如果你愿意请现在退出!", BUTTON_LABELS, -1, -1);
                } else {
                    createDialog(114, "你真的要离开吗?", BUTTON_LABELS, -1, -1);
                }
                return;
            } else if (button == mainMenuItems[1]) {
                showSettings();
            } else if (button == mainMenuItems[2]) {
                String info = "";
                // Info appears only when both sides' room data is known, with this side first;
                // otherwise the press does nothing.
                if (null != players[0].roomInfo && null != players[1].roomInfo) {
                    info = Util.describeUser(players[0].roomInfo, true);
                    info = info + "\n对方：\n";
                    info = info + Util.describeUser(players[1].roomInfo, false);
                    Util.showUserInfo(info);
                }
            } else if (button == mainMenuItems[3]) {
                openChatScreen();
            } else if (button == mainMenuItems[4]) {
                showRules();
            }
        } else if (source == mainMenuContainer) {
            // Up from the bar focuses popup row 7, the row right above it, while down wraps to row
            // 0 at the top.
            if (event == Widget.keyUp) {
                popupMenuContainer.clearFocus();
                popupMenuContainer.focusChild(popupMenuItems[7]);
                return;
            }

            if (event == Widget.keyDown) {
                popupMenuContainer.clearFocus();
                popupMenuContainer.focusChild(popupMenuItems[0]);
                return;
            }
        } else if (source == popupMenuContainer) {
            // Right from the column returns to the first bar button, and left goes to the last.
            if (event == Widget.keyRight) {
                mainMenuContainer.clearFocus();
                mainMenuContainer.focusChild(mainMenuItems[0]);
                return;
            }

            if (event == Widget.keyLeft) {
                mainMenuContainer.clearFocus();
                mainMenuContainer.focusChild(mainMenuItems[4]);
                return;
            }
        }

    }

    /**
     * Checkbox changes from the widgets are ignored; only onValue reacts to them.
     */
    public final void onFlag(Object source, boolean checked) {
    }
}

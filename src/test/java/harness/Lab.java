package harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

import gameserver.GameServer;
import portal.Portal;

/**
 * The stand-ins on this machine, and handsets whose descriptor points the MIDlet at them.
 */
public final class Lab extends ExternalResource {
    public GameServer server;
    public Portal portal;
    private String jad;

    protected void before() throws Throwable {
        // Fixed port 2000. A previous test's socket may still be closing, so the start is retried
        // up to 50 more times, 200 ms apart.
        server = new GameServer(2000);
        for (int tries = 0; ; tries++) {
            try {
                server.start();
                break;
            } catch (java.net.BindException previousRunStillClosing) {
                if (tries == 50) {
                    throw previousRunStillClosing;
                }
                // Stopping releases whatever the failed start held before the next try.
                server.stop();
                Thread.sleep(200);
            }
        }
        // Port 0 takes any free port, which is written into the descriptor below.
        portal = new Portal(0);
        portal.start();
        // Lets the MIDlet's TLS connection to the portal accept the portal's certificate.
        System.setProperty("javax.net.ssl.trustStore", Portal.KEYS.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        File file = File.createTempFile("chess", ".jad");
        file.deleteOnExit();
        // Needs the built target/chess.jad. The appended attributes point the MIDlet at this
        // machine.
        String descriptor = new String(Files.readAllBytes(Paths.get("target/chess.jad")), StandardCharsets.UTF_8)
                + "GL-Login-Host: 127.0.0.1\nGL-Portal-Host: 127.0.0.1:" + portal.port() + "\n";
        Files.write(file.toPath(), descriptor.getBytes(StandardCharsets.UTF_8));
        jad = file.getPath();
    }

    protected void after() {
        try {
            // A failure while stopping the server must not keep the portal from stopping.
            server.stop();
        } catch (Exception e) {
            // closing
        }
        portal.stop();
    }

    /** A new handset, past its splash, on the main menu with its buttons enabled. */
    public Phone phone() throws Exception {
        Phone phone = Handset.start(jad);
        phone.await("SplashCanvas");
        phone.press(Phone.FIRE);
        phone.await("LobbyCanvas");
        // Presses before the buttons are enabled would be lost.
        await(phone, "screen.buttons.0.enabled", true);
        return phone;
    }

    /** Starts the MIDlet again after it ended, past its splash to the main menu. */
    public static void restart(Phone phone) throws InterruptedException {
        // The emulator shows its launcher once the MIDlet has ended.
        phone.await("Launcher");
        phone.restart();
        phone.await("SplashCanvas");
        phone.press(Phone.FIRE);
        phone.await("LobbyCanvas");
        await(phone, "screen.buttons.0.enabled", true);
    }

    /** A new handset from the main menu through the trial screen to the login form. */
    public Phone loginForm() throws Exception {
        Phone phone = phone();
        phone.press(Phone.FIRE);
        phone.await("业务鉴权");
        phone.command("试用");
        phone.await("用户登录");
        return phone;
    }

    /** A new handset past the trial screen and logged in as a registered user, in a room's lobby. */
    public Phone login(String name) throws Exception {
        // The user must exist on the server before the login form is sent.
        server.addUser(name, "secret");
        Phone phone = loginForm();
        phone.enter("用户名", name);
        phone.enter("密", "secret");
        phone.command("进入");
        phone.await("RoomCanvas");
        // Slot -1 until the player sits down.
        await(phone, "screen.client.localPlayer.slot", -1);
        return phone;
    }

    /** Sits at a free seat of the lobby. */
    public static void sit(Phone phone, int table, int seat) throws InterruptedException {
        focusSeat(phone, table, seat);
        phone.press(Phone.FIRE);
        await(phone, "screen.client.localPlayer.statusFlag", 1);
    }

    /** Moves the lobby's focus onto a seat, wherever it is. */
    public static void focusSeat(Phone phone, int table, int seat) {
        // With nothing focused, RIGHT focuses the menu. UP then brings the table view into focus.
        if (phone.get("screen.menu.getFocused()") == null) {
            phone.press(Phone.RIGHT);
        }
        if (phone.get("screen.menu.getFocused()") != phone.get("screen.roomView")) {
            phone.press(Phone.UP);
        }
        String tables = "screen.roomView.seats.";
        if (phone.get(tables + table + ".getFocused()") == null) {
            while (phone.get("screen.roomView.getFocused()") != phone.get(tables + table)) {
                int at = (Integer) phone.get("screen.roomView.focusIndex");
                if (phone.get("screen.roomView.getFocused().getFocused()") != null) {
                    // BACK leaves a table whose seat has focus, so the focus moves between tables
                    // again.
                    phone.press(Phone.BACK);
                } else {
                    // Tables sit two to a row. At index 0 going to table 3, row 0 is above row 1,
                    // so DOWN is pressed; within one row it is RIGHT.
                    phone.press(at / 2 < table / 2 ? Phone.DOWN : at / 2 > table / 2 ? Phone.UP : Phone.RIGHT);
                }
            }
            phone.press(Phone.FIRE);
        }
        // RIGHT steps through the table's seats until the wanted one has focus.
        while (phone.get(tables + table + ".getFocused()") != phone.get(tables + table + ".seats." + seat)) {
            phone.press(Phone.RIGHT);
        }
    }

    /** Presses a button of the lobby's button row, counted from 0, wherever the focus is. */
    public static void lobbyButton(Phone phone, int index) {
        if (phone.get("screen.menu.getFocused()") == null) {
            phone.press(Phone.RIGHT);
        }
        while (phone.get("screen.menu.getFocused()") != phone.get("screen.buttonPanel")) {
            phone.press(Phone.BACK);
        }
        while (phone.get("screen.buttonPanel.getFocused()") != phone.get("screen.menuButtons." + index)) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
    }

    /** Opens the focused seat's popup menu and picks the entry. */
    public static void popup(Phone phone, String item) throws InterruptedException {
        phone.press(Phone.FIRE);
        await(phone, "screen.popup.enabled", true);
        while (!String.valueOf(phone.get("screen.popup.getFocused().text")).equals(item)) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** Two players seated at table 1, both ready: the game starts and both boards open. */
    public Phone[] game() throws Exception {
        Phone red = login("alice");
        Phone black = login("bob");
        sit(red, 0, 0);
        sit(black, 0, 1);
        popup(red, "开始");
        // Red is ready before black, so black's ready starts the game.
        await(red, "screen.client.localPlayer.ready", true);
        popup(black, "开始");
        red.await("BoardCanvas");
        black.await("BoardCanvas");
        await(red, "screen.notPlaying", false);
        await(black, "screen.notPlaying", false);
        return new Phone[] {red, black};
    }

    /** Moves the cursor over the board and selects the piece, then its target. */
    public static void move(Phone phone, int fromX, int fromY, int toX, int toY) throws InterruptedException {
        await(phone, "screen.players.0.myTurn", true);
        // An enabled first menu item means the menu is open. SOFT1 closes it before the board is
        // used.
        if ((Boolean) phone.get("screen.mainMenuItems.0.enabled")) {
            phone.press(Phone.SOFT1);
        }
        cursor(phone, fromX, fromY);
        phone.press(Phone.FIRE);
        cursor(phone, toX, toY);
        phone.press(Phone.FIRE);
    }

    /** Picks a button of the board's menu: the bottom row counted from 0, or with more the column above. */
    public static void gameMenu(Phone phone, boolean more, int index) {
        if ((Boolean) phone.get("screen.mainMenuItems.0.enabled")) {
            phone.press(Phone.SOFT1);
        }
        // The menu has first been closed, so this SOFT1 opens it from a known focus.
        phone.press(Phone.SOFT1);
        if (more) {
            phone.press(Phone.UP);
            // One UP enters the column at index 7, and each further UP goes down one index. Index
            // 3 takes 5 presses.
            for (int i = 7; i > index; i--) {
                phone.press(Phone.UP);
            }
        } else {
            for (int i = 0; i < index; i++) {
                phone.press(Phone.RIGHT);
            }
        }
        phone.press(Phone.FIRE);
    }

    private static void cursor(Phone phone, int x, int y) {
        // Each press is read back, so the cursor's moves are not assumed.
        while ((Integer) phone.get("screen.players.0.cursorX") != x) {
            phone.press((Integer) phone.get("screen.players.0.cursorX") < x ? Phone.RIGHT : Phone.LEFT);
        }
        while ((Integer) phone.get("screen.players.0.cursorY") != y) {
            phone.press((Integer) phone.get("screen.players.0.cursorY") < y ? Phone.DOWN : Phone.UP);
        }
    }

    /** Waits until the value at the path reads as expected. */
    public static void await(Phone phone, String path, Object expected) throws InterruptedException {
        Object value = null;
        // 300 tries 100 ms apart, about 30 s. Values compare as text, so Integer 6 matches 6 and a
        // null value matches null. An exception counts as not there yet.
        for (int i = 0; i < 300; i++) {
            try {
                value = phone.get(path);
            } catch (RuntimeException notThere) {
                value = notThere;
            }
            if (String.valueOf(value).equals(String.valueOf(expected))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(path + " is " + value + ", not " + expected + " on " + phone.screen());
    }
}

/*
 * Logs in two or three phones, each in its own emulator, and checks through one what another does
 * in the lobby: arrivals, seats, ready, settings, watching, user info and changes of room and
 * server. Lab.await polls a get path on a phone until it shows the value, since a phone learns of
 * another's change only when the server's message reaches it.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import harness.Lab;
import harness.Phone;

/** The lobby of a room, with two or three players in it. */
public class LobbyTest {
    @Rule
    public Lab lab = new Lab();

    static Object seat(Phone phone, int table, int seat) {
        return phone.get("screen.roomView.seats." + table + ".seats." + seat + ".data");
    }

    @Test
    public void playersArriveSitStandAndLeaveLive() throws Exception {
        Phone alice = lab.login("alice");
        Phone bob = lab.login("bob");
        // Both logged-in players are known to alice, and the room's player count agrees.
        Lab.await(alice, "screen.client.objectsByKey.size()", 2);
        Lab.await(alice, "screen.client.currentRoomObj.playerCount", 2);
        // Lab.sit takes a table and a seat, both counted from 0; alice must then see bob in seat 1
        // of table 0.
        Lab.sit(bob, 0, 1);
        Lab.await(alice, "screen.roomView.seats.0.seats.1.data.getName()", "bob");
        Lab.popup(bob, "离开座位");
        // Standing up empties the seat for the others.
        Lab.await(alice, "screen.roomView.seats.0.seats.1.data", null);
        Lab.lobbyButton(bob, 0);
        // Leaving by the lobby's first button removes bob from alice's view of the room.
        Lab.await(alice, "screen.client.objectsByKey.size()", 1);
    }

    @Test
    public void sitLeaveStartAndTheAutoStartSetting() throws Exception {
        Phone alice = lab.login("alice");
        Phone bob = lab.login("bob");
        Lab.sit(alice, 0, 0);
        Lab.popup(alice, "离开座位");
        // After standing, alice's slot is -1; FIRE on the same focus sits her again, giving
        // statusFlag 1.
        Lab.await(alice, "screen.client.localPlayer.slot", -1);
        alice.press(Phone.FIRE);
        Lab.await(alice, "screen.client.localPlayer.statusFlag", 1);
        // Starting marks her ready, which bob must see on her seat.
        Lab.popup(alice, "开始");
        Lab.await(bob, "screen.roomView.seats.0.seats.0.data.ready", true);

        // The lobby's second button opens the settings; both check boxes are in a group with an
        // empty label.
        Lab.lobbyButton(bob, 1);
        bob.await("大厅设置");
        bob.check("", "声音提示开", false);
        bob.check("", "坐下自动开始", true);
        bob.command("确定");
        // Sound off is kept in SettingsStore and auto-start in the session.
        assertEquals(false, bob.get("pub.SettingsStore.soundEnabled"));
        assertEquals(true, bob.get("pub.Util.session.autoStart"));
        // With auto-start on, sitting makes bob ready with no start command.
        Lab.sit(bob, 1, 1);
        Lab.await(alice, "screen.roomView.seats.1.seats.1.data.ready", true);
    }

    @Test
    public void watchAGameInPlay() throws Exception {
        // The game from lab.game must be at table 0 with alice in its first player slot.
        lab.game();
        Phone carol = lab.login("carol");
        Lab.focusSeat(carol, 0, 0);
        Lab.popup(carol, "旁观游戏");
        carol.await("BoardCanvas");
        Lab.await(carol, "screen.players.0.playerName", "alice");
        // Watching opens the board as a network game.
        assertEquals(true, carol.get("screen.isNetworkGame()"));
    }

    @Test
    public void userDetailsOwnInfoAndHelp() throws Exception {
        Phone alice = lab.login("alice");
        Phone bob = lab.login("bob");
        Lab.sit(bob, 0, 1);
        Lab.await(alice, "screen.roomView.seats.0.seats.1.data.getName()", "bob");
        Lab.focusSeat(alice, 0, 1);
        // Details of bob come up on alice's phone; the third lobby button then shows her own
        // record with her room, and the fifth the help.
        Lab.popup(alice, "详细信息");
        alice.await("用户:bob");
        alice.command("返    回");
        alice.await("RoomCanvas");
        Lab.lobbyButton(alice, 2);
        String own = alice.await("自己:alice");
        assertTrue(own, own.contains("房间:象棋一室"));
        alice.command("返    回");
        Lab.lobbyButton(alice, 4);
        alice.await("游戏大厅帮助");
    }

    @Test
    public void changeRoomAndGameServer() throws Exception {
        Phone alice = lab.login("alice");
        Phone bob = lab.login("bob");
        Lab.lobbyButton(bob, 3);
        bob.await("更换游戏房间");
        bob.choose("象棋二室");
        // Changing room moves bob out of alice's room, so her count falls back to 1.
        Lab.await(bob, "screen.statusBar.scrollText", "象棋一服, 象棋二室");
        Lab.await(alice, "screen.client.objectsByKey.size()", 1);
        Lab.lobbyButton(bob, 3);
        bob.await("更换游戏房间");
        bob.choose("更换服务器");
        bob.await("更换游戏服务器");
        bob.choose("象棋二服");
        // Changing server enters that server's first room, 象棋一室, as the status bar shows.
        Lab.await(bob, "screen.statusBar.scrollText", "象棋二服, 象棋一室");
        assertEquals("象棋二服", bob.get("screen.client.selectedServer.getName()"));
    }

    @Test
    public void aRoomOfOneTableAfterALargerOne() throws Exception {
        Phone alice = lab.login("alice");
        // The focus is put on table 5 of the first room before moving to 象棋三室, a room of one
        // table; sitting at table 0 there must still work.
        Lab.focusSeat(alice, 5, 0);
        Lab.lobbyButton(alice, 3);
        alice.await("更换游戏房间");
        alice.choose("象棋三室");
        Lab.await(alice, "screen.statusBar.scrollText", "象棋一服, 象棋三室");
        Lab.sit(alice, 0, 0);
    }

    @Test
    public void changeServerWhenTheLoginServerListsOnlyOne() throws Exception {
        // With the login server listing only its first game server, the change-server list must
        // still lead back to a room.
        lab.server.listed = 1;
        Phone alice = lab.login("alice");
        Lab.lobbyButton(alice, 3);
        alice.await("更换游戏房间");
        alice.choose("更换服务器");
        alice.await("更换游戏服务器");
        alice.choose("象棋一服");
        alice.await("RoomCanvas");
    }
}

/*
 * Drives the in-game chat room on emulated handsets: players see each other in the user list,
 * messages reach the other player's log, and a settings switch removes and re-adds a player; a
 * guest can open the room but is refused when sending.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import harness.Lab;
import harness.Phone;

/** The chat room of a game's table. */
public class ChatTest {
    @Rule
    public Lab lab = new Lab();

    /**
     * Path prefix read through Phone.get, from a static field down to the chat screen's objects.
     */
    static final String CHAT = "pub.Util.world.roomController.gameCanvas.chatScreen.";

    /**
     * Opens the compose screen from the chat screen showing and waits until its title appears.
     */
    static void say(Phone phone) {
        phone.command("说话");
        phone.await("聊天室- 说话");
    }

    @Test
    public void playersTalkToAllAndToOneAndCanSwitchTheChatOff() throws Exception {
        Phone[] p = lab.game();
        Phone red = p[0], black = p[1];
        // Both players must be in the chat's user list before talking, or a message could go out
        // before the other side joined.
        Lab.await(red, CHAT + "service.users.size()", 2);
        Lab.await(black, CHAT + "service.users.size()", 2);
        Lab.gameMenu(red, false, 3);
        red.await("聊天室- 聊天记录");
        say(red);
        red.command("用户列表");
        String users = red.await("聊天室- 用户列表");
        assertTrue(users, users.contains("alice") && users.contains("bob"));
        red.choose("bob");
        assertTrue(red.await("用户信息").contains("用户:bob"));
        red.command("返    回");
        red.await("聊天室- 用户列表");
        red.command("返回");
        red.await("聊天室- 说话");
        red.enter("输入聊天语", "走得好");
        red.command("发送");
        // The log holds sender, colon, text and a newline per message, so each later check repeats
        // the earlier lines.
        Lab.await(black, CHAT + "chatLog.getString()", "alice:走得好\n");
        say(red);
        red.check("常用语句", "你好!", true);
        red.check("聊天对象", "bob", true);
        red.command("发送");
        // Choosing a recipient puts the recipient's name and a comma before the text.
        Lab.await(black, CHAT + "chatLog.getString()", "alice:走得好\nalice:bob,你好!\n");
        say(red);
        // Picking an earlier phrase resends "走得好", still addressed to bob since the recipient
        // choice is kept.
        red.check("说过的话", "走得好", true);
        red.command("发送");
        Lab.await(black, CHAT + "chatLog.getString()", "alice:走得好\nalice:bob,你好!\nalice:bob,走得好\n");
        say(red);
        red.command("帮助");
        red.await("聊天室- 帮助");

        Lab.gameMenu(black, false, 1);
        black.await("设置");
        black.check("", "禁用聊天室", true);
        black.command("确定");
        // Disabling chat on one handset takes that player out of the other's user list, and
        // re-enabling puts them back.
        Lab.await(red, CHAT + "service.users.size()", 1);
        Lab.gameMenu(black, false, 1);
        black.await("设置");
        black.check("", "禁用聊天室", false);
        black.command("确定");
        Lab.await(red, CHAT + "service.users.size()", 2);
        Lab.await(black, CHAT + "state", 3);
        // Once black's chat reaches state 3, its user count is read directly without waiting.
        assertEquals(2, black.get(CHAT + "service.users.size()"));
    }

    @Test
    public void aGuestMayReadButNotSpeak() throws Exception {
        lab.game();
        Phone guest = lab.loginForm();
        guest.command("来宾进入");
        guest.await("RoomCanvas");
        Lab.focusSeat(guest, 0, 0);
        Lab.popup(guest, "旁观游戏");
        guest.await("BoardCanvas");
        // Three users: the two players and the watching guest.
        Lab.await(guest, CHAT + "service.users.size()", 3);
        // Key '5' opens the chat log from the board.
        guest.press('5');
        guest.await("聊天室- 聊天记录");
        say(guest);
        guest.enter("输入聊天语", "hello");
        guest.command("发送");
        guest.await("您是用来宾身份登录的");
    }
}

/*
 * Drives phones from the main menu through the business authentication, the login form, guest
 * entry and the registration forms, checking screens and the session and room state the MIDlet
 * keeps. Each test gets its phones from lab.login or lab.loginForm and waits for screens by title
 * or text before acting on them.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import harness.Lab;
import harness.Phone;

/** The trial, the login server, login, guests and registration. */
public class EntryTest {
    @Rule
    public Lab lab = new Lab();

    @Test
    public void eachEntryIntoARoomCountsOneTrial() throws Exception {
        // One login is one entry, so the count is 1; after leaving by the lobby's first button and
        // a restart, the authentication screen must show 14 of the 15 free trials left.
        Phone phone = lab.login("alice");
        assertEquals(1, phone.get("pub.Util.session.optionG"));
        Lab.lobbyButton(phone, 0);
        Lab.restart(phone);
        phone.press(Phone.FIRE);
        assertTrue(phone.await("业务鉴权").contains("您还可以免费试用14次！"));
    }

    @Test
    public void enteringReadsAndStoresTheServerLists() throws Exception {
        Phone phone = lab.loginForm();
        // The server lists are read on entry: one login server, named 乐游天地, and two game servers.
        assertEquals(1, phone.get("pub.Util.session.loginServerCount"));
        assertEquals("乐游天地", phone.get("pub.Util.world.roomController.currentServer.getName()"));
        assertEquals(2, ((Object[]) phone.get("pub.Util.world.roomController.servers")).length);
    }

    @Test
    public void loginEntersARoomAndTheNameIsRemembered() throws Exception {
        Phone phone = lab.login("alice");
        // The status bar names the game server and the room the login entered.
        assertEquals("象棋一服, 象棋一室", phone.get("screen.statusBar.scrollText"));
        Lab.lobbyButton(phone, 0);
        Lab.restart(phone);
        phone.press(Phone.FIRE);
        phone.await("业务鉴权");
        // Taking a trial leads to the login form, which must already show the name used before the
        // restart.
        phone.command("试用");
        assertTrue(phone.await("用户登录").contains("用户名:alice"));
    }

    @Test
    public void loginShowsTheServersErrorAndTheClientsCheckAndCanBeRetried() throws Exception {
        lab.server.addUser("alice", "secret");
        Phone phone = lab.loginForm();
        // An empty name is refused on the phone with the message Util.checkUsername gives for it.
        phone.enter("用户名", "");
        phone.command("进入");
        phone.await("用户名必须填写");
        phone.command("返    回");
        phone.enter("用户名", "alice");
        // A wrong password gets the server's error; after back the form is still there, and the
        // right password enters a room.
        phone.enter("密", "wrong");
        phone.command("进入");
        phone.await("用户名或密码输入错误");
        phone.command("返    回");
        phone.await("用户登录");
        phone.enter("密", "secret");
        phone.command("进入");
        phone.await("RoomCanvas");
        // A second phone with a name the server does not know gets the not-registered message.
        phone = lab.loginForm();
        phone.enter("用户名", "nobody");
        phone.enter("密", "secret");
        phone.command("进入");
        phone.await("没有在乐游天地注册过");
    }

    @Test
    public void registerByHandAndAutomatically() throws Exception {
        Phone phone = lab.loginForm();
        phone.command("注册新用户");
        phone.await("注册新用户");
        phone.enter("用户名", "carol");
        phone.enter("昵称", "小卡");
        phone.enter("密码:", "abcde");
        // The confirmation differs by one letter, so the form must refuse; "abcde" has five
        // characters, the shortest length the password message in UtilTest allows.
        phone.enter("密码确认", "abcdf");
        phone.command("确定");
        phone.await("密码与密码确认不符");
        phone.command("返    回");
        phone.enter("密码确认", "abcde");
        phone.command("确定");
        String shown = phone.await("注册用户成功");
        // The success screen shows the chosen name and password, and confirming it enters a room
        // as carol.
        assertTrue(shown, shown.contains("用户名：carol") && shown.contains("密码：abcde"));
        phone.command("确定");
        phone.await("RoomCanvas");
        Lab.await(phone, "screen.client.localPlayer.getName()", "carol");

        phone = lab.loginForm();
        phone.command("注册新用户");
        phone.await("注册新用户");
        // Automatic registration picks the name, which must start with qy and become the session's
        // account.
        phone.command("自动注册");
        assertTrue(phone.await("注册用户成功").contains("用户名：qy"));
        assertTrue(((String) phone.get("pub.Util.session.getAccountName()")).startsWith("qy"));
    }

    @Test
    public void guestIsAskedToRegisterToSitAndReentersWithTheNewName() throws Exception {
        Phone phone = lab.loginForm();
        phone.command("来宾进入");
        phone.await("RoomCanvas");
        assertTrue(((String) phone.get("pub.Util.session.getAccountName()")).startsWith("#guest"));
        // From the room, RIGHT and two FIREs try to sit; as a guest the phone must ask to register
        // instead, and after registering it is back in a room as dave.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.await("您是用来宾身份进入的");
        phone.command("是");
        phone.await("注册新用户");
        phone.enter("用户名", "dave");
        phone.enter("密码:", "abcde");
        phone.enter("密码确认", "abcde");
        phone.command("确定");
        phone.await("注册用户成功");
        phone.command("确定");
        Lab.await(phone, "screen.client.localPlayer.getName()", "dave");
    }

    @Test
    public void registerAMemberCard() throws Exception {
        Phone phone = lab.loginForm();
        phone.command("注册会员");
        phone.await("注册星河会员");
        // A member card registration with a new name and password must leave both as the session's
        // account.
        phone.enter("用户", "erin");
        phone.enter("密码", "abcde");
        phone.enter("会员卡", "8800123");
        phone.enter("卡密码", "42");
        phone.command("注册");
        phone.await("注册会员成功");
        assertEquals("erin", phone.get("pub.Util.session.getAccountName()"));
        assertEquals("abcde", phone.get("pub.Util.session.getPassword()"));
    }
}

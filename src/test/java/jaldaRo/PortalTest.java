/*
 * Each test drives one emulated phone through the portal's forms, pressing keys, running commands
 * and filling fields by label, then reads the MIDlet's state back through get paths. Every test
 * starts with register, which opens the options list through option, registers MOBILE and returns
 * the password that lab.portal's sms gives for it. After register the tests run the back command,
 * which leaves the phone on the options list, so the next option call picks its entry without
 * pressing the menu keys again. The last test leaves the portal for the game and reaches the
 * business authentication.
 */
package jaldaRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import harness.Lab;
import harness.Phone;

/** The Monternet portal through the main menu's options list, and the business authentication once the trial is over. */
public class PortalTest {
    /**
     * JUnit builds a new PortalTest, and with it a new Lab, for each test method, so each test
     * gets its own Lab.
     */
    @Rule
    public Lab lab = new Lab();

    /** MicroEmulator's numeric text fields hold only numbers that fit an int. */
    static final String MOBILE = "1380013800";

    /** The main menu's options list, on the entry; the portal's screens return to the list. */
    static Phone option(Phone phone, String entry) {
        // When the phone already shows the options list, as after a portal screen's back command,
        // the menu keys are skipped.
        if (!phone.screen().equals("订购选项")) {
            // Three DOWN presses and FIRE select the menu's button 3 counted from 0, as
            // MainMenuTest.button(phone, 3) does from a focus on the first button; that button
            // opens the options list.
            phone.press(Phone.DOWN);
            phone.press(Phone.DOWN);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            // choose needs the list on screen, so the call waits for its title first.
            phone.await("订购选项");
        }
        phone.choose(entry);
        return phone;
    }

    /** Registers the phone number with the portal through the forms; returns the password sent by SMS. */
    String register(Phone phone) {
        option(phone, "注册梦网用户");
        // await returns the screen's text, which must carry the terms heading.
        assertTrue(phone.await("阅读服务条款").contains("梦网服务条款"));
        phone.command("同意");
        phone.await("输入手机号码");
        // Confirming with the number field still empty must bring the warning, and its back
        // command returns to the number form for the real entry.
        phone.command("确定");
        phone.await("警告：请输入您的手机号码！");
        phone.command("返    回");
        phone.enter("请输入手机号码", MOBILE);
        phone.command("确定");
        phone.await("输入梦网密码");
        // The password is the one lab.portal sent by SMS to MOBILE; typing it back completes the
        // registration.
        String password = lab.portal.sms(MOBILE);
        phone.enter("请输入您收到的梦网密码", password);
        phone.command("确定");
        phone.await("梦网用户注册成功！");
        return password;
    }

    @Test
    public void registerAMonternetUser() throws Exception {
        Phone phone = lab.phone();
        String password = register(phone);
        // Both values are read through the portal object reached from the static Util.world, so
        // they show what the MIDlet kept, not what the forms displayed.
        assertEquals(MOBILE, phone.get("pub.Util.world.menuCanvas.portal.getMobile()"));
        assertEquals(password, phone.get("pub.Util.world.menuCanvas.portal.getMengPassword()"));
    }

    @Test
    public void changeThePasswordAfterCheckingTheFields() throws Exception {
        Phone phone = lab.phone();
        String password = register(phone);
        phone.command("返    回");
        option(phone, "更改梦网密码");
        phone.await("更改梦网密码");
        phone.enter("原密码", password);
        // A five-character new password, though the same in both fields, must be refused with the
        // warning; the six-character one below is accepted.
        phone.enter("新密码", "12345");
        phone.enter("重", "12345");
        phone.command("确定");
        phone.await("警告：您的新密码输入有误！");
        phone.command("返    回");
        phone.enter("新密码", "654321");
        phone.enter("重", "654321");
        phone.command("确定");
        phone.await("您的梦网密码已经修改成功！");
        // The new password replaces the registered one in the portal object.
        assertEquals("654321", phone.get("pub.Util.world.menuCanvas.portal.getMengPassword()"));
    }

    @Test
    public void retrieveThePasswordToThePhone() throws Exception {
        Phone phone = lab.phone();
        register(phone);
        phone.command("返    回");
        option(phone, "取回梦网密码");
        phone.await("取回梦网密码");
        phone.command("确定");
        phone.await("您的梦网密码已经通过短信发送到您的手机上");
    }

    @Test
    public void subscribingReadsTheFeeTermsAndTheBillingAnswersUnpaid() throws Exception {
        Phone phone = lab.phone();
        register(phone);
        phone.command("返    回");
        option(phone, "订购星海游戏");
        String terms = phone.await("阅读收费条款");
        // The whole text is the assertion message, so a failure shows what the screen said.
        assertTrue(terms, terms.contains("收费条款"));
        phone.command("同意");
        phone.await("输入验证码");
        // The picture code the form asks for comes from lab.portal, as the SMS password does.
        phone.enter("请输入图片验证码", lab.portal.pictureCode());
        phone.command("确定");
        // The order must end in this failure message, the billing's answer for an unpaid order as
        // the test's name has it.
        phone.await("订购请求失败。");
    }

    @Test
    public void unsubscribingSaysThereIsNoSubscription() throws Exception {
        Phone phone = lab.phone();
        register(phone);
        phone.command("返    回");
        option(phone, "退订星海游戏");
        phone.await("退订星河游戏");
        phone.enter("请输入图片验证码", lab.portal.pictureCode());
        phone.command("确定");
        // With nothing ordered, the cancel request must fail with the no-subscription message.
        phone.await("取消订购请求失败，用户没有订购。");
    }

    @Test
    public void clearTheMonternetRecord() throws Exception {
        Phone phone = lab.phone();
        register(phone);
        phone.command("返    回");
        option(phone, "清除梦网记录");
        phone.await("清除梦网记录");
        phone.command("确定");
        phone.await("梦网记录清除成功！");
        // Clearing the record leaves the portal object without a mobile number.
        assertEquals(null, phone.get("pub.Util.world.menuCanvas.portal.getMobile()"));
    }

    @Test
    public void afterFifteenEntriesTheGameAuthenticatesTheNumberTypedAndOffersToSubscribe() throws Exception {
        Phone phone = lab.phone();
        String password = register(phone);
        phone.command("返    回");
        option(phone, "清除梦网记录");
        // Here the confirmation is awaited by its question text rather than by the screen title
        // used in clearTheMonternetRecord.
        phone.await("您确定要清除");
        phone.command("确定");
        phone.await("梦网记录清除成功！");
        phone.command("返    回");
        // This entry of the options list leads back to the main menu canvas.
        phone.choose("返回主菜单");
        phone.await("LobbyCanvas");
        // optionG counts entries into a room: EntryTest sees 1 after one entry with 14 trials
        // left, so 15 leaves none, and the game must ask for authentication without offering the
        // trial.
        phone.set("pub.Util.session.optionG", 15);
        // Three UP presses undo option's three DOWN presses and reach the first button, whose FIRE
        // starts the game, as the FIRE after a restart does in EntryTest.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        String shown = phone.await("你的手机号码输入有误");
        assertFalse(shown.contains("试用"));
        // Confirming with no number entered must bring the number warning before the number is
        // typed.
        phone.command("确定");
        phone.await("警告：请输入您的手机号码！");
        phone.command("返    回");
        // On this screen the number and password are keyed on the keypad with type, and DOWN moves
        // from the number field to the password field.
        phone.type(MOBILE);
        phone.press(Phone.DOWN);
        phone.type(password);
        phone.command("确定");
        // The number and password authenticate, but without an order the game refuses entry and
        // offers the order command, which opens the fee terms and a new picture code.
        phone.await("您尚未订购，请先订购本游戏。");
        phone.command("订购");
        phone.await("阅读收费条款");
        assertNotNull(lab.portal.pictureCode());
    }
}

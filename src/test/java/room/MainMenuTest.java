/*
 * Checks the main menu canvas after start, its five buttons and the settings store behind them,
 * including what a restart keeps and what exit leaves. button presses DOWN from wherever the focus
 * is, so in a test that presses several, each index counts from the previous button: button 1 then
 * button 3 reaches the fifth button, the same exit as button 4.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import harness.Lab;
import harness.Phone;

/** The splash, the main menu's buttons and the store behind them. */
public class MainMenuTest {
    @Rule
    public Lab lab = new Lab();

    /** Presses the main menu's button, counted from 0. */
    static void button(Phone phone, int index) {
        for (int i = 0; i < index; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    @Test
    public void startShowsSplashThenMenuOnTheStore() throws Exception {
        Phone phone = lab.phone();
        assertEquals("LobbyCanvas", phone.screen());
        assertEquals(true, phone.get("pub.SettingsStore.isStoreAvailable()"));
        assertEquals(5, ((Object[]) phone.get("screen.buttons")).length);
    }

    @Test
    public void soundButtonTogglesAndIsKeptAcrossRuns() throws Exception {
        Phone phone = lab.phone();
        button(phone, 1);
        assertEquals(false, phone.get("pub.SettingsStore.soundEnabled"));
        // Turning sound off must put the very image object at buttonImages 5, 0 on button 1, not a
        // copy.
        assertSame(phone.get("screen.buttonImages.5.0"), phone.get("screen.buttons.1.normalImage"));

        button(phone, 3);
        phone.await("Launcher");
        // The value is set in memory after exit; restart must still read false, so the setting
        // comes from the store.
        phone.set("pub.SettingsStore.soundEnabled", true);
        Lab.restart(phone);
        assertEquals(false, phone.get("pub.SettingsStore.soundEnabled"));
    }

    @Test
    public void introductionShowsVersionAndAboutShowsName() throws Exception {
        Phone phone = lab.phone();
        button(phone, 2);
        assertTrue(phone.await("游戏介绍").contains("游戏版本:1.0.0"));
        phone.command("返    回");
        phone.await("LobbyCanvas");
        // After the introduction the focus stays on button 2, so one DOWN reaches the options
        // list.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await("订购选项");
        phone.choose("关于");
        assertTrue(phone.await("关于").contains("名称：中国象棋"));
    }

    @Test
    public void exitSavesTheStoreAndEndsTheMidlet() throws Exception {
        Phone phone = lab.phone();
        button(phone, 4);
        phone.await("Launcher");
        assertEquals("Launcher", phone.get("org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getSimpleName()"));
        // Exit leaves the emulator on its launcher and the session's store released to null.
        assertEquals(null, phone.get("pub.Util.session.store"));
    }
}

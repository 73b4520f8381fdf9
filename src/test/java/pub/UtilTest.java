/*
 * Runs Util's static text helpers on fixed input: the two-byte string round trip, the name and
 * password checks, the rank titles and the byte comparison of names.
 */
package pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The text rules the login, registration and lobby rest on. */
public class UtilTest {
    @Test
    public void chineseTextSurvivesTheTwoByteEncoding() {
        assertEquals("象棋一室 (2人)", Util.decodeString(Util.encodeString("象棋一室 (2人)")));
    }

    @Test
    public void userNamesAndPasswordsAreChecked() {
        assertEquals("用户名必须填写", Util.checkUsername("", false));
        assertNull(Util.checkUsername("Alice", false));
        // With the second argument true, "Alice" must draw the same message as a twenty-character
        // name, while "alice_1" passes.
        assertEquals(Util.checkUsername("twenty_characters_xx", false), Util.checkUsername("Alice", true));
        assertNull(Util.checkUsername("alice_1", true));
        assertNull(Util.checkPassword("abc", false));
        // The password rule holds only with the flag true: "abc" passes without it, and with it a
        // four-character password and one holding ';' get the same message.
        assertEquals("密码的长度必须在5-15之间,密码中不能有中文或下面两个字符' ;", Util.checkPassword("abcd", true));
        assertEquals(Util.checkPassword("abcd", true), Util.checkPassword("abc;de", true));
    }

    @Test
    public void rankTitlesUnfoldFromTheRoomsList() {
        // rankData and rankTitles are static, so these values stay for any later test in the same
        // run.
        Util.rankData = Util.encodeString("[9-7]%d级棋士,大师,特级大师,");
        Util.rankTitles = null;
        // The range [9-7] fills %d with 9, 8 and 7 for indices 0 to 2, the two plain titles follow
        // at 3 and 4, and index 9, past the list, gives the last title.
        assertEquals("9级棋士", Util.rankTitle(0));
        assertEquals("7级棋士", Util.rankTitle(2));
        assertEquals("大师", Util.rankTitle(3));
        assertEquals("特级大师", Util.rankTitle(4));
        assertEquals("特级大师", Util.rankTitle(9));
    }

    @Test
    public void namesMatchWholeNotByTheirStart() {
        byte[] alice = Util.encodeString("alice");
        // An encoded name must equal the same name's raw bytes, while a prefix or an empty array
        // must not.
        assertEquals(0, Util.compareBytes(alice, "alice".getBytes()));
        assertNotEquals(0, Util.compareBytes(alice, "ali".getBytes()));
        assertNotEquals(0, Util.compareBytes(alice, new byte[0]));
    }
}

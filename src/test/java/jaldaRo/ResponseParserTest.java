/*
 * Feeds ResponseParser a fixed portal answer and checks its tag, number and base64 readers, then
 * that a null answer reads as a missing tag.
 */
package jaldaRo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pub.Util;

/** Reading the portal's answers: tags, numbers and base64 of UTF-16LE text. */
public class ResponseParserTest {
    /**
     * result_id is negative so that getInt must read the sign.
     */
    static final String ANSWER = "<pda_response><result_id>-203</result_id><sessionid>S1</sessionid>"
            + "<fee_comment>//5hjMto</fee_comment></pda_response>";

    @Test
    public void readsTagsNumbersAndBase64Text() throws NodeNotFoundException {
        ResponseParser parser = new ResponseParser(ANSWER.getBytes());
        assertEquals(-203, parser.getInt("result_id"));
        assertEquals("S1", parser.getString("sessionid"));
        byte[] encoded = parser.getBytes("fee_comment");
        // The tag's eight base64 characters give (8 + 2) / 4 * 3 = 6 bytes: the two-byte mark
        // checked below and four bytes for two UTF-16 characters.
        byte[] text = new byte[(encoded.length + 2) / 4 * 3];
        ResponseParser.decode(encoded, text);
        assertEquals(-1, text[0]);
        assertEquals(-2, text[1]);
        assertEquals("象棋", Util.readUnicode(text, 2, text.length - 2));
    }

    @Test(expected = NodeNotFoundException.class)
    public void aMissingTagOrAFailedRequestIsNotFound() throws NodeNotFoundException {
        // A null body, as from a failed request, must throw the same exception as an absent tag.
        new ResponseParser(null).getInt("result_id");
    }
}

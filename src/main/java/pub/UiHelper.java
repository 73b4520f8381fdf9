/*
 * Shared screen and layout defaults, the common font and thin wrappers over LCDUI and media calls.
 * initFont must run before anything reads font, because TextLabel copies UiHelper.font in its
 * constructor; it also replaces the default lineHeight with the real font height.
 */
package pub;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

public final class UiHelper {
	public static final int[][] seatRects = { { 2, 0, 14, 20 },
			{ 23, 0, 14, 20 }, { 25, 17, 14, 16 }, { 0, 17, 14, 16 } };
	public static final byte[] playImageOffset = { 13, 18 };
	public static int screenWidth = 128;
	public static int screenHeight = 128;
	public static int lineHeight = 14;
	public static int bgColor = 0x639e00;
	public static Font font = null;

	public static final void setFullScreen(Canvas canvas, boolean mode) {
		if (canvas != null) {
			canvas.setFullScreenMode(mode);
		}
	}

	public static final int preferredHeight(Item item) {
		return item.getPreferredHeight();
	}

	public static final int formHeight(Form form) {
		return form.getHeight();
	}

	public static final void setItemLayout(Item item) {
		item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER
				| Item.LAYOUT_2);
	}

	/**
	 * freq is ignored: every call plays middle C for 100 ms at volume 100, and a MediaException is
	 * swallowed so sound failure never interrupts the caller.
	 */
	public static final void playTone(int freq) {
		try {
			Manager.playTone(ToneControl.C4, 100, 100);
		} catch (MediaException e) {
		}

	}

	public static final void initFont() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		lineHeight = font.getHeight();
	}

	/**
	 * The MIDlet is destroyed only after platformRequest returns without throwing; the printed
	 * flag shows whether the request went through.
	 */
	public static final void openUrl(MIDlet parent, String url) {
		boolean ret = false;
		try {
			parent.platformRequest(url);
			ret = true;
			parent.notifyDestroyed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.print(ret);
	}
}

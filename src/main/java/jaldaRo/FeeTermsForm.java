/*
 * Shows the fee terms before subscribing. Construction sends a subscribe request, decodes
 * fee_comment into text and picpass_bin into an image, and offers Agree and Refuse. Only Back is
 * offered when result_id is 221 or parsing fails. Agree opens a CaptchaForm carrying the session
 * id, result code and image.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import pub.Util;

public final class FeeTermsForm extends Form implements CommandListener {

	private PortalController app;
	private ResponseParser parser;
	private Command agreeCommand;
	private Command refuseCommand;
	private Command backCommand;
	private int resultCode;
	private String feeText;
	private String sessionId;
	private Image captchaImage;

	public FeeTermsForm(PortalController controller) {
		super("阅读收费条款");
		app = controller;
		init();
	}

	public final void init() {
		Util.world.display.getCurrent();
		this.agreeCommand = new Command("同意", Command.OK, 0);
		this.refuseCommand = new Command("拒绝", Command.EXIT, 0);
		this.backCommand = new Command("返回", Command.BACK, 0);
		this.setCommandListener(this);
		loadTerms();
	}

	public final boolean loadTerms() {
		parser = new ResponseParser(app.portalHelper.subscribe());
		Util.playSound();
		try {
			resultCode = parser.getInt("result_id");
			sessionId = parser.getString("sessionid");
			byte[] feebuf = parser.getBytes("fee_comment");
			// Same 4-to-3 size bound as for the image; 12 encoded bytes give (12+2)/4*3 = 9.
			byte[] termsBytes = new byte[(feebuf.length + 2) / 4 * 3];
			ResponseParser.decode(feebuf, termsBytes);
			// replace the byte order mark
			if ((termsBytes[0] == -1) && (termsBytes[1] == -2)) {
				termsBytes[0] = 13;
				termsBytes[1] = 0;
			}
			this.feeText = Util.readUnicode(termsBytes, 0, termsBytes.length);
			byte[] encodedImage = parser.getBytes("picpass_bin");
			byte[] imageBytes = new byte[(encodedImage.length + 2) / 4 * 3];
			ResponseParser.decode(encodedImage, imageBytes);
			this.captchaImage = Image.createImage(imageBytes,
					0, imageBytes.length);
			if (resultCode == 221) {
				this.addCommand(backCommand);
			} else {
				this.addCommand(agreeCommand);
				this.addCommand(refuseCommand);
			}
			this.append(feeText);
			return true;
		} catch (NodeNotFoundException s) {
			this.append("信息解析失败，请重试！");
			this.addCommand(backCommand);
			return false;
		}
	}

	public final void commandAction(Command s, Displayable d) {
		// Refuse is matched by its EXIT type, and that check comes before the identity checks for
		// Agree and Back.
		if (s.getCommandType() == Command.EXIT) {
			app.world.display.setCurrent(app.previousScreen);
			return;
		} else if (s == this.agreeCommand) {
			// The new form is kept in app.captchaScreen, so the controller holds it while it is
			// current.
			app.captchaScreen = new CaptchaForm(app, sessionId, resultCode,
					captchaImage);
			app.world.display.setCurrent(app.captchaScreen);
			return;
		} else if (s == this.backCommand) {
			app.world.display.setCurrent(app.previousScreen);
			return;
		}
	}
}

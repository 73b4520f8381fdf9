/*
 * Screen for cancelling the subscription. Constructing it sends an unsubscribe request at once,
 * decodes the returned captcha image and, depending on result_id, shows the image with an input
 * field. Confirming starts a thread that sends confirmUnsubscription with the session id from the
 * first reply. On success, that thread stores any changed number or password in the controller.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import pub.Util;

public final class CancelSubscriptionForm extends Form implements
		CommandListener, Runnable {
	private PortalController app;
	private ResponseParser parser;
	private TextField num;
	private TextField pwd;
	private TextField ver;
	private Image vercode;
	private Command conf;
	private Command canc;

	/**
	 * result_id of the first reply. commandAction also uses it to decide whether the phone number
	 * must be checked.
	 */
	private int errCode;
	private String sessionId;

	public CancelSubscriptionForm(PortalController controller) {
		super("退订星河游戏");
		app = controller;
		init();
	}

	public final void init() {
		Util.showMessage("正在发送请求……");
		conf = new Command("确定", Command.OK, 0);
		canc = new Command("返回", Command.BACK, 0);
		num = new TextField("请输入您的手机号码：", app.getMobile(), 11,
				TextField.NUMERIC);
		pwd = new TextField("请输入您的密码：", app.getMengPassword(), 11,
				TextField.NUMERIC | TextField.PASSWORD);
		ver = new TextField("请输入图片验证码：", null, 8, TextField.NUMERIC);
		loadCaptcha();
		this.addCommand(canc);
		this.setCommandListener(this);
	}

	public final boolean loadCaptcha() {
		// The network request runs during construction, on the caller's thread, before the form is
		// shown.
		parser = new ResponseParser(app.portalHelper.unsubscribe());

		try {
			errCode = parser.getInt("result_id");
			sessionId = parser.getString("sessionid");
			byte[] encodedImage = parser.getBytes("picpass_bin");
			// Each 4 encoded bytes decode to at most 3, rounded up; for example, 8 encoded bytes
			// give (8+2)/4*3 = 6.
			byte[] imageBytes = new byte[(encodedImage.length + 2) / 4 * 3];
			ResponseParser.decode(encodedImage, imageBytes);
			vercode = Image.createImage(imageBytes, 0, imageBytes.length);

			// With -7, the number and password fields are shown as well. With 0 they are not
			// shown, but submitCancel still sends their prefilled stored values. For any other
			// code only Back is available.
			if (errCode == 0 || errCode == -7) {
				if (errCode == -7) {
					this.append(num);
					this.append(pwd);
				}
				this.append(vercode);
				this.append(ver);
				this.addCommand(conf);
				return true;
			} else {
				Util.showMessage(PortalController.describeError(errCode));
				return false;
			}
		} catch (NodeNotFoundException s) {
			Util.showMessage("信息解析失败，请重试！");
			return false;
		}
	}

	public final boolean submitCancel() {
		parser = new ResponseParser(app.portalHelper.confirmUnsubscription(
				sessionId, num.getString(), pwd.getString(), ver.getString()));
		Util.playSound();
		try {
			int errId = parser.getInt("result_id");
			if (errId == 0) {
				return true;
			} else if (errId == -232) {
				Util.showMessage("信息", PortalController.describeError(errId),
						1, app.previousScreen);
			} else {
				Util.showMessage(PortalController.describeError(errId));

			}
			return false;
		} catch (NodeNotFoundException s) {
			Util.showMessage("信息解析失败，请重试！");
			return false;
		}
	}

	public final void commandAction(Command s, Displayable d) {
		// The empty-number check applies only when the number field is on the form, that is, when
		// errCode is -7.
		if (s == this.conf && errCode == -7) {
			if (num.getString().length() == 0) {
				Util.showMessage("警告：请输入您的手机号码！");
				return;
			}
			Util.showMessage("提示", "正在发送信息……", 2);
			// submitCancel runs in run() on a new thread, so commandAction returns while the
			// request is in progress.
			new Thread(this).start();
			return;
		} else if (s == this.conf) {
			Util.showMessage("提示", "正在发送信息……", 2);
			new Thread(this).start();
			return;
		} else if (s == this.canc) {
			app.world.display.setCurrent(app.previousScreen);
		}
	}

	public final void run() {
		if (submitCancel()) {
			Util.showMessage("信息", "业务退订成功！", 1, app.previousScreen);
			// Only values that differ from the stored ones are written back after a successful
			// cancellation.
			if (!num.getString().equals(app.getMobile())) {
				app.setMobile(num.getString());
			}
			if (!pwd.getString().equals(app.getMengPassword())) {
				app.setMengPassword(pwd.getString());
			}
		}
	}
}

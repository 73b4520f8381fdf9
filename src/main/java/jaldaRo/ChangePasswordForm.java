/*
 * Form for changing the password. It prefills the stored number and old password, checks the input
 * in commandAction, and sends changePassword on a new thread. When result_id is 0, run saves the
 * new password and any changed number in the controller.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.Util;

public final class ChangePasswordForm extends Form implements
		CommandListener, Runnable {

	private PortalController app;
	private ResponseParser parser;
	private int errCode;
	private TextField num;
	private TextField oldpwd;
	private TextField newpwd;
	private TextField rpwd;
	private Command ok;
	private Command canc;

	public ChangePasswordForm(PortalController controller) {
		super("更改梦网密码");
		app = controller;
		init();

	}

	public final void init() {
		num = new TextField("请输入您的手机号码：", app.getMobile(), 11,
				TextField.NUMERIC);
		oldpwd = new TextField("原密码：", app.getMengPassword(), 8,
				TextField.PASSWORD | TextField.NUMERIC);
		newpwd = new TextField("新密码：(6-8位数字)", null, 8, TextField.PASSWORD
				| TextField.NUMERIC);
		rpwd = new TextField("重　复：", null, 8, TextField.PASSWORD
				| TextField.NUMERIC);
		ok = new Command("确定", Command.OK, 0);
		canc = new Command("返回", Command.BACK, 0);
		this.append(num);
		this.append(oldpwd);
		this.append(newpwd);
		this.append(rpwd);
		this.addCommand(ok);
		this.addCommand(canc);
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == ok) {
			// Checks run in order, and the first failure shows a warning and returns without a
			// request. For example, new "12345" fails the 6 to 8 length check, and "123456"
			// repeated as "123457" fails the match.
			if (num.getString().length() == 0) {
				Util.showMessage("警告：请输入您的手机号码！");
				return;
			} else if (oldpwd.getString().length() == 0) {
				Util.showMessage("警告：请输入您的原密码！");
				return;
			} else if ((newpwd.getString().length() < 6)
					|| (newpwd.getString().length() > 8)) {
				Util.showMessage("警告：您的新密码输入有误！");
				return;
			} else if (!newpwd.getString().equals(rpwd.getString())) {
				Util.showMessage("警告：您输入的新密码不一致！");
				return;
			}

			Util.showMessage("提示", "正在发送信息……", 2);
			// The request runs in run() on its own thread, so this callback returns right away.
			new Thread(this).start();
			return;

		} else if (c == canc) {
			app.world.display.setCurrent(app.previousScreen);
		}
	}

	public final boolean submitChange() {
		parser = new ResponseParser(app.portalHelper.changePassword(
				num.getString(), oldpwd.getString(), newpwd.getString()));
		Util.playSound();
		try {
			errCode = parser.getInt("result_id");
			if (errCode == 0) {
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

	public final void run() {
		if (submitChange()) {
			Util.showMessage("信息", "您的梦网密码已经修改成功！", 1, app.previousScreen);
			if (!num.getString().equals(app.getMobile())) {
				app.setMobile(num.getString());
			}
			// The new password is always saved on success; the number is saved only when it
			// differs from the stored one.
			app.setMengPassword(newpwd.getString());
		}
	}
}

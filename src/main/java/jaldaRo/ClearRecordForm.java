/*
 * Confirmation screen that erases the stored phone number and password. OK sets both to empty
 * strings in the controller and shows a dialog leading back to the previous screen; Back returns
 * without changing anything.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import pub.Util;

public final class ClearRecordForm extends Form implements CommandListener {

	private PortalController app;
	private Command ok;
	private Command canc;

	public ClearRecordForm(PortalController p) {
		super("清除梦网记录");
		app = p;
		init();
	}

	public final void init() {
		Util.world.display.getCurrent();
		this.ok = new Command("确定", Command.OK, 0);
		this.canc = new Command("返回", Command.BACK, 0);
		this.append("您确定要清除您的梦网记录吗？\n清除后，您需要重新输入手机号码和梦网密码！");
		this.addCommand(ok);
		this.addCommand(canc);
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == ok) {
			// Empty strings, not null, so forms that prefill their fields from getMobile and
			// getMengPassword then start blank.
			app.setMobile("");
			app.setMengPassword("");
			Util.showMessage("信息", "梦网记录清除成功！", 1, app.previousScreen);
			return;
		} else if (c == canc) {
			app.world.display.setCurrent(app.previousScreen);
			return;
		}
	}
}

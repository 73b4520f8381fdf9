/*
 * Sends the user's phone number to complete registration in the session opened by the terms form.
 * On result 0 it stores the number in the owner and moves on to the password form with the same
 * session id. The request runs on a background thread started from the OK command. Back returns to
 * whatever screen was current when this form was built.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.Util;

/**
 * 输入手机号码
 */
public final class InputPhoneForm extends Form implements CommandListener, Runnable {
    private PortalController owner;
    private ResponseParser parser;
    private String sessionId;
    private int resultCode;

    // 界面组件
    private TextField phoneField;
    private Command okCommand;
    private Command backCommand;
    // 上一个显示界面
    private Displayable previousDisplay;

    /**
     * 构造器
     * @param sessionId String
     */
    public InputPhoneForm(PortalController owner, String sessionId) {
        super("输入手机号码");
        this.owner = owner;
        this.sessionId = sessionId;
        this.initUI();
    }

    /**
     * 初始化界面组件
     */
    public void initUI() {
        // Captured at construction, before this form is shown, so it holds the screen that created
        // it rather than the owner's previousScreen.
        previousDisplay = Util.world.display.getCurrent();
        phoneField = new TextField("请输入手机号码：", this.owner.getMobile(), 11, TextField.NUMERIC);
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.BACK, 0);
        this.append(phoneField);
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * 命令处理器
     * @param c Command
     * @param d Displayable
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // An empty number is refused here, so no request is sent.
            if (phoneField.getString().length() == 0)
                Util.showMessage("警告：请输入您的手机号码！");
            else {
                Util.showMessage("提示", "正在发送信息……", 2);
                new Thread(this).start();
            }
        } else if (c == backCommand) {
            owner.world.display.setCurrent(previousDisplay);
        }
    }

    /**
     * 提交请求
     */
    public boolean sendPhone() {
        parser = new ResponseParser(owner.portalHelper.completeRegistration(
                sessionId, phoneField.getString()));
        Util.playSound();
        try {
            resultCode = parser.getInt("result_id");
            if (resultCode == 0)
                return true;
            else {
                // -241 shows its message and moves to the owner's previous screen; other errors
                // show only the message.
                if (resultCode == -241)
                    Util.showMessage("信息", PortalController.
                                     describeError(resultCode),
                                     1, owner.previousScreen);
                else
                    Util.showMessage(PortalController.describeError(resultCode));
                return false;
            }
        } catch (NodeNotFoundException e1) {
            Util.showMessage("信息解析失败，请重试！");
            return false;
        }
    }

    /**
     * 线程开始
     */
    public void run() {
        // The number is stored only after the server accepts it.
        if (sendPhone()) {
            if (!this.phoneField.getString().equals(owner.getMobile()))
                owner.setMobile(this.phoneField.getString());

            // 显示"输入梦网密码"界面
            owner.inputPasswordScreen = new InputPasswordForm(owner, sessionId);
            owner.world.display.setCurrent(owner.inputPasswordScreen);
        }
    }
}

/*
 * Asks the portal to send the user's password to a phone number by text message. The number field
 * is prefilled from the owner. OK refuses an empty number; otherwise the request runs on a
 * background thread. On result 0, a notice returns to the owner's previous screen and the number
 * is stored if it changed.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.Util;

/**
 * No session id is involved; the request carries only the phone number.
 */
public final class RetrievePasswordForm extends Form implements CommandListener, Runnable {

    private PortalController owner;

    private ResponseParser parser;

    private int resultCode;

    // 界面组件

    private TextField phoneField;

    private Command okCommand;

    private Command backCommand;


    public RetrievePasswordForm(PortalController owner) {

        super("取回梦网密码");

        this.owner = owner;

        this.initUI();

    }


    /**
     * 初始化界面组件
     */
    public void initUI() {
        // Prefilled from the owner and limited to 11 digits.
        phoneField = new TextField("请输入您的手机号码：", owner.getMobile(),
                11, TextField.NUMERIC);

        okCommand = new Command("确定", Command.OK, 0);

        backCommand = new Command("返回", Command.BACK, 0);


        this.append(phoneField);

        this.addCommand(okCommand);

        this.addCommand(backCommand);

        this.setCommandListener(this);

    }


    /**
     * 命令处理器
     *
     * @param c  Command
     * @param d  Displayable
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            if (phoneField.getString().length() == 0) {
                Util.showMessage("警告：请输入您的手机号码！");
            } else {
                Util.showMessage("提示", "正在发送信息……", 2);
                new Thread(this).start();
            }

        }

        else if (c == backCommand)

        {

            owner.world.display.setCurrent(owner.previousScreen);

        }

    }


    /**
     * 提交请求
     */
    public boolean submitRequest() {
        parser = new ResponseParser(owner.portalHelper.requestPassword(
                phoneField.getString()));

        Util.playSound();


        try {
            resultCode = parser.getInt("result_id");

            // Any nonzero code is reported through describeError and returns false, so nothing is
            // saved.
            if (resultCode == 0)

                return true; // 发送请求成功

            else

                Util.showMessage(PortalController.describeError(resultCode));

            return false;

        } catch (NodeNotFoundException e1) {
            Util.showMessage("信息解析失败，请重试！");

            return false;

        }

    }


    /**
     * Started from commandAction so the network call does not run on the command callback. The
     * number is saved only after a successful request.
     */
    public void run() {
        if (submitRequest()) {
            Util.showMessage("信息", "您的梦网密码已经通过短信发送到您的手机上",
                    1, owner.previousScreen);

            // 保存手机号码

            if (!this.phoneField.getString().equals(owner.getMobile()))
                owner.setMobile(phoneField.getString());

        }

    }

}

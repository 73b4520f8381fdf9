/*
 * Final step of registration. The user types the password received by text message, and it is sent
 * with the session id to set the account password. Sending runs on a background thread. On result
 * 0 it reports success, returns to the owner's previous screen and stores the entered code as the
 * owner's password.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.Util;

/**
 * 输入梦网密码
 */
public final class InputPasswordForm extends Form implements CommandListener, Runnable {

    private PortalController owner;

    private ResponseParser parser;



    /**
     * Session id carried over from the phone-number step.
     */
    private String sessionId;

    private int resultCode;


    // 界面组件
    private TextField codeField;

    private Command okCommand;

    private Command backCommand;



    public InputPasswordForm(PortalController owner, String sessionId) {
        super("输入梦网密码");

        this.owner = owner;

        this.sessionId = sessionId;

        this.initUI();

    }


    /**
     * 初始化界面组件
     */
    public void initUI() {
        Util.world.display.getCurrent();



        this.append("梦网密码已经以短信方式发送到您的手机上。");



        // Limited to 11 numeric characters. An empty entry is refused in commandAction before any
        // request is sent.
        codeField = new TextField("请输入您收到的梦网密码：", null, 11, TextField.NUMERIC);

        okCommand = new Command("确定", Command.OK, 0);

        backCommand = new Command("返回", Command.BACK, 0);


        this.append(codeField);

        this.addCommand(okCommand);

        this.addCommand(backCommand);

        this.setCommandListener(this);

    }


    /**
     * 验证密码
     */
    public boolean verifyCode() {
        parser = new ResponseParser(owner.portalHelper.setPassword(sessionId,

                codeField.getString()));

        Util.playSound();



        try {
            resultCode = parser.getInt("result_id");



            // Any nonzero code is shown through describeError and yields false.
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
     * 命令处理器
     *
     * @param c  Command
     * @param d  Displayable
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            if (this.codeField.getString().length() == 0) {
                Util.showMessage("警告：请输入您收到短信中的梦网密码！");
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


    public void run() {
        // On success the entered code becomes the stored password, written only when it differs
        // from the stored one.
        if (this.verifyCode()) {
            Util.showMessage("信息", "梦网用户注册成功！",1,owner.previousScreen);



            // 自动保存密码



            if (!this.codeField.getString().equals(owner.getMengPassword()))

                owner.setMengPassword(codeField.getString());



        }

    }

}

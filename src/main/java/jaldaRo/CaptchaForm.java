/*
 * Submits a picture code to confirm a subscription within an existing session. The mode passed in
 * decides whether the phone and password fields are shown as well: -7 shows them and requires a
 * number before sending. Submission runs on a background thread. On code 0 it reports success,
 * returns to the owner's previous screen and stores any changed number or password in the owner.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import pub.Util;

/**
 * 验证码确认
 */
public final class CaptchaForm extends Form implements CommandListener, Runnable {

    private PortalController owner;

    private ResponseParser parser;

    private String sessionId;

    private int resultCode;
    /**
     * Captcha kind given by the caller; only -7 gets special handling here.
     */
    private int mode;

    // 界面组件
    private TextField phoneField;

    private TextField passwordField;

    private TextField captchaField;

    private Image captchaImage;

    private Command okCommand;

    private Command backCommand;

    /**
     * 构造器
     */
    public CaptchaForm(PortalController owner, String sessionId, int mode,
                       Image captchaImage) {
        super("输入验证码");

        this.owner = owner;

        this.sessionId = sessionId;

        this.mode = mode;

        this.captchaImage = captchaImage;

        this.initUI();

    }

    /**
     * 初始化界面组件
     */
    public void initUI() {
        Util.world.display.getCurrent();

        // Both fields are prefilled from the owner. In modes other than -7 they are never shown,
        // but their stored values are still sent.
        phoneField = new TextField("请输入您的手机号码：", owner.getMobile(),
                                   11, TextField.NUMERIC);

        passwordField = new TextField("请输入您的密码：",
                                      owner.getMengPassword(), 11,
                                      TextField.PASSWORD |
                                      TextField.NUMERIC);

        // Starts empty and is sent as entered; no length check is made before submitting.
        captchaField = new TextField("请输入图片验证码：", null, 8, TextField.NUMERIC);

        okCommand = new Command("确定", Command.OK, 0);

        backCommand = new Command("返回", Command.BACK, 0);

        if (mode == -7) { // 验证码类型为输入手机号码和口令

            this.append(phoneField);

            this.append(passwordField);

        }

        this.append(this.captchaImage);

        this.append(captchaField);

        this.addCommand(okCommand);

        this.addCommand(backCommand);

        this.setCommandListener(this);

    }

    /**
     * 提交验证码
     */
    public boolean submitCaptcha() {
        parser = new ResponseParser(owner.portalHelper.confirmSubscription(
                sessionId, phoneField.getString(), passwordField.getString(),
                captchaField.getString()));

        Util.playSound();

        try {
            resultCode = parser.getInt("result_id");

            if (resultCode == 0) {
                return true; // 请求成功

            } else {
                // -222 shows its message with the previous screen as the next display, while other
                // codes show only the message.
                if (resultCode == -222) {
                    Util.showMessage("信息", PortalController.describeError(
                            resultCode), 1, owner.previousScreen);
                } else {
                    Util.showMessage(PortalController.
                                     describeError(resultCode));
                }

                return false;

            }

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
        // Only in mode -7 must the number be non-empty; in every other mode OK always sends.
        if (c == okCommand && mode == -7) { // 输入手机号码和口令

            if (this.phoneField.getString().length() == 0) {
                Util.showMessage("警告：请输入您的手机号码！");
            } else {
                Util.showMessage("提示", "正在发送信息……", 2);
                new Thread(this).start();
            }

        } else if (c == okCommand) {
            Util.showMessage("提示", "正在发送信息……", 2);
            new Thread(this).start();
        } else if (c == backCommand) {
            owner.world.display.setCurrent(owner.previousScreen);
        }

    }

    /**
     * Runs off the command callback. Stored values are compared first so unchanged ones are not
     * written again.
     */
    public void run() {
        if (this.submitCaptcha()) {
            Util.showMessage("信息", "您的业务订购成功！", 1,
                             owner.previousScreen);

            // 自动保存密码

            if (!this.phoneField.getString().equals(owner.getMobile()))
                owner.setMobile(this.phoneField.getString());

            if (!this.passwordField.getString().equals(owner.getMengPassword()))
                owner.setMengPassword(this.passwordField.getString());
        }
    }

}

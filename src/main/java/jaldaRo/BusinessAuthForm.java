/*
 * Checks the stored phone number and password against the portal, or lets the user try the game
 * while free trials remain. Once the trials are used up, the constructor starts a background
 * authentication at once; otherwise it offers only trial and back. The run method saves the field
 * values to the owner, authenticates, then rebuilds the form from the result. Retryable errors
 * bring back the input fields, known codes offer register or order, and success goes straight to
 * the main menu. resultCode is shared by authenticate, run and isRecoverableError.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import pub.Util;

/**
 * 业务鉴权
 */
public final class BusinessAuthForm extends Form implements CommandListener, Runnable {


    private PortalController owner;

    private ResponseParser request;

    private String sessionId;

    private String keyId;

    /**
     * Last result code from the portal. It is -1 until a response is parsed, and it keeps the
     * previous attempt's value when authenticate returns early.
     */
    private int resultCode=-1;


    // 界面组件
    private StringItem statusItem = new StringItem("", "");

    private TextField phoneField;

    private TextField passwordField;

    private Command okCommand = new Command("确定", Command.OK, 0);

    private Command backCommand = new Command("返回", Command.BACK, 0);

    private Command registerCommand = new Command("注册", Command.OK, 0);

    private Command orderCommand = new Command("订购", Command.OK, 0);

    private Command trialCommand = new Command("试用", Command.OK, 0);


    public BusinessAuthForm(PortalController owner) {
        super("业务鉴权");

        this.owner = owner;

        this.initUI();

    }


    /**
     * 初始化界面组件
     */
    public void initUI() {
        Util.world.display.getCurrent();

        phoneField = new TextField("手机号码：", owner.getMobile(), 11,
                TextField.NUMERIC);

        passwordField = new TextField("梦网密码：", owner.getMengPassword(), 8,
                TextField.PASSWORD | TextField.NUMERIC);

        // 试用次数已用完则直接鉴权
        if (Util.session.optionG > 14) {
            new Thread(this).start();
        }

        else {
            // The count of trials left includes the current one: optionG 10 gives 14 - 10 + 1 = 5,
            // and optionG 14 gives 1.
            int remain = 14 -
                         Util.session.optionG + 1;

            statusItem.setText("您还可以免费试用" + remain + "次！");

            this.append(statusItem);

            this.addCommand(backCommand);

            this.addCommand(trialCommand);

            // 鉴权时由run()在表单建好后再显示，MicroEmulator只在表单显示时设置焦点
            owner.world.display.setCurrent(this);

        }

        // Set in both branches so that commands added later by run reach this listener.
        this.setCommandListener(this);

    }


    /**
     * 鉴权
     *
     * @return boolean -- 鉴权是否成功
     */
    public boolean authenticate() {
        String mobile = owner.getMobile();

        String pwd = owner.getMengPassword();

        // With no stored number, no request is sent and resultCode keeps its earlier value.
        if (mobile == null) {
            return false;
        }

        request = new ResponseParser(owner.portalHelper.authenticate(mobile,
                pwd));

        Util.playSound();

        try {
            // A missing result_id, sessionid or keyid counts as a parse failure. Returning true
            // means only that the response was read, not that the code is 0.
            resultCode = request.getInt("result_id");

            sessionId = request.getString("sessionid");

            keyId = request.getString("keyid");

            return true;

        } catch (NodeNotFoundException e1) {
            Util.showMessage("信息解析失败，请重试！");

            System.out.println("NodeNotFound");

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
            if (this.phoneField.getString().length() == 0) {
                Util.showMessage("警告：请输入您的手机号码！");
            } else {
                Util.showMessage("提示", "正在发送信息……", 2);
                new Thread(this).start();
            }

        }

        else if (c == registerCommand)

        {
            owner.setState(PortalController.stateServiceTerms);
        }

        else if (c == orderCommand)

        {
            owner.setState(PortalController.stateFeeTerms);
        }

        else if (c == backCommand)

        {

            owner.world.display.setCurrent(owner.previousScreen);

        } else if (c == trialCommand)

        {
            owner.world.startMainMenu();

        }

    }


    /**
     * Runs on its own thread so the network request stays off the command callback. The field
     * values are saved first because authenticate reads the number and password from the owner,
     * not from the fields.
     */
    public void run() {
        // 保存输入的号码和密码
        owner.setMobile(phoneField.getString());

        owner.setMengPassword(passwordField.getString());

        this.append("正在进行用户验证……");

        boolean authenticated = authenticate();

        // The form is cleared and the action commands removed, so each outcome adds back only the
        // commands it needs.
        this.deleteAll();

        this.removeCommand(okCommand);

        this.removeCommand(registerCommand);

        this.removeCommand(orderCommand);

        // Retryable codes and failed requests both return to input with the fields refilled. The
        // message depends on whether a number is stored.
        if (this.isRecoverableError() || !authenticated) {
            if (owner.getMobile() == null) {
                statusItem.setText("你的手机号码输入有误，请确认下面的手机号码和梦网密码是否正确。\n如果您尚未注册，请先注册梦网用户。");
            } else {
                statusItem.setText("用户身份验证失败。\n" + "错误信息：" +
                                   PortalController.describeError(resultCode) +
                                   "\n请确认下面的手机号码和梦网密码是否正确：");
            }

            this.append(statusItem);

            this.append(phoneField);

            this.append(passwordField);

            this.phoneField.setString(owner.getMobile() == null ? "" : owner.getMobile());

            this.addCommand(okCommand);

            this.addCommand(registerCommand);

        }

        else {
            switch (resultCode) {
            case -202:
            case -213:
                this.append("您尚未注册，请先注册梦网用户。");

                this.addCommand(registerCommand);

                break;

            case -203:
                this.append("您尚未订购，请先订购本游戏。");

                this.addCommand(orderCommand);

                break;

            // Success leaves without adding back and without showing this form again.
            case 0:
                System.out.println("success");

                owner.world.startMainMenu();

                return;

            default:

                this.append("用户验证出现未知错误(代号：" + resultCode + ")，请稍后重试！");

            }

        }

        // Reached by every outcome except success.
        this.addCommand(backCommand);

        owner.world.display.setCurrent(this);

    }


    /**
     * 判断是否可以重试
     * @return boolean
     */
    public boolean isRecoverableError() {
        System.out.println(this.resultCode);

        // Only these four codes count as retryable; -1 and any other code do not.
        if ((this.resultCode == -110) ||
            (this.resultCode == -6) ||
            (this.resultCode == -115) ||
            (this.resultCode == -212)) {
            return true;
        } else {
            return false;
        }

    }

}

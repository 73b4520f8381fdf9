/*
 * Shows the service terms fetched at the start of registration and lets the user agree or refuse.
 * The constructor loads the terms over the network before it adds commands, so whoever creates the
 * form waits for that request. The session id from the same response goes to the phone-number form
 * when the user agrees. Refusing returns to the owner's previous screen.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import pub.Util;

/**
 * 阅读服务条款
 */
public final class AgreementForm extends Form implements CommandListener{
    /**
     * Supplies the portal helper, the display and the screen slots this form reads and writes.
     */
    private PortalController owner;

    private ResponseParser parser;

    // 命令
    private Command agreeCommand;

    private Command refuseCommand;


    // 服务条款内容
    private String agreementText;


    /**
     * Registration session id taken from the terms response. It stays null if parsing fails, and
     * it is still passed on if the user then agrees.
     */
    private String sessionId;

    public AgreementForm(PortalController owner) {
        super("阅读服务条款");

        this.owner = owner;

        this.initUI();

    }


    public void initUI() {
        Util.world.display.getCurrent();

        // 读入服务条款
        this.loadAgreement();

        agreeCommand = new Command("同意", Command.OK, 0);

        refuseCommand = new Command("拒绝", Command.EXIT, 0);

        this.addCommand(agreeCommand);

        this.addCommand(refuseCommand);

        this.setCommandListener(this);

    }


    /**
     * 读入服务条款
     */
    public boolean loadAgreement() {
        parser = new ResponseParser(owner.portalHelper
                .startRegistration());

        try {
            byte[] encoded;
            // The decoded size allows three bytes for every four encoded ones; for example, 8
            // encoded bytes give (8+2)/4*3 = 6.
            byte[] s = new byte[((encoded = parser.getBytes("agreement_info")).length + 2) /
                             4 * 3];

            ResponseParser.decode(encoded, s);

            // Bytes 0xFF 0xFE are the UTF-16LE byte-order mark. They are overwritten with 13, 0 so
            // the mark is not read as text.
            if (s[0]==-1&&s[1] == -2)

            { // 如果是UTF-16LE编码格式

                s[0] = 13;

                s[1] = 0;

            }

            agreementText = Util.readUnicode(s, 0, s.length);

            this.sessionId = parser.getString("sessionid");

            this.append(agreementText);

            Util.playSound();

            return true;

        } catch (NodeNotFoundException e) {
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
        // Refuse is the only EXIT command here, so it is matched by type, while agree is matched
        // by identity.
        if (c.getCommandType() == Command.EXIT) {
            owner.world.display.setCurrent(owner.previousScreen);
        } else if (c == agreeCommand) {
            owner.inputPhoneScreen = new InputPhoneForm(owner, sessionId);

            owner.world.display.setCurrent(owner.inputPhoneScreen);

        }

    }

}

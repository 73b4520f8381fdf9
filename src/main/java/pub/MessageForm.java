/*
 * Shows prompts on a shared message form and longer texts on a separate info form. It switches the
 * display through Util.world and remembers which screen to return to. The message form pads its
 * text from above with a spacer item and offers a back or exit command. commandAction, registered
 * on both forms, either restores the remembered screen or exits the game.
 */
package pub;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * 消息画面. 要显示一条消息,只需要调用showMessage方法,执行后将向绑定的画面切换,并将命令动作回调给绑定类处理,之后将要切换回的画面绑定到一个临时属性即可.
 */
public final class MessageForm implements CommandListener
{
    /** 绑定的前景画面. */
    private Form gameForm;

    /** 几个输出字符串. */
    private StringItem spacer,messageText,infoText;

    /** 返回画面. */
    private Displayable returnScreen,previousScreen;

    /** 信息画面. */
    public Form infoForm;

    /** 返回命令. */
    private Command backCommand,exitCommand;

    /** 标题文字. */
    private String title;

    /** 文字高度. */
    private int textHeight=0;

    /** 构造函数. */
    public MessageForm()
    {
        backCommand=new Command("返    回",Command.SCREEN,1);
        exitCommand=new Command("退出",Command.SCREEN,1);

        // 创建画面
        title=new String("提示");
        gameForm=new Form(title);

        // 创建输出字符串
        spacer=new StringItem(null,"\n\n\n");
        messageText=new StringItem(null,"请稍候...");
        // The placeholder's preferred height is measured once and later serves as the unit for
        // padding.
        textHeight=UiHelper.preferredHeight(messageText);
        UiHelper.setItemLayout(messageText);
        gameForm.append(spacer);
        gameForm.append(messageText);

        // 设置回调函数
        gameForm.setCommandListener(this);

        //信息画面
        infoForm=new Form(title);
        infoText=new StringItem(null,"提示信息");
        infoForm.append(infoText);
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
    }

    /**
     * 显示消息.
     * @param title 标题,为空表示用默认标题.
     * @param message 要显示的消息.
     * @param param 命令类型, 1为返回, 3为退出.
     * @param screen 返回件.
     */
    public final void showMessage(String title,String message,int param,Displayable screen)
    {
        // When no screen is passed, the current screen becomes the return target unless it is this
        // form itself, so a second message keeps the earlier target.
        Util.playSound();
        // 设置标题
        if(title!=null)gameForm.setTitle(title);
        else gameForm.setTitle(this.title);

        // 显示消息. 先删去原来的字符串画面,设置后顺序加入空格画面和消息画面,以免占用高度
        removeItem(gameForm,messageText);
        // The message item was removed and is now appended again after the spacer, so the spacer
        // stays above it.
        messageText.setText(message);
        gameForm.append(messageText);
        if (0 != this.textHeight)
    	{
            // Pads with about half the free height, counted in lines. Example: form height 200,
            // message height 40 and line height 20 give (200-40)/40 = 4, so the spacer gets one
            // newline plus three more lines.
            int spacerLines=(UiHelper.formHeight(this.gameForm)-UiHelper.preferredHeight(this.messageText))/ (2*this.textHeight);
            String spacerText="\n";
            for(int index1=0;index1<spacerLines-1;index1++)
            {
                spacerText=new StringBuffer().append(spacerText).append(" \n").toString();
            }
            this.spacer.setText(spacerText);
    	}

        // 设置返回画面
        if(screen!=null)returnScreen=screen;
        else
        if(Util.world.display.getCurrent()!=gameForm)returnScreen=Util.world.display.getCurrent();

        // 设置命令,调用系统提供的函数
        gameForm.removeCommand(backCommand);
        // Both commands are removed before one is added, so repeated calls never stack them; a
        // param other than 1 or 3 leaves the form with no command.
        gameForm.removeCommand(exitCommand);
        switch(param)
        {
            case 1:gameForm.addCommand(backCommand);break;
            case 3:gameForm.addCommand(exitCommand);break;
            default:break;
        }

        // 设置为当前活动画面
        Util.world.display.setCurrent(gameForm);
    }

    /**
     * 显示信息.
     * @param title 标题.
     * @param messages 消息.
     */
    public final void showInfo(String title,String messages)
    {
        // 设置标题
        if(title!=null)infoForm.setTitle(title);
        else infoForm.setTitle(this.title);

        // 消息
        infoForm.deleteAll();
        // The info form is emptied and the same item is re-added, so it holds exactly one item.
        infoText.setText(messages);
        infoForm.append(infoText);

        // 设置返回画面
        if(Util.world.display.getCurrent()!=infoForm)previousScreen=Util.world.display.getCurrent();

        // 设置为当前活动画面
        Util.world.display.setCurrent(infoForm);
    }

    /**
     * 在指定的表单中找到目标Item并删去. 这个方法用于删去画面中的目标Item,不区分删去的是image还是stringItem.
     * @param form 画面.
     * @param targetItem 要删除的Item.
     * @return 是否执行删除操作.
     */
    private final boolean removeItem(Form form,Item targetItem)
    {
        int index;
        Item item;
        
        // Items are compared by identity and only the first match is deleted; the form is
        // unchanged if the item is absent.
        for(index=0;index<form.size();index++)
        { 
            item=form.get(index);
            if(item==targetItem)
            { 
                form.delete(index);
                return true;
            }
        }
        return false;
    }

    /**
     * 回调函数.
     * @param command 引起动作的命令.
     * @param displayable 显示件.
     */
    public final void commandAction(Command command,Displayable displayable)
    {
        Util.playSound();
        // Back returns to the screen remembered for whichever form raised it; any other command,
        // including exit, ends the game.
        if(command==backCommand)
        { 
            // 返回游戏画面
            if(displayable==gameForm)Util.world.display.setCurrent(returnScreen);
            else Util.world.display.setCurrent(previousScreen);
        }
        // 退出程序
        else Util.world.exitGame();
    }
}

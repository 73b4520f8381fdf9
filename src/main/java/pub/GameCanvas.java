package pub;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画面. 此类一边绘制游戏内容, 一边对按键进行处理.
 */
public class GameCanvas extends Panel
{
    
    /** Canvas对象. */
    protected Canvas canvas;

    /**
     * 构造方法.
     * @param canvas 画面图形.
     */
    public GameCanvas(Canvas canvas)
    {
        this.canvas = canvas;
        
        // 绑定键值
        keyUp = canvas.getKeyCode(Canvas.UP);
        keyDown = canvas.getKeyCode(Canvas.DOWN);
        keyLeft = canvas.getKeyCode(Canvas.LEFT);
        keyRight = canvas.getKeyCode(Canvas.RIGHT);
        canvas.getKeyCode(Canvas.FIRE);
        
        // Canvas默认能通过控制键改变焦点
        setBounds(0, 0, UiHelper.screenWidth,  UiHelper.screenHeight);
        // Starting with child focus lets direction keys move between children straight away.
        // Panel.handleKey only calls onKey while childFocused is true.
        childFocused = true;
    }

    /**
     * 绘制函数.
     * @param graphics 画刷参数.
     */
    public void paintGame(Graphics graphics)
    {
        super.paint(graphics);
    }

    // 以下是对Canvas类的一些方法进行封装的代码.
    // 如果要绘制画面,必须调用Canvas对象的repaint函数并在
    // paint中写绘制代码. repaint只是通知系统重画区域,系统则在适当的时
    // 机调用paint函数.为了方便,程序要手动调用父类的paint方法进行界面生成,因此需要将
    // Graphics对象传递给界面类,因而程序提供了以下一些函数为界面类使用.

    /**
     * 重绘区域,提供给界面类调用.
     * @param x 横坐标.
     * @param y 纵坐标.
     * @param width 宽.
     * @param height 高.
     */
    public final void repaintRegion(int x, int y, int width, int height)
    {
        canvas.repaint(x, y, width, height);
    }

    /**
     * 重绘界面区域,提供给界面类调用.
     */
    public final void pushBounds()
    {
        // The bounds span the whole screen, as set in the constructor, so this asks the Canvas to
        // redraw everything.
        canvas.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}

/*
 * Single-line text label that centres text narrower than its bounds and scrolls wider text by
 * characters. Both constructors call startTimer, whose task runs every second. After setText the
 * task waits two ticks; then each tick calls updateScroll and asks the container to repaint the
 * bounds when it returns true. paint draws the text from scrollPos, so scrolling only advances
 * that character index.
 */
package pub;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 滚动标签. 文字超出边界宽度时定时滚动显示.
 */
public final class ScrollLabel extends Widget
{
    /** 暂停时间. (单位:秒) */
    private int ticks;
    
    /** 自动滚动计时器. */
    private Timer timer;
    
    /** 计时器任务. */
    private TimerTask scrollTask;

    /** 字符串. */
    private String scrollText;

    /** 当前显示的字体. */
    private Font font;

    /** 滚动位置. */
    private int scrollPos;

    /** 字符串长度. */
    private int textLength;

    /** 当显示字符串少于边界宽度时,字符串的横坐标. */
    private int textX;

    /**
     * 默认构造方法.
     */
    public ScrollLabel()
    {
        initialize();
    }

    /**
     * 从边界构造.
     * @param bounds 初始边界矩形.
     */
    public ScrollLabel(Rect bounds)
    {
        super(bounds);
        initialize();
    }

    /**
     * 构造时的初始化.
     */
    private final void initialize()
    {
        // 初始化字体
        font = UiHelper.font;
        textX = 0;
        font.getHeight();
        // Each label starts its own timer when constructed; stopTimer cancels it.
        startTimer();
    }

    /**
     * 设置文本.
     * @param text 新文本.
     */
    public final synchronized void setText(String text)
    {
        // A null text is ignored and the previous text stays.
        if (null == text)
        {
            return;
        }
        // 重新计算字符串位置和长度并让它从头滚动
        this.scrollText = text;
        this.scrollPos = 0;
        int textWidth = font.stringWidth(text);
        // Example: width 100 and text 60 pixels wide put the text at x 20; wider text starts at 0
        // and scrolls.
        if (textWidth < bounds.width)
        {
            this.textX = (bounds.width - textWidth) / 2;
        }
        else
        {
            this.textX = 0;
        }
        this.textLength = text.length();
        if (null != this.container)
        {
            this.container.repaintRegion(
                bounds.x,
                bounds.y,
                bounds.width,
                bounds.height);
        }
        // Resetting ticks restarts the two-tick pause before scrolling begins.
        this.ticks = 0;
    }

    /**
     * 滚动文本.
     * @return 滚动是否发生.
     */
    private final synchronized boolean updateScroll()
    {
        int currentPos = this.scrollPos; // 当前坐标
        // 字符串少于控件边界,不需要滚动
        if (null == this.scrollText || font.stringWidth(this.scrollText) < bounds.width)
        {
            return false;
        }
        // Checks the text from 5 characters before the current position, never below 0. While that
        // part still overflows, the position moves on by 2 characters; otherwise it wraps to 0.
        // Example: scrollPos 10 tests from character 5 and, if that is wider than the bounds,
        // becomes 12. Wrapping does not reset ticks, so the next round starts without a pause.
        if (currentPos > 5)
        {
            currentPos = currentPos - 5;
        }
        else
        {
            currentPos = 0;
        }

        // 滚动到头还是继续
        if (font.substringWidth(
            this.scrollText,
            currentPos,
            this.textLength - currentPos) > bounds.width)
        {
            this.scrollPos += 2;
        }
        else
        {
            this.scrollPos = 0;
        }
        return true;
    }

    /**
     * 绘制文本内容. 从滚动位置开始绘制文本.
     * @param graphics 画刷.
     */
    public final void paint(Graphics graphics)
    {
    	// 清除背景
        graphics.setColor(255, 255, 255);
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        graphics.setFont(font);
        // 绘制文字
        graphics.setColor(0x000000);
        if (null != scrollText)
        {
            // Text is drawn from scrollPos to the end, 1 pixel below the top, offset by textX.
            graphics.drawSubstring(
                this.scrollText,
                this.scrollPos,
                this.textLength - this.scrollPos,
                bounds.x + this.textX,
                bounds.y + 1,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 启动定时器. 定时器用于定时重绘.
     */
    public final synchronized void startTimer()
    {
        timer = new Timer();
        scrollTask = new TimerTask()
        {
            //指向当前对象的引用
            private final ScrollLabel label=ScrollLabel.this;
            
            /**
             * 运行函数. 
             */
            public final void run()
            {
            	// 计时器计时 
                if (ScrollLabel.getTicks(label) < 2)
                {                   
                    nextTick(label);
                    return;
                }
                // 发生了变化就向容器发送重绘请求
                if (scrollStep(label))
                {
                    if (label.container != null)
                        label.container.repaintRegion(
                        		label.bounds.x,
                        		label.bounds.y,
                        		label.bounds.width,
                        		label.bounds.height);
                }
            }
        };
        // First run after 10 ms, then every 1000 ms.
        timer.schedule(scrollTask, 10, 1000);
    }

    /**
     * 销毁定时器.
     */
    public final synchronized void stopTimer()
    {
        // Calls after the first do nothing, because scrollTask is then null; startTimer must be
        // called again to resume scrolling.
        if (scrollTask != null)
        {
            scrollTask.cancel();
            scrollTask = null;
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * The timer task reads and advances the pause counter and triggers scrolling through these
     * helpers. nextTick returns the value before incrementing, and the task calls it only while
     * the count is below 2, so the count stops at 2.
     */
    static final int getTicks(ScrollLabel label)
    {
        return label.ticks;
    }

    static final int nextTick(ScrollLabel label)
    {
        return label.ticks++;
    }

    static final boolean scrollStep(ScrollLabel label)
    {
        return label.updateScroll();
    }
}

/*
 * Button widget that draws one of three images chosen by focus and focusability. With no normal
 * image it draws a grey bevelled box with centred text and a focus outline instead. The enabled
 * flag hides it entirely, while focusable decides between the normal and the disabled image.
 */
package pub;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图像按钮. 设置了图像时按不同的状态绘制图像, 否则绘制一个文字按钮.
 */
public final class ImageButton extends Widget
{
    /** 正常的状态图像. */
    private Image normalImage;

    /** 获得焦点时的图像. */
    private Image focusedImage;

    /** 置为禁用状态时的图像. */
    private Image disabledImage;

    /**
     * 默认构造方法.
     */
    public ImageButton()
    {
    }

    /**
     * 从边界构造一个按钮.
     * @param rect 按钮的初始界面.
     */
    public ImageButton(Rect rect)
    {
        super(rect);
    }    

    /**
     * 设置图像.
     * @param normal 普通状态图像.
     * @param focused 获得焦点时的图像.
     * @param focus 未使用.
     * @param disabled 不可用时的图像.
     */
    public final void setImages(Image normal,
    							Image focused,
    							Image focus,
    							Image disabled)
    {
        // The third argument is ignored; only the normal, focused and disabled images are kept,
        // and any of them may be null.
        normalImage = normal;
        focusedImage = focused;       
        disabledImage = disabled;
    }

    /**
     * 绘制按钮, 如果设置了图像就使用, 否则绘制一个按钮.
     * @param graphics 画刷.
     */
    public final void paint(Graphics graphics)
    {
    	// A disabled button draws nothing at all, not even the disabled image.
    	if(!this.enabled)
    		return;
        if (null != normalImage)
        {
            // The focused image wins only when the button has focus and that image is set.
            // Otherwise a focusable button, or one without a disabled image, shows the normal
            // image; only a non-focusable button with a disabled image shows that image.
            if (isFocused() && (null != focusedImage))
            {
                graphics.drawImage(
                    focusedImage,
                    bounds.x,
                    bounds.y,
                    Graphics.TOP | Graphics.LEFT);
            }
            else if (focusable || null == disabledImage)
            {
                graphics.drawImage(
                    normalImage,
                    bounds.x,
                    bounds.y,
                    Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                graphics.drawImage(
                    disabledImage,
                    bounds.x,
                    bounds.y,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {

            // 绘制背景
            graphics.setColor(214, 211, 206);
            // Fallback look: light grey fill, white top and left edges and black right and bottom
            // edges, giving a raised edge.
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            graphics.setColor(0xffffff);
            graphics.drawLine(
                bounds.x,
                bounds.y,
                bounds.x + bounds.width,
                bounds.y);
            graphics.drawLine(
                bounds.x,
                bounds.y,
                bounds.x,
                bounds.y + bounds.height);
            graphics.setColor(0x000000);
            graphics.drawLine(
                bounds.x + bounds.width,
                bounds.y,
                bounds.x + bounds.width,
                bounds.y + bounds.height);
            graphics.drawLine(
                bounds.x,
                bounds.y + bounds.height,
                bounds.x + bounds.width ,
                bounds.y + bounds.height);

            // 绘制文字
            if (null != text)
            {
                // Text is centred horizontally and placed 4 pixels below the top edge.
                graphics.drawString(
                    text,
                    bounds.x + (bounds.width / 2),
                    bounds.y + 4,
                    Graphics.HCENTER | Graphics.TOP);
            }

            // Focus draws a solid outline inside the bounds and a dotted one inset by 2 pixels.
            // The stroke is reset to solid afterwards, so later drawing with the same Graphics is
            // not dotted.
            if (isFocused())
            {
                graphics.setColor(0);
                graphics.drawRect(
                    bounds.x,
                    bounds.y,
                    bounds.width - 1,
                    bounds.height - 1);
                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.drawRect(
                    bounds.x + 2,
                    bounds.y + 2,
                    bounds.width - 5,
                    bounds.height - 5);
                graphics.setStrokeStyle(Graphics.SOLID);
            }
        }
    }
}

/*
 * Widget that draws its text inset 2 px right and 1 px down; when it holds its container's focus
 * it fills its bounds blue and draws the text white, otherwise black over whatever is beneath.
 */
package pub;

import javax.microedition.lcdui.Graphics;

final public class Label extends Widget {

    public Label(String caption) {
        text = caption;
    }

    final public void paint(Graphics g) {
        if (isFocused()) {
            g.setColor(0, 0, 255);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            g.setColor(255, 255, 255);
            g.drawString(text, bounds.x + 2, bounds.y + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.drawString(text, bounds.x + 2, bounds.y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}

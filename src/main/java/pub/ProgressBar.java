/*
 * Draws a gray track filling its bounds and a bevelled blue block unitSize pixels tall, offset
 * down the track by position. setRange must come before setValue, which maps a value into position
 * using that range.
 */
package pub;

import javax.microedition.lcdui.Graphics;

final public class ProgressBar extends Widget {

    int minValue;
    int maxValue;
    int unitSize;
    int position;

    public ProgressBar() {
    }

    public ProgressBar(Rect r) {
        super(r);
    }

    final public void setRange(int min, int max) {
        minValue = min;
        maxValue = max;

        if (max <= min) {
            return;
        }

        // Block height scales with the track: height 40 and range 0..100 give 40*40/100 = 16. An
        // empty or reversed range leaves unitSize unchanged.
        unitSize = bounds.height * bounds.height / (max - min);
    }

    final public boolean setValue(int pos) {
        if ((pos < minValue) || (pos > maxValue)) {
            return false;
        }

        // With height 40, range 0..100 and unitSize 16, value 50 gives 20; value 100 gives 40,
        // clamped below to 24 so the block ends at the bottom edge.
        position = maxValue > minValue ? (pos - minValue) * bounds.height / (maxValue - minValue) : 0;

        if (position > (bounds.height - unitSize)) {
            position = bounds.height - unitSize;
        }

        pushBounds();

        return true;
    }

    /**
     * Selecting the bar passes focus to the next widget instead of calling the handler as the base
     * class does.
     */
    protected final void notifyHandler(boolean wasSelected) {
        if (wasSelected && (container != null)) {
            container.focusNext();
        }
    }

    final public void paint(Graphics g) {
        g.setColor(0x88, 0x88, 0x88);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(0, 0, 255);

        int x1 = bounds.x + 1;
        int y1 = bounds.y + position;
        int width = bounds.width - 2;
        int height = unitSize;

        if ((position + unitSize) > bounds.height) {
            height = bounds.height - position;
        }

        g.fillRect(x1, y1, width, height);
        g.setColor(255, 255, 255);
        g.drawLine(x1, y1, x1 + width, y1);
        g.drawLine(x1, y1, x1, y1 + height);

        g.setColor(0);
        g.drawLine(x1, y1 + height - 1, x1 + width, y1 +
                height - 1);
        g.drawLine(x1 + width, y1, x1 + width, y1 + height);
    }
}

/*
 * Base for drawable controls: each holds its bounds and the Panel that contains it, and reports
 * repaint needs, focus changes and key events to that panel and to an optional EventHandler.
 * Subclasses supply paint; isFocused asks the container, so a widget outside a panel never reports
 * focus.
 */
package pub;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    protected Rect bounds;
    protected Panel container;
    protected int backKey;
    protected int selectKey;
    protected int flags;
    protected EventHandler handler;
    protected String text;
    protected String caption;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean focusable = true;
    public boolean needsRepaint = false;
    /**
     * Static, so these key codes are shared by every widget.
     */
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;

    public Widget() {
        initBounds();
    }

    public Widget(Rect r) {
        initBounds();
        bounds.set(r.x, r.y, r.width, r.height);
    }

    public void setHandler(EventHandler l) {
        handler = l;
    }

    public void setBounds(int x, int y, int w, int h) {
        bounds.set(x, y, w, h);
    }

    final public int getX() {
        return bounds.x;
    }

    final public int getY() {
        return bounds.y;
    }

    final public int getWidth() {
        return bounds.width;
    }

    final public int getHeight() {
        return bounds.height;
    }

    private void initBounds() {
        bounds = new Rect(0, 0, 0, 0);
    }

    public boolean isFocused() {
        if ((container != null) && (container.getFocused() == this)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the container to invalidate, then moves focus to this widget when it is visible,
     * enabled and focusable.
     */
    final public void invalidate() {
        if (container != null) {
            container.invalidate();
            if (isShown()) {
                container.focusChild(this);
            }
        }
    }

    final public boolean isShown() {
        // Non-short-circuit & on booleans; true only when all three flags are set.
        return true & visible & enabled & focusable;
    }

    /**
     * On selection inside a container, marks the container as holding a focused child and clears
     * that flag on the container's own container; the handler's onFlag then runs with or without a
     * container.
     */
    protected void notifyHandler(boolean wasSelected) {
        if ((container != null) && wasSelected) {
            container.shown = false;
            container.subFocus = true;
            container.childFocused = true;
            if (container.container != null) {
                container.container.childFocused = false;
            }
        }
        if (handler != null) {
            handler.onFlag(this, wasSelected);
        }
    }

    final public void refresh() {
        pushBounds();
    }

    final public void repaintNow() {
        pushBounds();
    }

    /**
     * Asks the container to repaint only this widget's rectangle; disabled or uncontained widgets
     * request nothing.
     */
    public void pushBounds() {
        if (container != null) {
            if (enabled) {
                container.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
    }

    public abstract void paint(Graphics g);

    protected void paintOverlay(Graphics g) {
    }

    /**
     * Key -5 sends value 1001 and key -8 value 1002 to the handler; the result is always false, so
     * the key is never reported as consumed.
     */
    public boolean handleKey(int key) {
        if (-5 == key) {
            if (handler != null) {
                handler.onValue(this, 1001);
            }
        } else if (-8 == key) {
            if (handler != null) {
                handler.onValue(this, 1002);
            }
        }
        return false;
    }

    final public void setContainer(Panel p) {
        container = p;
    }

    final public void setCaption(String s) {
        caption = s;
    }

    final public String getCaption() {
        return caption;
    }

    final public void setBackKey(int i) {
        backKey = i;
    }

    final public void setSelectKey(int i) {
        selectKey = i;
    }

    /**
     * Returns the previous flags.
     */
    final public int setFlags(int i) {
        int old = flags;
        flags = i;

        return old;
    }
}

/*
 * Holds a control's position and size as four public int fields, always set together; the
 * two-argument constructor gives zero width and height.
 */
package pub;

/**
 * 矩形区域. 界面控件的位置和大小.
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(int x, int y) {
		this(x, y, 0, 0);
	}

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public final void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}

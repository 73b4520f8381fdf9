/*
 * A game table panel holding two PlayerSprite seats, each placed at the table's origin plus
 * offsets from UiHelper.seatRects. The table and in-play marker images are static, so every table
 * shares one loaded copy. Seats carry the PlayerData shown at them: callers fill them through
 * setOccupant and clear them with reset. paint draws the table, the marker when gameState is 2,
 * the panel's children and a focus frame.
 */
package room;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.Panel;
import pub.Rect;
import pub.UiHelper;

public final class TableView extends Panel  {
	public boolean highlighted = false;
	protected byte gameState;// 0 after reset, 2 while playing
	protected boolean hasLocalPlayer;

	/// 桌子编号
	protected int id;

	private static Image tableImage = null;// 桌子图片
	private static Image playImage = null;// 对局标志图片

	public PlayerSprite[] seats; 

	public TableView(int id) {
		this.init(id);
	}

	public final boolean setOccupant(int location, PlayerData player) {
		if (location < 0 || location >= this.seats.length) {
			return false;
		}
		this.seats[location].data = player;
		return true;
	}

	public final PlayerData getOccupant(int location) {
		if (location < 0 || location >= this.seats.length)
			return null;
		return this.seats[location].data;
	}

	public final PlayerSprite getSeat(int location) {
		if (location < 0 || location >= this.seats.length)
			return null;
		return this.seats[location];
	}

	// ------------------------------------------------------------
	//
	// 布局和绘制
	//
	// ------------------------------------------------------------

	public final void reset() {
		// Clears every seat's player and returns gameState to 0, which hides the play marker.
		int n = this.seats.length;
		for (n--; n >= 0; --n) {
			this.seats[n].data = null;
		}
		this.gameState = 0;
	}

	
	
	public final void layout(Rect r) {
		// Bounds must be set before the seats are placed, because placeSeat reads bounds.x and
		// bounds.y.
		this.bounds.set(r.x, r.y, r.width, r.height);
		for (int i = 0; i < this.seats.length; i++) {
			this.placeSeat(i);
		}
	}

	//座位布局
	private final void placeSeat(int idx) {
		// A seatRects row gives x and y offsets plus a size. With the table at x 10 and a row
		// whose x offset is 4, the seat's left edge lands at 14.
		switch (idx) {
		case 0:
			seats[idx].setBounds(
					bounds.x + UiHelper.seatRects[0][0],
					bounds.y + UiHelper.seatRects[0][1],
					UiHelper.seatRects[0][2],
					UiHelper.seatRects[0][3]);
			break;
		case 1:
			seats[idx].setBounds(
					bounds.x + UiHelper.seatRects[2][0],
					bounds.y + UiHelper.seatRects[2][1],
					UiHelper.seatRects[2][2],
					UiHelper.seatRects[2][3]);
			break;
		case 2:
			seats[idx].setBounds(
					bounds.x + UiHelper.seatRects[2][0],
					bounds.y + UiHelper.seatRects[2][1],
					UiHelper.seatRects[2][2],
					UiHelper.seatRects[2][3]);
			break;
		case 3:
			seats[idx].setBounds(
					bounds.x + UiHelper.seatRects[3][0],
					bounds.y + UiHelper.seatRects[3][1],
					UiHelper.seatRects[3][2],
					UiHelper.seatRects[3][3]);
			break;
		}
	}

	private final void init(int index) {
		this.flags |= 0x30000;
		this.id = index;
		this.loadImages();
		this.seats = new PlayerSprite[2];
		int n = this.seats.length;
		int i = 0;
		while (i < n) {
			this.seats[i] = new PlayerSprite(i);
			// Seats are placed against whatever bounds the panel has now; layout places them again
			// once the table gets its real rectangle.
			this.placeSeat(i);
			this.add(this.seats[i]);
			++i;
		}
	}

	private final void loadImages() throws OutOfMemoryError {
		try {
			// Both images load together under the tableImage check, and any load failure comes out
			// as OutOfMemoryError.
			if (tableImage == null) {
				tableImage = Image.createImage("/table.png");
				playImage = Image.createImage("/play.png");
			}
		} catch (Exception e) {
			throw new OutOfMemoryError();
		}
	}

	public final void paint(Graphics g) {
		g.drawImage(tableImage, this.bounds.x, this.bounds.y, Graphics.TOP
				| Graphics.LEFT);
		if (this.gameState == 2 && playImage != null) {
			g.drawImage(playImage, this.bounds.x + UiHelper.playImageOffset[0], this.bounds.y + UiHelper.playImageOffset[1], Graphics.TOP | Graphics.LEFT);
		}
		super.paint(g);

		// Two rectangles form the frame. For a 40 pixel wide table the outer one covers x to x+39
		// and the inner one x+1 to x+38.
		if (this.isFocused() && this.shown) {
			g.setColor(0xffff00);
			g.drawRect(this.bounds.x + 1, this.bounds.y + 1, this.bounds.width - 3,
					this.bounds.height - 3);
			g.setColor(0xffff80);
			g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
		}
	}

	public final void refreshSeat(int pos) {
		if (pos < 0 || pos >= this.seats.length)
			return;
		this.seats[pos].pushBounds();
	}

	public final boolean hasPassword() {
		int i = 0;
		while (i < this.seats.length) {
			if (this.seats[i].data != null && this.seats[i].data.passwordSet)
				return true;
			++i;
		}
		return false;
	}
}

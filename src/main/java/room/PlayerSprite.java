package room;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.Widget;

///////////////////////////////////////////////////////////////////////////////////////////
//     Class PlayerSprite
//     an image to represent the player

public final class PlayerSprite extends Widget
{
	//player images
	private static Image[] frames = null;
	//hand picture
	private static Image handImage = null;
	//mobile picture
	private static Image mobileImage = null;

	//facing, index into frames
	protected int facing = 0;
	//reference to player data
	protected PlayerData data = null;

	//construct player sprite object and load images
	public PlayerSprite(int facing){
		// The images are static, so only the first sprite pays for loading them.
		setFacing(facing);
	}

	//config player facing
	private final void setFacing(int facing){
		this.facing = facing;
		loadImages();
	}

	public final void setBounds(int x, int y, int w, int h){
		super.setBounds(x, y, w, h);
	}

	//create image array
	private final void loadImages() throws OutOfMemoryError{
		try{
			if(frames == null){//first time, load all image
				// Indices 0 and 1 hold the two player0 facings, and 2 and 3 hold the player1
				// facings. This matches the facing and facing + 2 choice in paint.
				frames = new Image[4];
				frames[0] = Image.createImage("/player0_0.png");
				frames[2] = Image.createImage("/player1_0.png");
				frames[1] = Image.createImage("/player0_1.png");
				frames[3] = Image.createImage("/player1_1.png");

				handImage = Image.createImage("/hand.png");
				mobileImage = Image.createImage("/mobile.png");
			}
		} catch(Exception ex) {
			throw new OutOfMemoryError();
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////
	//     Method getTable

	//get the table view containing this sprite
	public final TableView getTable(){
		// This assumes the sprite is always placed inside a TableView.
		return (TableView) container;
	}

	//paint player
	public final void paint(Graphics g){
		if(data != null){
			//status 0x42: don't draw
			if(data.statusFlag == 0x42)
				return;

			//choose image, facing for even rank and facing + 2 for odd rank
			int imgIndex = (data.rank % 2 == 0) ? facing : facing + 2;
			if(frames != null && frames[imgIndex] != null)
				g.drawImage(frames[imgIndex], bounds.x, bounds.y, g.TOP | g.LEFT);
			//player on mobile
			if(data.clientType == 0x0B && mobileImage != null)
				g.drawImage(mobileImage, bounds.x + bounds.width, bounds.y, g.RIGHT | g.TOP);
			//hand image
			if(data.ready && ((TableView) container).gameState != 2)
				g.drawImage(handImage, bounds.x, bounds.y, g.TOP | g.LEFT);

			// The local player gets a two-pixel frame in dark and bright red, the same shape as
			// the focus frame.
			if(data.isSelf){
				g.setColor(255, 0, 0);
				g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
				g.setColor(128, 0, 0);
				g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			}
		}
	}

	//paint focus
	protected final void paintOverlay(Graphics g){
		// The focus frame is drawn in the overlay pass, so it can sit over the self frame drawn in
		// paint.
		if(isFocused()){
			g.setColor(0x00FFFF00);
			g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
			g.setColor(0x00FFFF80);
			g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		}
	}

}

package room;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////////
// Class SplashCanvas
// show logo and then transfer to another screen

public final class SplashCanvas extends Canvas
		implements Runnable
{
	//parent display
	private Display display;
	//splash screen calls next screen when finished
	private Displayable nextScreen;
	//logo picture
	private Image logoImage;
	//screen width
	private int screenWidth;
	//screen height
	private int screenHeight;
	//thread to repaint the screen
	private volatile Thread thread;
	//phase, 1 and 2 show the logo
	private int phase;
	//finish switch
	private boolean finished;
	//begin time
	private long startTime;

	public SplashCanvas(Display display, Displayable next){
		// Full-screen mode is set before reading the size, so width and height cover the whole
		// display.
		setFullScreenMode(true);
		//get parent display
		this.display = display;
		//set next screen to call when finished
		nextScreen = next;
		//get screen size
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		//load the picture
		try {
			// If the logo cannot be loaded, logoImage stays null.
			logoImage = Image.createImage("/monternet.png");
		} catch (IOException ex) {
		}
		//logo phase
		phase = 1;
		finished = false;
		startTime = 0;
	}

	//play thread
	public final void run(){
		try{
			while(!finished){
				// This local shadows the field. It times one frame only.
				long startTime = System.currentTimeMillis();
				repaint(0, 0, this.getWidth(), this.getHeight());
				serviceRepaints();
				long wait = System.currentTimeMillis() - startTime;
				// Each frame takes at least about 80 ms. The wait uses this object's monitor to
				// sleep for the rest of the frame.
				if(wait < 80){
					synchronized(this){
						wait(80 - wait);
					}
				}
			}
		}catch(InterruptedException ex){
			;
		}
		// The next screen is shown whether the loop finished normally or was interrupted.
		display.setCurrent(nextScreen);
		//thread finished
		thread = null;
	}

	//any key will force finish
	public final void keyPressed(int keyCode){
		// The loop sees the flag at the end of the current frame, so the splash closes within
		// about 80 ms.
		finished = true;
	}

	public final void pointerPressed(int x, int y){
		finished = true;
	}
	public final void paint(Graphics g){
		switch(phase){
			case 1://show logo
			case 2:
				g.setColor(0x00FFFFFF);
				//clear screen
				g.fillRect(0, 0, screenWidth, screenHeight);
				//draw picture
				g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
							(screenHeight - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				// The clock starts on the first painted frame, so the logo stays up just over 1000
				// ms after it first appears.
				if(0 == startTime)
					startTime = System.currentTimeMillis();
				if(startTime != 0 && System.currentTimeMillis() - startTime > 1000)
					finished = true;
				break;
		}

	}

	//start after display.setCurrent()
	public final void start(){
		//start thread
		thread = new Thread(this);
		thread.start();

	}

}

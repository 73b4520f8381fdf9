/*
 * Draws a grey bevelled box with an optional multi-line title and a double divider below it, with
 * child labels stacked one per line underneath. layout measures the widest title line or child
 * text and sizes both the box and every child from it; setText and addItem rerun it, so size
 * always follows content. setBounds only moves the box and its children.
 */
package pub;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends GameCanvas{
	private int lineHeight;
	private Font font;
	private String title;
	//标题区域高度
	private int titleHeight;

	public TextLabel(Canvas parent) {
		super(parent);
		font = UiHelper.font;
		// One extra pixel per row separates the lines.
		lineHeight = font.getHeight()+1;
		// 菜单项竖排, 上下键移动焦点
		flags |= 0x20000;
	}

	public final void paintGame(Graphics g) {
		// A disabled label draws nothing, children included.
		if(!enabled)return;
		g.setFont(font);
		//画边框背景
		g.setColor(0xb7,0xb7,0xb7);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setColor(0xFF,0xFF,0xFF);
		g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y+bounds.height);
		g.drawLine(bounds.x, bounds.y, bounds.x+bounds.width, bounds.y);
		g.setColor(0x000);
		g.drawLine(bounds.x+bounds.width, bounds.y, bounds.x+bounds.width, bounds.y+bounds.height);
		g.drawLine(bounds.x, bounds.y+bounds.height, bounds.x+bounds.width, bounds.y+bounds.height);
		//画标题
		if (title!=null) {
			int offset=0;
			int row = 0;
			int position = 0;
			int length = title.length();
			g.setColor(0x000);
			while(true){
				// Each '\n' ends a row, and the text after the last newline fills the final row;
				// for "A\nB", A is drawn on row 0 and B on row 1, then row becomes 2 so the
				// divider sits two line heights below the top.
				offset = title.indexOf('\n', position);
				if (-1==offset) {
					g.drawSubstring(title, position, length-position, bounds.x+2, bounds.y+row*lineHeight, Graphics.TOP|Graphics.LEFT);
					break;
				}
				g.drawSubstring(title, position, offset-position, bounds.x+2, bounds.y+row*lineHeight, Graphics.TOP|Graphics.LEFT);
				row++;
				position = offset+1;
				if(offset==-1)break;
			}
			row++;
			g.setColor(0x0);
			offset = bounds.y+row*lineHeight;
			// Dark line first, then a white line one pixel lower, giving a sunken divider.
			g.drawLine(bounds.x+1, offset, bounds.x+bounds.width-2, offset);
			g.setColor(0xff,0xff,0xff);
			offset++;
			g.drawLine(bounds.x+1, offset, bounds.x+bounds.width-2, offset);
		}
		super.paint(g);
	}
	/**
	 * width and h are ignored and the size keeps what layout computed; children are placed one
	 * pixel right of x, one line height apart below the title area.
	 */
	public final void setBounds(int x, int y, int width, int h) {
		for(int i=0;i<childCount;i++){
			children[i].bounds.x=x+1;
			children[i].bounds.y=y+titleHeight+i*lineHeight;
		}
		bounds.x=x;
		bounds.y=y;
	}

	public final void setText(String title) {
		this.title = title;
		layout();
	}

	public final synchronized  void addItem(Label label) {
		super.add(label);
		layout();
	}
	/**
	 * titleHeight is 5 plus lines times lineHeight, e.g. a two-line title with lineHeight 13 gives
	 * 31; with a null title it keeps its previous value. Children get the widest text plus 2, the
	 * box plus 4.
	 */
	private final void layout(){
		int maxWidth = 0;
		int row = 0;
		int line = 0;
		if (title!=null) {
			int length = title.length();
			int position = 0;
			int width;
			do{
				row = title.indexOf('\n', position);
				line++;
				if(-1==row){
					width=font.substringWidth(title, position, length-position);
					break;
				}
				width = font.substringWidth(title, position, row-position);
				if (width>maxWidth) {
					maxWidth = width;
				}
				position=row+1;
			}while(!(row==-1));
			titleHeight=5+line*lineHeight;
			// The last title line is measured after the loop exits, so it is compared here.
			if (width>maxWidth) {
				maxWidth=width;
			}
		}
		for(int i=0;i<childCount;i++){
			line = font.stringWidth(children[i].text);
			if (line>maxWidth) {
				maxWidth = line;
			}
		}
		for(int i=0;i<childCount;i++){
			children[i].bounds.x=bounds.x;
			children[i].bounds.y=bounds.y+titleHeight+i*lineHeight;
			children[i].bounds.width=maxWidth+2;
			children[i].bounds.height=lineHeight;
		}
		bounds.width=maxWidth+4;
		bounds.height=titleHeight+childCount*lineHeight;
	}
}

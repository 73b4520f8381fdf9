/*
 * Shows the lobby's tables as a 2 by 2 window over a longer list, with a vertical ProgressBar in
 * the right 10 pixels acting as scroll bar. seats holds every table, visibleSeats the up to four
 * laid out now, and firstIndex the first one shown. Arrow keys move focus through a two-column
 * arrangement, and scrollToSeat shifts the window when the new focus falls outside it; scroll-bar
 * events shift it too. Each shift ends in refreshView, which lays out the visible tables, marks
 * them highlighted and moves the scroll bar.
 */
package room;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.Panel;
import pub.ProgressBar;
import pub.Rect;
import pub.UiHelper;
import pub.EventHandler;

public final class SeatGrid extends Panel implements EventHandler {


    /**
     * Every table, indexed by table id and kept at child positions 0 to n-1 ahead of the scroll
     * bar, which lets onKey use focusIndex as a table index.
     */
    protected TableView[] seats;
    /**
     * Tables in the four window cells in row-major order; cells past the last table hold null.
     */
    private TableView[] visibleSeats;

    private ProgressBar scrollBar;
    private Rect viewport;
    private int firstIndex;
    private int visibleCount = 4;

    private Image background = null;
    private int backgroundWidth;
    private int backgroundHeight;

    public SeatGrid(Rect rect) {
        super(rect);
        initView();
    }

    public final boolean setSeatCount(int seatCount) {
        // With the same count the existing tables are reset and reused; otherwise the old ones are
        // removed and new ones inserted at index i, so they stay ahead of the scroll bar among the
        // children.
        if (seats != null && seatCount == seats.length) {
            // No need to keep create objects, just reset them.
            for (int i = 0; i < seats.length; i++) {
                seats[i].reset();
            }
        } else {
            if (seats != null) {
                for (int i = 0; i < seats.length; i++) {
                    remove(seats[i]);
                    seats[i] = null;
                }
                seats = null;
            }
            seats = new TableView[seatCount];
            for (int i = 0; i < seats.length; i++) {
                seats[i] = new TableView(i);
                insert(seats[i], i);
            }
        }
        // The scroll range allots 40 pixels per row of two tables: 10 tables give 0 to 200, and an
        // odd count drops the last partial row, so 7 tables give 120.
        scrollBar.setRange(0, (seatCount / 2) * 40);
        refreshView(0);
        return true;
    }

    public final int getSeatCount() {
        return seats.length;
    }

    /**
     * Out-of-range table ids return false, null or nothing in all of the id-based accessors here.
     */
    public final boolean setOccupant(int tableId, int positionId, PlayerData player) {
        if (tableId < 0 || tableId >= seats.length) {
            return false;
        }
        return seats[tableId].setOccupant(positionId, player);
    }

    public final PlayerData getOccupant(int tableId, int positionId) {
        if (tableId < 0 || tableId >= seats.length) {
            return null;
        }
        return seats[tableId].getOccupant(positionId);
    }

    public final TableView getTable(int tableId) {
        if (tableId < 0 || tableId >= seats.length) {
            return null;
        }
        return seats[tableId];
    }

    private final boolean initView() {

        viewport = new Rect(0, 0);

        visibleSeats = new TableView[visibleCount];
        // Four placeholder tables are added before the scroll bar, so they take child positions 0
        // to 3.
        seats = new TableView[visibleCount];
        for (int j = 0; j < seats.length; j++) {
            seats[j] = new TableView(j);
            add(seats[j]);
        }
        // This runs before scrollBar exists, which is why refreshView tests it for null.
        refreshView(0);
        // The viewport Rect is reused for the scroll bar's 10-pixel strip on the right, at full
        // grid height.
        viewport.x = UiHelper.screenWidth - 10;
        viewport.y = 0;
        viewport.width = 10;
        viewport.height = 95;
        scrollBar = new ProgressBar(viewport);
        scrollBar.setRange(0, (visibleCount / 2) * 40);
        scrollBar.setValue(0);
        scrollBar.needsRepaint = true;
        scrollBar.setHandler(this);

        add(scrollBar);


        try
	    {
	        background = Image.createImage("/back.png");
	        backgroundWidth = background.getWidth();
	        backgroundHeight = background.getHeight();
	    }
	    catch ( Exception e )
	    {
	    }


        return true;
    }

    private final void refreshView(int firstSeat) {

	    // Every table first gets empty bounds, so tables outside the window take no space; the
	    // visible ones get real bounds below.
	    for (int i=0;i<seats.length;i++){
	    	 seats[i].setBounds(0, 0, 0, 0);


	    }

        if (firstSeat < 0) {
            firstSeat = 0;
        }
        int padding = 0;
        // Horizontal space left after the 10-pixel scroll bar and two 40-pixel tables is split
        // into three equal gaps; on a 176-wide screen padding is 28, so the columns start at x 28
        // and 96.
        padding = ((UiHelper.screenWidth - 10) - 80) / 3;
        if (padding < 0) {
            padding = 0;
        }
        int listIndex = 0;
        int rowIndex = 0;
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                viewport.x = padding * (c + 1) + c * 40;
                // Rows are spaced by 5-pixel gaps from the top: y is 5 and 50, ending at 90 inside
                // the 95-pixel grid.
                viewport.y = r * 40 + 5 * (r + 1);
                viewport.width = 40;
                viewport.height = 40;
                if (firstSeat + listIndex< seats.length) {
                    // The table leaving this cell loses its highlight and the new one gains it,
                    // which RoomCanvas.paint uses to tell whether a seat is on screen.
                    if (visibleSeats[listIndex] != null){
                        visibleSeats[listIndex].highlighted = false;
                    }
                    visibleSeats[listIndex] = seats[firstSeat + listIndex];
                    visibleSeats[listIndex].layout(viewport);
                    visibleSeats[listIndex].highlighted = true;
                } else {
                    visibleSeats[listIndex] = null;
                }
                ++listIndex;
            }
        }
        if (scrollBar != null) {
            // The scroll value is 20 per table, so firstSeat 4 puts it at 80, two rows down the
            // range set by setSeatCount.
            scrollBar.setValue(firstSeat * 40 / 2);
        }
        pushBounds();
    }

    /**
     * Focus moves over a two-column arrangement where even indices form the left column; each
     * target index is first scrolled into view and then focused.
     */
    protected final void onKey(int key) {
        if (key == keyUp) {
            // Up from the top row does nothing; otherwise focus moves one row back.
            if (focusIndex < 2) {
                return;
            }
            int newIndex = (focusIndex - 2);
            scrollToSeat(newIndex, true);
            focusBackward(newIndex);
        } else if (key == keyDown) {
            int newIndex = 0;

            // Down from the last two tables does nothing for an even count; for an odd count it
            // goes to the lone last table, so with 7 tables focus 5 or 6 goes to 6.
            if (seats.length - focusIndex <= 2) {
                if (seats.length % 2 == 0) {
                    return;
                }
                newIndex = seats.length - 1;
            } else {
                newIndex = (focusIndex + 2);
            }
            scrollToSeat(newIndex, true);
            focusForward(newIndex);
        } else if (key == keyLeft) {
            // Left in the left column wraps to the right table of the same row, or stays on the
            // lone last table: with 7 tables focus 4 goes to 5 and focus 6 stays at 6.
            if (focusIndex % 2 == 0) {//if at left side
                int newIndex = 0;
                if (focusIndex >= seats.length - (seats.length % 2)) {//if at last row
                    newIndex = seats.length - 1;
                } else {
                    newIndex = focusIndex + 2 - 1;
                }
                scrollToSeat(newIndex, false);
                focusForward(newIndex);
            } else {
                scrollToSeat(focusIndex - 1, false);
                focusPrevious();
            }
        } else if (key == keyRight) {
            // Right in the right column wraps to the left table of the same row.
            if ((focusIndex + 1) % 2 == 0) {
                int newIndex = focusIndex + 1 - 2;
                scrollToSeat(newIndex, false);
                focusForward(newIndex);
            } else {
                // A left-column table with no right neighbour can only be the last of an odd
                // count, and for it the new index works out to the same table.
                if (focusIndex + 1 >= seats.length) {
                    int newIndex = focusIndex + 1 - (seats.length % 2);
                    scrollToSeat(newIndex, false);
                    focusForward(newIndex);
                } else {
                    scrollToSeat(focusIndex + 1, false);
                    focusNext();
                }
            }
        }
    }

    /**
     * Returns false and changes nothing when the target is already among the four visible tables.
     * Otherwise an index below 0 wraps to the last table and one past the end wraps to the first,
     * and the window shifts once toward it. onKey passes true for up and down, which shifts by
     * four tables, and false for left and right, which shifts by two.
     */
    public final boolean scrollToSeat(int seatIndex, boolean isHorizontal) {
        if (seatIndex >= firstIndex && seatIndex < firstIndex + visibleSeats.length) {//the new focus is visible
            return false;
        }
        if (seatIndex < 0) {
            seatIndex = seats.length - 1;
        }

        if (seatIndex >= seats.length) {
            seatIndex = 0;
        }

        int delta = 0;

        if (seatIndex < firstIndex) {//scrolling backward
            shiftWindow(true, isHorizontal ? 2 : 1);
        } else if (seatIndex >= firstIndex + visibleSeats.length) {//scrolling forward
            shiftWindow(false, isHorizontal ? 2 : 1);
        }
        return true;
    }
    private final void shiftWindow(boolean backward, int step) {
        // step counts rows of two tables, so delta is in tables.
        int delta = step * 2;
        if (backward) {//scrolling backward
            firstIndex -= delta;
            if (firstIndex < 0) {
                firstIndex = 0;
            }
        } else {//scrolling forward
            firstIndex += delta;
            // Running past the end snaps to the start of the last block of four: 10 tables give 9
            // - 9 % 4 = 8, showing tables 8 and 9, while 7 tables give 4.
            if (firstIndex + 4 > seats.length) {//reach bottom
                firstIndex = seats.length - 1 - (seats.length - 1) % visibleCount;
            } else if (firstIndex + 4 == seats.length) {//reach bottom exactly
                firstIndex = seats.length - 4;
            }
        }
        refreshView(firstIndex);
    }

    public final void paint(Graphics g) {
    	 // The background image is tiled from the top-left corner across the panel bounds, and the
    	 // visible tables and the scroll bar are drawn over it.
    	 for (int ty=0;ty<bounds.height;ty+=backgroundHeight)
         {
             for (int tx=0;tx<bounds.width;tx+=backgroundWidth)
             {
                 g.drawImage(background,tx,ty,Graphics.TOP|Graphics.LEFT);
             }
         }
        for (int i = 0; i < visibleSeats.length; i++) {
            if (visibleSeats[i] != null) {
                visibleSeats[i].paint(g);
            }
        }
        scrollBar.paint(g);
    }

    public final void refreshSeat(int tableId, int seatIndex) {
        if (tableId < 0 || tableId >= seats.length) {
            return;
        }
        seats[tableId].refreshSeat(seatIndex);
    }

    public final void onFlag(Object source, boolean focused) {
    }

    public final void onValue(Object source, int eventType) {
        if (!(source instanceof ProgressBar)) {
            return;
        }
        // Scroll-bar events 3 and 4 shift the window back and forward respectively, by four tables
        // each time.
        switch (eventType) {
            case 3:
            case 4:
                shiftWindow(3 == eventType, 2);
                break;
            default:
        }
    }
}

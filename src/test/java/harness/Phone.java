package harness;

/**
 * A handset running the MIDlet under MicroEmulator (see Handset); every handset has its own copy of
 * the emulator and the MIDlet's classes, as every phone has its own.
 */
public interface Phone {
    /**
     * Negative codes for the keys that have no character. They skip -7, so they cannot be counted
     * as a run from UP.
     */
    int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, BACK = -8;

    /** The current screen: a Screen's title, else the Canvas's class name. */
    String screen();

    /** What the current Screen shows, one item or entry a line. */
    String text();

    /**
     * Presses the key with this code, as one of the constants above.
     */
    void press(int key);

    /** Presses the phone's keys named by the characters, as "138" for the keys 1, 3 and 8. */
    void type(String keys);

    /** Runs the current screen's command with this label. */
    void command(String label);

    /** Types into the current form's text field with this label. */
    void enter(String label, String value);

    /** Sets the entry of the current form's choice group with this label. */
    void check(String label, String entry, boolean selected);

    /** Picks an entry of the current list. */
    void choose(String entry);

    /** A value reached from a class of the MIDlet, as "pub.Util.session.optionG"; "()" calls a getter. */
    Object get(String path);

    /** Sets the field at the end of such a path. */
    void set(String path, Object value);

    /** Waits until the screen or its text shows this, and returns the text. */
    String await(String shown);

    /** Starts the MIDlet again in the same emulator, with the same record stores. */
    void restart();
}

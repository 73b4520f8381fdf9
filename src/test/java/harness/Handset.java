/*
 * Runs one copy of the MIDlet room.GLWorld in MicroEmulator's headless mode, each in its own class
 * loader so several handsets in one test keep separate static state, and drives it as a Phone:
 * pressing keys, picking commands and list entries, filling fields and choices. Screens are read
 * as a title plus text, and any field or no-argument method is reached through dotted paths
 * resolved by walk, read and call. Each input is followed by settle so the next read sees its
 * effects, while command and await poll for up to 30 seconds.
 */
package harness;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The MIDlet in MicroEmulator's headless mode, as a user drives it: keys on a canvas, commands and
 * fields on a form. Built inside its own class loader by {@link #start}.
 */
public final class Handset implements Phone {
    /**
     * Polling limit in milliseconds for command and await.
     */
    private static final long TIMEOUT = 30000;

    /**
     * Runs inside the loader built by start, so the emulator and MIDlet classes it uses are that
     * loader's copies.
     */
    public Handset(String jad) {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "room.GLWorld", "--propertiesjad", jad});
    }

    /** A new handset with its own emulator, started with the descriptor jad. */
    public static Phone start(String jad) throws Exception {
        // Code locations of the harness, the MIDlet and the emulator; the parent is the system
        // loader's parent, so none of these classes come from the shared application class path.
        URL[] urls = {where(Handset.class), where(room.GLWorld.class), where(Headless.class)};
        URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Phone alone is taken from the caller's loader, so the new Handset can be cast to
                // the Phone type the test sees.
                return name.equals(Phone.class.getName()) ? Phone.class : super.loadClass(name, resolve);
            }
        };
        // Set before construction so anything the emulator resolves through the thread's context
        // loader finds this handset's classes.
        Thread.currentThread().setContextClassLoader(loader);
        return (Phone) loader.loadClass(Handset.class.getName()).getConstructor(String.class).newInstance(jad);
    }

    private static URL where(Class<?> c) throws Exception {
        // Going through File gives a directory URL its trailing slash, which URLClassLoader needs
        // to treat it as a directory.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI().toURL();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // Before the MIDlet or its display exist there is no current screen, which screen and text
        // report as empty.
        return midlet == null || midlet.getDisplayAccess() == null ? null : display().getCurrent();
    }

    public String screen() {
        Displayable d = current();
        // Canvases are told apart by class name, other screens by title; a missing title reads
        // "null".
        return d == null ? "" : d instanceof Canvas ? d.getClass().getSimpleName() : String.valueOf(d.getTitle());
    }

    /**
     * Lists a List's entries, or each form item as its label followed by its text, field value or
     * choices marked [x] or [ ], one per line.
     */
    public String text() {
        Displayable d = current();
        StringBuilder text = new StringBuilder();
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                text.append(((List) d).getString(i)).append('\n');
            }
        }
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                text.append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    text.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    text.append(((TextField) item).getString());
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup group = (ChoiceGroup) item;
                    for (int j = 0; j < group.size(); j++) {
                        text.append(group.isSelected(j) ? " [x]" : " [ ]").append(group.getString(j));
                    }
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    public void press(int key) {
        // Press and release are both queued, then settle waits for their handling before anything
        // is read.
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
    }

    /** Waits until the events queued so far have been handled. */
    private static void settle() {
        // callSerially runs after the events already queued, so the latch opens once they are
        // handled; after five seconds the wait gives up without failing.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Types on the keypad; a key pressed twice running has right pressed between, to end the letter it cycles. */
    public void type(String keys) {
        // Each character is matched to a device button by name and pressed through the input
        // method, so multi-tap entry applies; "22" sends 2, RIGHT, 2 and gives two letters instead
        // of cycling one.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        char last = 0;
        for (char key : keys.toCharArray()) {
            for (Object b : DeviceFactory.getDevice().getButtons()) {
                // RIGHT is sent only when the key repeats the previous one; the first key is
                // compared with 0 and never triggers it.
                if (key == last && ((J2SEButton) b).getFunctionalName() == ButtonName.RIGHT) {
                    input.buttonPressed((J2SEButton) b, '\0');
                    input.buttonReleased((J2SEButton) b, '\0');
                }
            }
            last = key;
            for (Object b : DeviceFactory.getDevice().getButtons()) {
                if (((J2SEButton) b).getName().equals(String.valueOf(key))) {
                    input.buttonPressed((J2SEButton) b, '\0');
                    input.buttonReleased((J2SEButton) b, '\0');
                    settle();
                }
            }
        }
    }

    /** Picks the command, waiting for it: a form's text may show before its commands are added. */
    public void command(String label) {
        // Polling covers the delay before a form's commands are added.
        long end = System.currentTimeMillis() + TIMEOUT;
        do {
            Displayable d = current();
            for (Object c : (Vector<?>) call(d, Displayable.class, "getCommands")) {
                // trim drops only outer spaces, so a label such as "返    回" must be given with its
                // inner spaces.
                if (((Command) c).getLabel().trim().equals(label)) {
                    display().commandAction((Command) c, d);
                    settle();
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        } while (System.currentTimeMillis() < end);
        // The failure message carries the screen and its text.
        throw new AssertionError("no command " + label + " on " + screen() + "\n" + text());
    }

    public void enter(String label, String value) {
        ((TextField) item(label)).setString(value);
    }

    public void check(String label, String entry, boolean selected) {
        ChoiceGroup group = (ChoiceGroup) item(label);
        int index = 0;
        // Steps through entries until one equals the text; a missing entry runs past the end and
        // fails in getString.
        while (!group.getString(index).equals(entry)) {
            index++;
        }
        group.setSelectedIndex(index, selected);
        // In MIDP, changing a selection from code does not notify the ItemStateListener, so it is
        // read from Form's private field and called by hand.
        ItemStateListener listener = (ItemStateListener) read(current(), Form.class, "itemStateListener");
        if (listener != null) {
            listener.itemStateChanged(group);
        }
    }

    private Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            // Labels match by prefix after trimming, so "密" finds the password field and an empty
            // label finds the first labelled item.
            if (form.get(i).getLabel() != null && form.get(i).getLabel().trim().startsWith(label)) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + screen() + "\n" + text());
    }

    public void choose(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // An entry matches when it contains the text; the first match is taken.
            if (list.getString(i).contains(entry)) {
                list.setSelectedIndex(i, true);
                // Sends the list's implicit select command, as a user selection would.
                display().commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " on " + screen() + "\n" + text());
    }

    public Object get(String path) {
        // For a path naming just a class this is null.
        Object[] at = walk(path.split("\\."));
        return at[0];
    }

    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object[] at = walk(path.substring(0, dot).split("\\."));
        // For a static field the parent path names a class, so at[0] is null and at[1] supplies
        // the class; the field is then found by name through the superclasses.
        Class<?> type = at[0] != null ? at[0].getClass() : (Class<?>) at[1];
        try {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(path.substring(dot + 1))) {
                        f.setAccessible(true);
                        f.set(at[0], value);
                        return;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no field " + path);
    }

    /** The value at the end of the path and, when the path names only a class, that class. */
    private Object[] walk(String[] parts) {
        // A path starting with "screen" begins at the current displayable; otherwise the longest
        // dotted prefix that loads as a class is the start. For "pub.Util.world.x", prefixes are
        // tried from the whole path down until "pub.Util" loads at i = 2; the loop's i-- leaves 1,
        // and i++ makes parts[2], "world", the first member read.
        int i = parts.length;
        Class<?> type = null;
        Object value = null;
        if (parts[0].equals("screen")) {
            value = current();
            i = 1;
        } else {
            for (; type == null; i--) {
                try {
                    // Loaded through this handset's loader without initialising, so the class is
                    // this emulator's copy.
                    type = Class.forName(String.join(".", java.util.Arrays.copyOf(parts, i)), false,
                            getClass().getClassLoader());
                } catch (ClassNotFoundException e) {
                    // a shorter prefix names the class
                }
            }
            i++;
        }
        for (; i < parts.length; i++) {
            // Members are looked up on the current value's class, or on the class itself for a
            // static first step.
            Class<?> on = value != null ? value.getClass() : type;
            // A part ending in "()" calls that no-argument method, a part on an array is an index
            // as in "players.0", and anything else is a field.
            if (parts[i].endsWith("()")) {
                value = call(value, on, parts[i].substring(0, parts[i].length() - 2));
            } else if (value != null && value.getClass().isArray()) {
                value = java.lang.reflect.Array.get(value, Integer.parseInt(parts[i]));
            } else {
                value = read(value, on, parts[i]);
            }
            // Cleared after any member step, so at[1] is non-null only when the path names just a
            // class.
            type = null;
        }
        return new Object[] {value, type};
    }

    public String await(String shown) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            String title = screen();
            String text = text();
            // Matches the title or the body, but returns only the body text.
            if (title.contains(shown) || text.contains(shown)) {
                return text;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("waited for " + shown + " on " + screen() + "\n" + text());
    }

    public void restart() {
        try {
            // Reads Common's static instance and invokes its private startMidlet with the MIDlet
            // class and the current MIDletAccess, launching the MIDlet again in this emulator.
            Object common = read(null, Common.class, "instance");
            Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            start.setAccessible(true);
            start.invoke(common, room.GLWorld.class, MIDletBridge.getMIDletAccess());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Object target, Class<?> type, String name) {
        // Searches the class and its superclasses, so private and inherited fields are found;
        // target is null for a static field.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type);
    }

    private static Object call(Object target, Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                // Only no-argument methods; the search climbs the superclasses as read does.
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(target);
            } catch (NoSuchMethodException e) {
                // declared higher up
            } catch (Exception e) {
                // Any failure of the call, including an exception thrown by the method itself, is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + type);
    }
}

/*
 * Background thread at minimum priority that, roughly every 200 ms, calls updateActivity on each
 * registered SocketConnection. register, unregister and the polling pass share one lock, so the
 * list cannot change during a pass.
 */
package pub;

import java.util.Vector;

final public class ConnectionPoller extends Thread {

    private Vector sockets;
    private boolean stopped = false;

    public ConnectionPoller() {
        sockets = new Vector();
        setPriority(Thread.MIN_PRIORITY);
    }

    final public synchronized void register(SocketConnection s) {
        sockets.addElement(s);
    }

    final public synchronized void unregister(SocketConnection s) {
        sockets.removeElement(s);
    }

    private final synchronized void pollAll() {
        int i;
        int size;
        SocketConnection ins;
        size = sockets.size();

        for (i = 0; i < size; i++) {
            ins = (SocketConnection) sockets.elementAt(i);
            if (ins != null) {
                ins.updateActivity();
            }
        }
    }

    final public void run() {

        while (!stopped) {
            try {
                pollAll();
                // Exceptions from a pass or the sleep are swallowed so the loop keeps running.
                sleep(200);
            } catch (Exception e) {
            }
        }
    }
}

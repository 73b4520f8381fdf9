/*
 * Socket connection that runs as its own thread: open connects and starts the thread, which then
 * loops calling pollData until shutdown or close sets stopped. pollData returns false here and is
 * the hook subclasses override to read. Every instance also registers with one shared
 * ConnectionPoller, created by the first instance, which ticks the listener through
 * updateActivity.
 */
package pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SocketConnection extends Thread {
	static private ConnectionPoller monitor = null;
	protected StreamConnection connection = null;
	protected DataInputStream input = null;
	protected DataOutputStream output = null;
	protected GameListener listener = null;
	protected volatile boolean receiving = false;
	protected volatile boolean stopped = false;

	public SocketConnection() {
		stopped = false;
		if (null == monitor) {
			monitor = new ConnectionPoller();
			if (monitor != null) {
				monitor.start();
			}
		}

		if (monitor != null) {
			monitor.register(this);
		}
	}

	public boolean open(String url) {
		boolean res = false;
		try {
			connection = (StreamConnection) Connector.open(url);
			input = new DataInputStream(connection.openDataInputStream());
			output = new DataOutputStream(connection.openDataOutputStream());
			res = true;
		} catch (Exception e) {
			res = false;
		}
		// receiving and stopped are reset even when opening fails, but the thread starts only on
		// success; a Thread can be started once, so an instance can be opened successfully only
		// once.
		receiving = true;
		stopped = false;
		if (res) {
			start();
		}
		return res;
	}

	final public boolean connect(ServerInfo addr, boolean secure) {

		String url = "socket://";

		// do/while(false) lets break pick the host name first and the IP address second; with
		// neither set, connect returns false without opening anything.
		do {
			if (addr.host != null) {
				url += addr.host;
				break;
			}
			if (addr.ipAddress != null) {
				url += addr.ipAddress;
				break;
			}

			if (addr.host == null) {
				return false;
			}		
			url += addr.host;
		} while (false);

		url += ":" + addr.port;

		return open(url);
	}

	final public boolean poll() {
		boolean res = false;

		if (stopped == false && receiving) {
			if (null == input) {
				return false;
			}
			res = pollData();
		}
		return res;
	}

	final public void run() {
		while (stopped == false) {
			try {
				poll();
			} catch (Exception e) {
				System.out.println("SocketMonitor run "+ e);
			}
		}

	}

	final public synchronized void enableReceive() {
		System.out.println("EnableReceive");
		receiving = true;
	}

	final public synchronized void disableReceive() {
		System.out.println("DisableReceive");
		receiving = false;
	}

	final public void shutdown() {
		receiving = false;
		stopped = true;
		if (monitor != null) {
			monitor.unregister(this);
		}
	} 

	/**
	 * Synchronized so concurrent sends do not interleave; an IOException is reported to the
	 * listener as onClosed and gives false.
	 */
	final public synchronized boolean send(byte[] data, int offset, int len) {
		boolean res = false;
		if (null == output) {
			return false;
		}

		try {
			output.write(data, offset, len);
			output.flush();
			res = true;
		} catch (IOException e) {
			res = false;
			if (this.listener != null) {
				this.listener.onClosed();
			}
		}
		return res;
	}

	/**
	 * Returns -1 with no open stream or on any error, otherwise the result of read, which may be
	 * fewer bytes than asked.
	 */
	final public int receive(byte[] buffer, int offset, int len) {
		int bytesRead = -1;
		if (null == input) {
			return bytesRead;
		}
		try {
			bytesRead = input.read(buffer, offset, len);
		} catch (Exception e) {
			bytesRead = -1;
		}
		return bytesRead;
	}

	final public synchronized void close() {
		try {
			// shutdown first ends the run loop and unregisters from the poller before the streams
			// are closed; close errors are ignored.
			shutdown();

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception e) {
		}
	}

	final public void setListener(GameListener gl) {
		listener = gl;
	}

	protected boolean pollData() {
		return false;
	}

	public final void updateActivity() {
		if (listener != null) {
			listener.onTick(System.currentTimeMillis());
		}
	}
}

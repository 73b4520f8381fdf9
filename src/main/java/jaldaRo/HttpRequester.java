package jaldaRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import pub.Util;

/*A class that sends HTTP POST requests to the PDA portal host.
*/
public final class HttpRequester {
	HttpConnection connection;
	
	private static String host = "pda.monternet.com";	
	protected String path;


	/*
	 * Open a connection with host(hardcode here).
	 */
	public final boolean open() {
		if (host == null) {
			return false;
		}
		try {
			String setting = Util.world.getAppProperty("GL-Portal-Host");
			String urlString = "https://"+ (setting != null ? setting : host) + "/" + path;
			connection = (HttpConnection) Connector.open(urlString,Connector.READ_WRITE,true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type","text/plain");
			connection.setRequestProperty("Connection","Close");


			return true;
		} catch (IOException e) {
			System.out.print("Open hconn error" + e);

			return false;
		}

	}

	public final boolean close() {
		try {
			connection.close();
			return true;
		} catch (IOException e) {
			System.out.print("Close hconn error" + e);

			return false;

		}
	}

	/*send request and receive response*/

	public final byte[] sendRequest(StringBuffer request) throws IOException {
		return exchange(request.toString().getBytes());

	}

	/*send req and recv rsp packet*/
	public final byte[] exchange(byte[] req) throws IOException {

		// open() must have succeeded first, since this uses the connection it set up.
		OutputStream out = connection.openOutputStream();

		out.write(req);

		out.close();
		if(connection.getResponseCode()==HttpConnection.HTTP_OK){
			InputStream is = connection.openInputStream();			
			// grow the buffer by 1K on every read
			byte[] temp = new byte[0];
			int total = 0;
			int bytesRead = 0;
			int requests = 0;
			// move data from the stream to temp buffers...
			
			while (bytesRead >= 0) {
				// resize --allocate more memory
				temp = resizeBuffer(temp, (requests + 1) * 1024);				
				// Each pass reads into the space after the bytes already held, and the buffer
				// grows by 1024 every pass even after a short read: 300 bytes, then 200 bytes
				// leaves total 500 in a 2048-byte buffer.
				bytesRead = is.read(temp, total, temp.length - total);
				if (bytesRead < 0) {
					break;
				}
				total += bytesRead;
				requests++;
			}
			// shutdown
			is.close();	
			// A further exchange on this object needs open() again.
			close();
			// now we put the contents into smaller "right size" array		
			byte[] resultBuffer = new byte[total]; 
			System.arraycopy(temp, 0, resultBuffer, 0, total);
			return resultBuffer;
			}else{
				// A non-OK response gives an empty array, never null.
				return new byte[0];
			}
	}

	private final byte[] resizeBuffer(byte[] orig, int newSize) {
		byte[] newBuf = new byte [newSize];
		// Keeps the bytes already read; newSize must be at least orig.length.
		System.arraycopy (orig, 0, newBuf, 0, orig.length);
		System.gc();
		return newBuf;
	}

}

/*
 * Sends string-bodied HTTP POST requests and hands each response's raw bytes, or a fixed error
 * text, to native callbacks keyed by an integer listener id. The private synchronous method does
 * the request, reads the body into a growable buffer and calls one callback. The asynchronous
 * variants run it on a ListenerThread registered in activeThreads, which cancelRequest scans to
 * interrupt matching threads.
 */
package com.zenradex.niko;

import com.privevia.game.GameLib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FortuneNetworkLib {

	public static final String TAG = "FortuneNetworkLib";
	/**
	 * Worker threads remove themselves concurrently, so every read and write locks the list
	 * itself.
	 */
	private static ArrayList<ListenerThread> activeThreads = new ArrayList<ListenerThread>();

	private static void sendSynchronousHttpPostRequest(
			String url, String postData, int listener, String contentTypeHeader) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);

			StringEntity se = new StringEntity(postData, "utf-8");
			httpPost.setEntity(se);

			// Form-urlencoded is the default; a non-null contentTypeHeader replaces it because
			// setHeader overwrites the earlier value of that name.
			httpPost.setHeader("Content-type",	"application/x-www-form-urlencoded");
			if (contentTypeHeader != null) {
				httpPost.setHeader("Content-type",	contentTypeHeader);
			}
			
			HttpResponse response = client.execute(httpPost);
			
			HttpEntity ent = response.getEntity();
			// A response with no body, such as 204 No Content, is answered as an empty one.
			if (ent == null)
				ent = new ByteArrayEntity(new byte[0]);
			// A negative length means the server sent no Content-Length, so the buffer starts at
			// 10000 bytes instead.
			int cl = (int) ent.getContentLength();
			
			if(cl < 0) {
				GameLib.logWarning(TAG, "Unknown HTTP response length!");
				cl = 10000;
			}
			
			ByteBuffer bb = ByteBuffer.allocate(cl);
	        byte[] buffer = new byte[1024];
	        int len;
	        InputStream is = ent.getContent();
	        
	        while ((len = is.read(buffer)) != -1) {
	        	// One 10000-byte enlargement always fits a chunk of at most 1024 bytes; e.g. a
	        	// 25000-byte body of unknown length grows the buffer 10000, 20000, 30000.
	        	if(bb.remaining() < len) {
	        		GameLib.logWarning(TAG, "Need to enlarge the buffer! THIS IS REALLY SLOW!");
	        		
	        		ByteBuffer newBB = ByteBuffer.allocate(bb.capacity() + 10000);
	        	    newBB.put(bb.array(), 0, bb.position());
	        
	        	    bb = newBB;
	        	}

	            bb.put(buffer, 0, len);
	        }
	        
			// A cancelled request gets no callback
			if (!Thread.interrupted()) {
				// The backing array can be longer than the body, so the position gives the count
				// of valid bytes.
				httpResponseReceived(listener, bb.array(), bb.position());
			}
		} catch (ClosedByInterruptException cbie) {
			// Do nothing, this is intentional.
		} catch (UnsupportedEncodingException uee) {
			// Every reported failure gets the same "No Connection" text, whatever its cause.
			GameLib.logWarning(TAG, "UnsupportedEncodingException");
			uee.printStackTrace();
			errorReceived(listener, "No Connection");
		} catch (ClientProtocolException cpe) {
			GameLib.logWarning(TAG, "ClientProtocolException");
			cpe.printStackTrace();
			errorReceived(listener, "No Connection");
		} catch (IOException ioe) {
			GameLib.logWarning(TAG, "IOException");
			ioe.printStackTrace();
			errorReceived(listener, "No Connection");
		} finally {
			// Closes the connection, and with it the response stream, whatever happened.
			client.getConnectionManager().shutdown();
		}
	}

	private static class ListenerThread extends Thread {
		private int listener;
		public ListenerThread(int listener) {
			this.listener = listener;
		}

		public int getListener() {
			return listener;
		}
	}

	/**
	 * Runs on the caller's thread and blocks until the body is read; it is never put in
	 * activeThreads, so cancelRequest cannot stop it.
	 */
	public static void sendSynchronousHttpPostRequest(String url, String postData, int listener) {
		sendSynchronousHttpPostRequest(url, postData, listener, null);
	}
	
	public static void sendAsynchronousHttpPostRequest(final String url, final String postData,
			final int listener) {
		
		ListenerThread t = new ListenerThread(listener) {
			public void run() {
				try {
					// The finally removal keeps finished or failed threads out of the list; it
					// does nothing if cancelRequest already removed this one.
					sendSynchronousHttpPostRequest(url, postData, listener, null);
				} finally {
					synchronized (activeThreads) {
						activeThreads.remove(this);
					}
				}
			}
		};

		synchronized (activeThreads) {
			activeThreads.add(t);
		}
		t.start();
	}

	public static void sendAsynchronousHttpPostRequest(final String url, final String postData,
			final int listener, final String contentTypeHeader) {
		
		ListenerThread t = new ListenerThread(listener) {
			public void run() {
				try {
					sendSynchronousHttpPostRequest(url, postData, listener, contentTypeHeader);
				} finally {
					synchronized (activeThreads) {
						activeThreads.remove(this);
					}
				}
			}
		};

		synchronized (activeThreads) {
			activeThreads.add(t);
		}
		t.start();
	}

	/**
	 * Interrupts and drops every active thread with this id, so duplicate ids are all cancelled
	 * and an unknown id does nothing; a thread already past its interrupted check still delivers
	 * its callback.
	 */
	public static void cancelRequest(int listener) {
		synchronized (activeThreads) {
			Iterator<ListenerThread> iter = activeThreads.iterator();

			while (iter.hasNext()) {
				ListenerThread thread = iter.next();

				if (thread.getListener() == listener) {
					thread.interrupt();
					iter.remove();
				}
			}
		}
	}
	
	private static String convertStreamToString(InputStream is) {
		String str = "";
		try {
			str = new Scanner(is).useDelimiter("\\A").next();
		} catch (NoSuchElementException e) {
			str = "";
		}
        return str;
    }
	
	public static native void httpResponseReceived(int listener, byte[] bArray, int length);
	public static native void errorReceived(int listener, String errstr);
}

/*
 * Runs one HTTP GET or POST at a time on a worker thread and passes the status code, body chunks,
 * completion or failure to Native, tagged with instance_id. get and post first cancel any running
 * request, set up the connection on the caller's thread, then start RunGET or RunPOST, which read
 * the body in chunks of up to 64 KB. The caller and the worker share the connection and stream
 * fields and the volatile cancel_request_ flag. close(), which takes the object lock, tears down
 * that shared state from either side. Native callbacks lock Native.class so calls from different
 * instances never interleave.
 */
package jp.co.evmeto.appcore.proxy;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.evmeto.appcore.R;

public class AsyncHttp
{
	private String TAG = "appcore/AsyncHttp";

	private Context context_;
	private int instance_id;
	private String url_;
	private int timeout_sec_;
	private HttpURLConnection http_;
	private InputStream is_;
	private OutputStream os_;
	private byte[] post_data_;
	private Thread io_thread_;
	/**
	 * Set by kill and cancel so the worker stops reading and stays silent about errors caused by
	 * the streams being closed under it.
	 */
	private volatile boolean cancel_request_;

	public AsyncHttp(Context context, int instance_id)
	{
		context_ = context.getApplicationContext();
		this.instance_id = instance_id;
	}

	/**
	 * Returns true once the worker has started, and false for an empty URL or a setup error. The
	 * result itself arrives later through the Native callbacks.
	 */
	public synchronized boolean get(String url, int range_from, int range_to, int timeout_sec)
	{
		cancel();
		if( url == null || url.length() <= 0 ) {
			return false;
		}

		try {
			http_ = (HttpURLConnection)(new URL(url).openConnection());
			// Timeouts are in milliseconds, so 0 seconds means no timeout for HttpURLConnection.
			http_.setConnectTimeout(timeout_sec*1000);
			http_.setReadTimeout(timeout_sec*1000);
			http_.setUseCaches(false);
			http_.setDoInput(true);
			http_.setRequestMethod("GET");
			// A negative range_from sends no Range header. For example, 100 and 199 give
			// "bytes=100-199", while range_to at or below range_from gives the open-ended
			// "bytes=100-".
			if( range_from >= 0 ) {
				StringBuilder range = new StringBuilder("bytes=");
				range.append(range_from);
				range.append('-');
				if( range_to > range_from ) {
					range.append(range_to);
				}
				http_.setRequestProperty("Range", range.toString());
			}
			cancel_request_ = false;
			io_thread_ = new Thread(new RunGET(), "app:HTTP GET Thread");
			io_thread_.start();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends post_data as a form-encoded body, with Content-Length taken from the array's length. A
	 * null array throws inside the try and returns false.
	 */
	public synchronized boolean post(String url, byte[] post_data, int timeout_sec)
	{
		cancel();
		if( url == null || url.length() <= 0 ) {
			return false;
		}
		try {
			http_ = (HttpURLConnection)(new URL(url).openConnection());
			http_.setConnectTimeout(timeout_sec*1000);
			http_.setReadTimeout(timeout_sec*1000);
			http_.setUseCaches(false);
			http_.setDoInput(true);
			http_.setDoOutput(true);
			http_.setRequestMethod("POST");
			http_.setRequestProperty("Content-Length", Integer.toString(post_data.length) );
			http_.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			post_data_ = post_data;
			cancel_request_ = false;
			io_thread_ = new Thread(new RunPOST(), "app:HTTP POST Thread");
			io_thread_.start();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike cancel, this does not wait for the worker. It closes the connection, interrupts the
	 * thread and forgets it at once.
	 */
	public synchronized void kill()
	{
		cancel_request_ = true;
		close();
		if( io_thread_ != null ) {
			io_thread_.interrupt();
			io_thread_ = null;
		}
	}

	/**
	 * Closes the connection so any blocked read fails, then waits up to about one second (100
	 * waits of 10 ms) for the worker to exit before dropping the reference.
	 */
	public synchronized void cancel()
	{
		cancel_request_ = true;
		close();
		if( io_thread_ != null ) {
			try {
				// wait releases the lock, so the worker's own close() can run and the worker end.
				for( int i = 0; i < 100 && io_thread_.isAlive(); i++ ) {
					wait(10);
				}
			} catch (InterruptedException e) {
			}
			io_thread_ = null;
		}
	}

	/**
	 * Closes the output stream, then the input stream, then disconnects. Each field is nulled, so
	 * a second call, such as the worker's finally after a cancel, does nothing.
	 */
	private synchronized void close()
	{
		if( os_ != null ) {
			try {
				os_.close();
			} catch (IOException e) {
			}
			os_ = null;
		}
		if( is_ != null ) {
			try {
				is_.close();
			} catch (IOException e) {
			}
			is_ = null;
		}
		if( http_ != null ) {
			http_.disconnect();
			http_ = null;
		}
	}

	public void didReceiveResponse(int code)
	{
		synchronized(Native.class) {
			Native.didReceiveResponse(instance_id, code);
		}
	}

	public void didReceiveData(byte[] data)
	{
		synchronized(Native.class) {
			Native.didReceiveData(instance_id, data);
		}
	}

	/**
	 * Suppressed after a cancel, so a request that was stopped never reports success. The other
	 * callbacks do not check the flag here.
	 */
	public void connectionDidFinishLoading()
	{
		if( cancel_request_ ) {
			return;
		}
		synchronized(Native.class) {
			Native.connectionDidFinishLoading(instance_id);
		}
	}

	public void didFailWithError(int code, String msg)
	{
		synchronized(Native.class) {
			Native.didFailWithError(instance_id, code, msg);
		}
	}

	/**
	 * Writes the body, then reads the response. A status other than 200 or 206 is still reported
	 * by code and then finished without delivering any body.
	 */
	private class RunPOST implements Runnable
	{
		public void run() {
			try {
				os_ = http_.getOutputStream();
				os_.write(post_data_);
				os_.flush();
				os_.close();
				os_ = null;
				if( !cancel_request_ ) {
					http_.connect();
					int resp = http_.getResponseCode();
					didReceiveResponse( resp );
					if( (resp == HttpURLConnection.HTTP_OK) || (resp == HttpURLConnection.HTTP_PARTIAL) ) {
						if( !cancel_request_ ) {
							byte[] buff = new byte[65536];
							is_ = http_.getInputStream();
							while (true) {
								int size = is_.read(buff);
								if( size == -1 ) {
									break;
								}
								if( cancel_request_ ) {
									break;
								}
								// The read buffer is reused on the next read, so each chunk is
								// copied into an exact-size array before it is handed to Native.
								byte[] abuf = new byte[size];
								System.arraycopy(buff, 0, abuf, 0, size);
								didReceiveData(abuf);
								Thread.yield();
							}
							connectionDidFinishLoading();
						}
					}
					else {
						connectionDidFinishLoading();
					}
				}
			}
			catch (Exception e) {
				// Exceptions after a cancel are expected from the closed streams and are dropped.
				// Other failures report error code -2 for POST, where GET uses -1.
				if( !cancel_request_ ) {
					e.printStackTrace();
					didFailWithError(-2, context_.getString(R.string.network_error));
				}
			}
			finally {
				close();
			}
		}
	}

	private class RunGET implements Runnable
	{
		public void run() {
			try {
				http_.connect();
				int resp = http_.getResponseCode();
				didReceiveResponse( resp );
				if( (resp == HttpURLConnection.HTTP_OK) || (resp == HttpURLConnection.HTTP_PARTIAL) ) {
					if( !cancel_request_ ) {
						byte[] buff = new byte[65536];
						is_ = http_.getInputStream();
						while (true) {
							int size = is_.read(buff);
							if( size == -1 ) {
								break;
							}
							if( cancel_request_ ) {
								break;
							}
							byte[] abuf = new byte[size];
							System.arraycopy(buff, 0, abuf, 0, size);
							didReceiveData(abuf);
							Thread.yield();
						}
						connectionDidFinishLoading();
					}
				}
				else {
					connectionDidFinishLoading();
				}
			}
			catch (Exception e) {
				if( !cancel_request_ ) {
					e.printStackTrace();
					didFailWithError(-1, context_.getString(R.string.network_error));
				}
			}
			finally {
				close();
			}
		}
	}
}

/*
 * Downloads one uncached stretch of a video over HTTP, starting at option.start, and buffers the
 * bytes in memory. Each buffered piece goes to an OnSaveSegmentListener. SegmentLoader.read drives
 * it: buildSourceStream opens a ranged GET, beforeStartReading creates the buffer, write is called
 * for each chunk, and cleanUp runs last. write keeps option.start plus the inherited read counter
 * equal to the absolute offset just past the current chunk, so each saved piece is labelled with
 * its own start. Reading stops at the next segment's start, after MAX_PRELOAD_SIZE bytes, or when
 * cancel clears isRunning from another thread.
 */
package com.norlania.intellicache.loader;

import android.util.Log;

import com.norlania.intellicache.db.Segment;

import com.norlania.intellicache.proxy.Option;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPrefetchLoader extends SegmentLoader
{
	/**
	 * A piece is saved once the buffer reaches this size; the check runs before the current chunk
	 * is appended. The rest is saved in cleanUp.
	 */
	private static final long MAX_SEGMENT_SIZE = 500000;
	/**
	 * Total bytes this loader reads, counted in sumRead before any trimming. Once it is reached,
	 * the loader saves the buffer and stops.
	 */
	private static final long MAX_PRELOAD_SIZE = 2000000;
	private static final String LOG_TAG = HttpPrefetchLoader.class.getName();
	private long sumRead;
	private ByteArrayOutputStream os;
	private InputStream is;
	private DefaultHttpClient http;
	private OnSaveSegmentListener onSaveSegmentListener;
	/**
	 * Segment after this one; its start marks where downloading ends. When null, reading goes on
	 * to the end of the stream or the preload limit.
	 */
	private Segment nextSegment;

	public HttpPrefetchLoader(Segment segment, Segment nextSegment, Option option, OnSaveSegmentListener onSaveSegmentListener)
	{
		super(segment, option, null);
		this.nextSegment = nextSegment;
		this.onSaveSegmentListener = onSaveSegmentListener;
	}

	@Override
	protected void beforeStartReading(InputStream source)
	{
		super.beforeStartReading(source);
		os = new ByteArrayOutputStream();
	}

	/**
	 * Returns null when the request fails, which ends the read loop at once and goes straight to
	 * cleanUp.
	 */
	@Override
	protected InputStream buildSourceStream()
	{
		try
		{
			is = getSourceStream(option.url, option.start);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return is;
	}

	@Override
	protected void write(byte[] buffer, int readBytes) throws IOException
	{
		if (finishIfCanceled())
		{
			return;
		}
		sumRead += readBytes;

		boolean finish = false;

		// Continue download till to next source byte
		if (nextSegment != null)
		{
			// Example: option.start 0, read 10000 after this chunk and next segment at 9000 give
			// diff 1000. An 8092-byte chunk is then cut to 7092 bytes, ending exactly where the
			// next segment begins.
			final long diff = option.start + read - nextSegment.start;
			if (diff >= 0)
			{
				finish = true;
				readBytes = (int) (readBytes - diff);
				// The trimmed bytes are appended here, so the finish path below saves them and
				// returns before appending again.
				os.write(buffer, 0, readBytes);
			}
		}

		// Unless trimmed above, the current chunk is not appended here, so the saved buffer holds
		// only earlier chunks. Clearing isRunning ends the read loop after this call.
		if (sumRead >= MAX_PRELOAD_SIZE)
		{
			onSaveSegmentListener.onSaveCacheSegment(os, option);
			os = new ByteArrayOutputStream();
			isRunning = false;
		}
		else
		{
			if (os.size() >= MAX_SEGMENT_SIZE || finish)
			{
				// It's time to store current segment
				onSaveSegmentListener.onSaveCacheSegment(os, option);
				// Advancing start by the saved size and setting read to the pending chunk keeps
				// option.start + read at the absolute end of that chunk. The next saved piece and
				// the next diff then use the right offset.
				option.start += os.size();
				read = readBytes;
				os = new ByteArrayOutputStream();
				if (finish)
				{
					isRunning = false;
					return;
				}
			}

			os.write(buffer, 0, readBytes);

			if (finishIfCanceled())
				;
		}
	}

	/**
	 * Check whether download has been canceled from parent thread.
	 */
	private boolean finishIfCanceled()
	{
		return !isRunning;
	}

	/**
	 * The buffer is saved before super.cleanUp sets option to null, because the save needs
	 * option.start.
	 */
	@Override
	protected void cleanUp()
	{
		closeOutputStream();
		closeHttpConnection();
		closeSourceStream();
		is = null;
		nextSegment = null;
		super.cleanUp();
	}

	private void closeOutputStream()
	{
		if (os != null)
		{
			try
			{
				// Saves the piece still buffered when the stream ends or the loader stops.
				onSaveSegmentListener.onSaveCacheSegment(os, option);
				os.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		os = null;
	}

	private void closeHttpConnection()
	{
		if (http != null)
			http.getConnectionManager().shutdown();
		http = null;
	}

	private void closeSourceStream()
	{
		if (is != null)
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The Range header bytes=N- asks for everything from offset N onward, for example
	 * bytes=500000- for a piece resuming there.
	 */
	private InputStream getSourceStream(String url, long position) throws IOException
	{
		HttpGet request = new HttpGet(url);
		request.setHeader("Range", String.format("bytes=%s-", position));
		HttpResponse httpResponse = stream(request);
		return httpResponse.getEntity().getContent();
	}

	/**
	 * The client is kept in http so cleanUp can shut down its connection manager. Failures are
	 * logged and rethrown to buildSourceStream.
	 */
	private HttpResponse stream(HttpUriRequest request) throws IOException
	{
		// Register schemes for plain and SSL connections
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		try
		{
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
		}

		http = new DefaultHttpClient();

		HttpResponse response = null;

		try
		{
			response = http.execute(request);
		}
		catch (ClientProtocolException e)
		{
			Log.e(LOG_TAG, "Error downloading", e);
			throw e;
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Error downloading", e);
			throw e;
		}
		return response;
	}

	/**
	 * Called from another thread. read checks isRunning before each chunk, and write checks it
	 * again on entry.
	 */
	public void cancel()
	{
		isRunning = false;
	}
}

/*
 * Serves a range the cache lacks by asking the server for every byte from option.start on and
 * passing chunks to the client while also buffering them. When the buffer holds MAX_SEGMENT_SIZE
 * bytes or more it goes to the listener as one piece, and cleanUp hands over whatever is left. The
 * next cached segment's start is the stop point, so downloaded bytes never overlap what the cache
 * already holds. option.start tracks the offset of the first buffered byte, and saveSegment moves
 * it past each handed-over piece.
 */
package com.norlania.intellicache.loader;

import android.util.Log;

import com.norlania.intellicache.db.Segment;
import com.norlania.intellicache.proxy.Option;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads one uncached range from option.start, writes it to the output stream and hands it to
 * the listener in pieces, stopping at the next segment's start. option.start moves past the
 * bytes written.
 */
public class HttpLoader extends SegmentLoader
{
	/**
	 * A piece is saved once the buffer reaches this size.
	 */
	private static final long MAX_SEGMENT_SIZE = 500000;
	private static final String LOG_TAG = HttpLoader.class.getName();
	private ByteArrayOutputStream os;
	private InputStream is;
	private DefaultHttpClient http;
	private OnSaveSegmentListener onSaveSegmentListener;
	/**
	 * With no next segment there is no stop point, and the download runs until the stream ends.
	 */
	private Segment nextSegment;

	public HttpLoader(Segment segment, Segment nextSegment, Option option, OutputStream outputStream,
			OnSaveSegmentListener onSaveSegmentListener)
	{
		super(segment, option, outputStream);
		this.nextSegment = nextSegment;
		this.onSaveSegmentListener = onSaveSegmentListener;
	}

	@Override
	protected void beforeStartReading(InputStream source)
	{
		super.beforeStartReading(source);
		// A fresh buffer per read, so a piece never mixes bytes from two reads.
		os = new ByteArrayOutputStream();
	}

	@Override
	protected InputStream buildSourceStream()
	{
		try
		{
			is = getSourceStream(option.url, option.start);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, e.toString());
		}
		return is;
	}

	@Override
	protected void write(byte[] buffer, int readBytes) throws IOException
	{
		// As in HttpPrefetchLoader, option.start is the offset of the first buffered byte and
		// option.start + read the offset just past this chunk.
		boolean finish = false;
		if (nextSegment != null)
		{
			// With option.start at 4000, read at 1200, a 300-byte chunk and the next segment at
			// 5000, diff is 200, so only 100 bytes are written and the output stops at 5000.
			final long diff = option.start + read - nextSegment.start;
			if (diff >= 0)
			{
				finish = true;
				readBytes = (int) (readBytes - diff);
			}
		}

		outputStream.write(buffer, 0, readBytes);

		// A full buffer is saved before this chunk joins it, so pieces end on chunk boundaries;
		// saveSegment moves option.start to this chunk's first byte, and read is reset to this
		// chunk's length to keep option.start + read the offset just past it.
		if (os.size() >= MAX_SEGMENT_SIZE)
		{
			saveSegment();
			read = readBytes;
		}
		// The chunk is buffered after any save, so it begins the new buffer.
		os.write(buffer, 0, readBytes);

		if (finish)
			isRunning = false;
	}

	/**
	 * Hands the buffer to the listener and moves option.start past it.
	 */
	private void saveSegment() throws IOException
	{
		// option.start still points at the buffer's first byte here, so the listener receives the
		// offset at which the piece belongs; advancing it first would misplace the piece.
		onSaveSegmentListener.onSaveCacheSegment(os, option);
		option.start += os.size();
		// The buffer is replaced rather than reset, so the stream just handed to the listener is
		// not written to again.
		os = new ByteArrayOutputStream();
	}

	@Override
	protected void cleanUp()
	{
		// Saves what is still buffered, whether the range ended, the stream ended or the client
		// went away.
		if (os != null)
		{
			try
			{
				// os is null before beforeStartReading has run and after an earlier cleanUp, so
				// nothing is saved then.
				saveSegment();
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, e.toString());
			}
		}
		os = null;
		if (http != null)
			http.getConnectionManager().shutdown();
		http = null;
		if (is != null)
		{
			try
			{
				// The stream is closed only after the connection manager has shut down.
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		is = null;
		nextSegment = null;
		super.cleanUp();
	}

	private InputStream getSourceStream(String url, long position) throws IOException
	{
		HttpGet request = new HttpGet(url);
		// An open-ended range asks for every byte from position to the end; the loader cuts the
		// download off at nextSegment itself.
		request.setHeader("Range", String.format("bytes=%s-", position));
		HttpResponse httpResponse = stream(request);
		return httpResponse.getEntity().getContent();
	}

	private HttpResponse stream(HttpUriRequest request)
	{
		// A new client per request, kept in http so cleanUp can shut it down.
		http = new DefaultHttpClient();
		HttpResponse response = null;
		try
		{
			response = http.execute(request);
		}
		catch (ClientProtocolException e)
		{
			Log.e(LOG_TAG, "Error downloading", e);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Error downloading", e);
		}
		// Both failures are logged and leave the response null.
		return response;
	}
}

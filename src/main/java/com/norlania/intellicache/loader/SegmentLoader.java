package com.norlania.intellicache.loader;

import android.util.Log;

import com.norlania.intellicache.db.Segment;
import com.norlania.intellicache.proxy.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Subclasses supply the source stream and consume each chunk; read() runs the loop on the calling
 * thread.
 */
public abstract class SegmentLoader
{
	private static final String LOG_TAG = SegmentLoader.class.getName();
	protected volatile boolean isRunning = false;
	protected Segment segment;
	protected OutputStream outputStream;
	protected Option option;
	protected long read;

	public SegmentLoader(Segment segment, Option option, OutputStream outputStream)
	{
		this.segment = segment;
		this.option = option;
		this.outputStream = outputStream;
	}

	protected abstract InputStream buildSourceStream();

	protected abstract void write(byte[] buffer, int readBytes) throws IOException;

	protected void beforeStartReading(InputStream source)
	{
		;
	}

	protected void cleanUp()
	{
		isRunning = false;
		segment = null;
		option = null;
		outputStream = null;
	}

	public void read()
	{
		InputStream is = buildSourceStream();
		beforeStartReading(is);
		isRunning = true;
		byte[] buff = new byte[8092];

		int readBytes = 0;

		try
		{
			// A source that could not be opened is null and ends the loop at once.
			while (isRunning && is != null && (readBytes = is.read(buff, 0, buff.length)) != -1)
			{
				// Counted before write() so subclasses see the total including this chunk.
				read += readBytes;
				write(buff, readBytes);
			}
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, e.toString());
		}
		// Runs after end of stream, cancellation, a source that could not be opened or an IOException.
		cleanUp();
	}
}

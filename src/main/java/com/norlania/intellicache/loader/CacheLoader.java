/*
 * Serves one cached segment to a client: it opens the segment's file, skips to the requested
 * offset and writes chunks until the segment's recorded end. option.start is both where reading
 * begins and how far the output has got, so the next loader can carry on from there.
 */
package com.norlania.intellicache.loader;

import android.util.Log;

import com.norlania.intellicache.db.Segment;
import com.norlania.intellicache.proxy.Option;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one cached segment from its file to the output stream, from option.start to the
 * segment's end, and moves option.start past the bytes written.
 */
public class CacheLoader extends SegmentLoader
{
	private static final String LOG_TAG = CacheLoader.class.getName();
	private InputStream is;

	public CacheLoader(Segment segment, Option option, OutputStream outputStream)
	{
		super(segment, option, outputStream);
	}

	@Override
	protected InputStream buildSourceStream()
	{
		try
		{
			is = new FileInputStream(segment.link);
			// The request may start inside this segment; the bytes before it are skipped.
			long skip = option.start - segment.start;
			while (skip > 0)
			{
				long skipped = is.skip(skip);
				// A skip of zero stops the loop early instead of spinning; reading then starts at
				// whatever position was reached.
				if (skipped <= 0)
					break;
				skip -= skipped;
			}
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
		// A merge may have appended to the file since the segment was read; stop at its end.
		long left = segment.getEnd() - option.start;
		// Caps the output at the segment's end: for a segment [1000,1500) with option.start at
		// 1400 and 8192 bytes read, left is 100, so 100 bytes are written and isRunning is
		// cleared.
		if (readBytes >= left)
		{
			// Math.max keeps a negative left from becoming a negative write length; nothing is
			// written then.
			readBytes = (int) Math.max(left, 0);
			isRunning = false;
		}
		outputStream.write(buffer, 0, readBytes);
		// Advancing option.start is what lets the next loader, and the next call here, know where
		// the output stands.
		option.start += readBytes;
	}

	@Override
	protected void cleanUp()
	{
		// is is null when opening failed or after an earlier cleanUp.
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
		is = null;
		super.cleanUp();
	}
}

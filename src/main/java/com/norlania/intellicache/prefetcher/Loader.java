/*
 * Runs one prefetch job on its own thread. It checks that the base URL answers HTTP 200, resolves
 * a stream URL through ExternalLinkResolverTask and asks for the content length. It then walks the
 * video's segments and downloads each uncached one with an HttpPrefetchLoader. Each loader hands
 * buffered pieces back through onSaveCacheSegment, which writes them to a new file in cacheDir and
 * records it in Cache, with every Cache use bracketed by bind and release. cancel may come from
 * another thread and stops both the segment walk and the active loader.
 */
package com.norlania.intellicache.prefetcher;

import android.util.Log;

import com.norlania.intellicache.convert.ExternalLinkResolverTask;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Segment;
import com.norlania.intellicache.loader.HttpPrefetchLoader;
import com.norlania.intellicache.loader.OnSaveSegmentListener;

import com.norlania.intellicache.proxy.Option;
import com.norlania.intellicache.proxy.VideoSegments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public class Loader extends Thread implements OnSaveSegmentListener
{
	private static final String LOG_TAG = Loader.class.getName();
	/**
	 * Set by run and cleared by cancel from other threads, hence volatile. It is checked before
	 * each segment.
	 */
	private volatile boolean isRunning = false;

	private String baseUrl;
	private String cacheDir;
	private OnTaskStateChangedListener listener;
	private Cache cache;
	private DefaultHttpClient http;
	private long videoLength;
	/**
	 * The loader for the segment being downloaded, kept so cancel can stop it. It is null until
	 * the first uncached segment starts.
	 */
	private HttpPrefetchLoader loader;

	public Loader(Cache cache, String cacheDir, String baseUrl, OnTaskStateChangedListener listener)
	{
		this.cacheDir = cacheDir;
		this.cache = cache;
		this.baseUrl = baseUrl;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		try
		{
			isRunning = true;
			if (isUrlAccessible(baseUrl))
				getStreamUrl();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			isRunning = false;
			// Reached however the thread ends, also when the link is unreachable or unresolved;
			// lets Prefetcher drop this task.
			listener.onPreloadTaskFinished(this);
		}
	}

	public void cancel()
	{
		isRunning = false;
		if (loader != null)
			loader.cancel();
	}

	private void getStreamUrl()
	{
		// The resolver service address comes from the intellicache.linkservice.url system
		// property, with a built-in default. A null result ends the job without prefetching.
		ExternalLinkResolverTask resolver = new ExternalLinkResolverTask(System.getProperty("intellicache.linkservice.url", "http://203.0.113.10:8089/?url="), baseUrl);
		String url = resolver.resolveSynchrononusly();
		if (url != null)
		{
			try
			{
				startPrefetching(url);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void startPrefetching(String url) throws IOException
	{
		// The length is the Content-Length of a bytes=0- request, or -1 when there is no entity.
		// It is stored with every saved piece.
		videoLength = getLength(url);
		cache.bind();

		List<Segment> segments = cache.getCaches(baseUrl);

		cache.release();

		VideoSegments videoSegments = new VideoSegments(baseUrl, videoLength);

		// Segments already in the cache are added before fillGaps, and the loop below skips any
		// segment marked cached.
		videoSegments.addSegments(segments);
		videoSegments.fillGaps();

		Segment segment = videoSegments.getVideoSegment(0);
		Option option = new Option();
		while (isRunning && segment != null)
		{
			if (!segment.isCached)
			{
				option.start = segment.start;
				option.url = url;
				option.baseUrl = baseUrl;
				// The following segment is passed so the loader stops where it begins. read blocks
				// this thread until the piece ends, is cancelled or fails. option is reused, so
				// start, url and baseUrl are set again each time.
				loader = new HttpPrefetchLoader(segment, videoSegments.getNext(), option, this);
				loader.read();
			}
			segment = videoSegments.nextSegment();
		}
	}

	private long getLength(String url) throws IOException
	{
		HttpUriRequest request = new HttpGet(url);
		request.setHeader("Range", String.format("bytes=%s-", 0));
		HttpResponse response = stream(request);
		HttpEntity entity = response.getEntity();
		long length = -1;
		if (entity != null)
		length = entity.getContentLength();
		http.getConnectionManager().shutdown();
		if (entity != null)
			entity.getContent().close();
		
		return length;
	}

	private InputStream getPayloadStream(String url, long position) throws IOException
	{
		HttpGet request = new HttpGet(url);
		request.setHeader("Range", String.format("bytes=%s-", position));
		HttpResponse httpResponse = stream(request);
		return httpResponse.getEntity().getContent();
	}

	/**
	 * The new client is stored in http so getLength can shut down its connection manager after
	 * reading the length.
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

		BasicHttpParams params = new BasicHttpParams();

		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

		http = new DefaultHttpClient(conMgr, params);

		HttpResponse response = null;

		try
		{
			Log.d(LOG_TAG, "starting stream");
			response = http.execute(request);
			Log.d(LOG_TAG, "downloaded");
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
	 * Reports the task finished and returns true only when isRunning has been cleared.
	 */
	private boolean finishIfCanceled()
	{
		boolean result = false;
		if (!isRunning)
		{
			listener.onPreloadTaskFinished(this);
			result = true;
		}
		return result;
	}

	/**
	 * Each piece gets a fresh random file name, so pieces are not written over one another. An
	 * empty buffer, such as the one left after the preload limit, creates no file and adds no
	 * record.
	 */
	private void saveCache(ByteArrayOutputStream os, long position) throws IOException
	{
		File cacheFile = new File(cacheDir, String.format("%s.cache", UUID.randomUUID().toString()));
		if (os.size() > 0)
		{
			FileOutputStream fileOs = new FileOutputStream(cacheFile, false);
			try
			{
				os.writeTo(fileOs);
				fileOs.flush();
			}
			finally
			{
				fileOs.close();
			}
			cache.bind();
			// The record holds the piece's start offset, its size on disk and the whole video
			// length. mergeCacheFiles then runs over all pieces of this base URL.
			cache.insertCache(baseUrl, position, cacheFile.length(), cacheFile, videoLength);
			cache.mergeCacheFiles(baseUrl);
			cache.release();
		}
		os.flush();
		os.close();
	}

	/**
	 * Opens a direct connection that bypasses any proxy. Only status 200 lets prefetching go
	 * ahead, so 206 or an error status skips it.
	 */
	private boolean isUrlAccessible(String u) throws IOException
	{
		// Create a URL for the desired page
		URL url = new URL(u);

		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		int status = httpURLConnection.getResponseCode();
		httpURLConnection.disconnect();

		return status == HttpURLConnection.HTTP_OK;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	/**
	 * option.start is the absolute offset of the buffer's first byte at the moment
	 * HttpPrefetchLoader saves it.
	 */
	@Override
	public void onSaveCacheSegment(ByteArrayOutputStream os, Option option) throws IOException
	{
		saveCache(os, option.start);

	}
}

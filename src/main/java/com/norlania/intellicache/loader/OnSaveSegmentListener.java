/*
 * Receives each buffered piece of downloaded bytes, with the option whose start gives its offset.
 */
package com.norlania.intellicache.loader;

import com.norlania.intellicache.proxy.Option;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface OnSaveSegmentListener
{
	void onSaveCacheSegment(ByteArrayOutputStream os, com.norlania.intellicache.proxy.Option option) throws IOException;
}

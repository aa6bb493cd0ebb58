package com.rallenia.steply.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the size, name and content of one multipart upload part.
 */
public interface PartSource {
	/**
	 * Return the current length
	 */
	long getLength();
	
	/**
	 * Return the current file name
	 */
	String getFileName();
	
	/**
	 * Return a new {@link java.io.InputStream}
	 */
	InputStream createInputStream() throws IOException;
}

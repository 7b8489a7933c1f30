/*
 * Per-line and end-of-stream notifications for BufferedInReader's callback read.
 */
package com.yy.read;

public interface ReadCallback {
	void readLine(String line);
	void complete(String content);
}

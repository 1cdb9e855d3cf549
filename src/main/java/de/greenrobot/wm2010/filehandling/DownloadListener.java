/*
 * Receives a download's content length once, then the running byte total after each chunk.
 */
package de.greenrobot.wm2010.filehandling;

public interface DownloadListener {
	public void onDownloadStarted(long contentLength);
	public void onDownloadUpdate(int downloadedBytes);
}

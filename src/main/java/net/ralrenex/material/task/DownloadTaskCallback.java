/*
 * Lets DownloadTask report a saved file path or an error string-resource id.
 */
package net.ralrenex.material.task;

public interface DownloadTaskCallback {
	public void onCompleteDownload(String filePath);
	public void onFailedDownload(int resId);
}

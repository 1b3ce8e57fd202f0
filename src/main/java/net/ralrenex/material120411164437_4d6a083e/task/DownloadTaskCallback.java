/*
 * Receives a DownloadTask outcome: the saved path, or a message resource ID.
 */
package net.ralrenex.material120411164437_4d6a083e.task;

public interface DownloadTaskCallback {

    void onCompleteDownload(String savePath);

    void onFailedDownload(int resId);
}

/*
 * Receives a GetFileSizeTask outcome: the length in bytes, or a bare failure.
 */
package net.ralrenex.material120411164437_4d6a083e.task;

public interface GetFileSizeTaskCallback {

    void onGetFileSize(int latestFileSize);

    void onFailedGetFileSize();
}

/*
 * Lets GetFileSizeTask report a fetched byte length or that the lookup failed.
 */
package net.ralrenex.material.task;

public interface GetFileSizeTaskCallback {
	public void onGetFileSize(int size);
	public void onFailedGetFileSize();
}

/*
 * Carries either a task's value or an error string-resource id, built only through the two
 * factories. Normal results store id 0, and error results store null content.
 */
package net.ralrenex.material.task;

/**
 * 非同期処理の結果を保持するクラス
 *
 * @param <T> 通常時の戻り値の型
 */
public class AsyncTaskResult<T> {
	private T content;
	private boolean isError;
	private Integer resId;
	
	private AsyncTaskResult(T content, boolean isError, Integer resId) {
		this.content = content;
		this.isError = isError;
		this.resId = resId;
	}
	
	public T getContent() {
		return content;
	}
	
	public boolean isError() {
		return isError;
	}
	
	public Integer getResourceId() {
		return resId;
	}
	
	public static <T> AsyncTaskResult<T> createNormalResult(T content) {
		return new AsyncTaskResult<T>(content, false, 0);
	}
	
	public static <T> AsyncTaskResult<T> createErrorResult(Integer resId) {
		return new AsyncTaskResult<T>(null, true, resId);
	}

}

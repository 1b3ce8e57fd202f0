package net.ralrenex.material120411164437_4d6a083e.task;

/**
 * 非同期処理（AsyncTask）の結果を格納するクラス。
 *
 * @param <T> 格納するデータの型
 */
public class AsyncTaskResult<T> {

    /**
     * 処理結果。
     */
    private T content;

    /**
     * エラーが発生したかどうかを判定するフラグ。
     */
    private boolean isError;

    /**
     * エラー時のリソースID。
     */
    private Integer resId;

    /**
     * コンストラクタ。
     *
     * @param content ペイロード。
     * @param isError エラーが発生したかどうかを判定するフラグ。
     * @param resId   エラー時のリソースID。
     */
    private AsyncTaskResult(T content, boolean isError, Integer resId) {
        // The constructor is private so that results are only built through the two factory
        // methods, keeping isError consistent with which fields are set.
        this.content = content;
        this.isError = isError;
        this.resId = resId;
    }

    /**
     * ペイロードを返します。
     *
     * @return ペイロード
     */
    public T getContent() {
        return this.content;
    }

    /**
     * エラーが発生したかどうかを表すフラグを返します。
     *
     * @return エラーが発生した場合 true、エラーが発生していない場合 false
     */
    public boolean isError() {
        return this.isError;
    }

    /**
     * エラーが発生した場合のリソースIDを返します。
     *
     * @return リソースID
     */
    public Integer getResourceId() {
        return this.resId;
    }

    /**
     * エラー発生なしの非同期処理結果オブジェクトを作成します。
     *
     * @param payload ペイロード
     * @return 非同期処理結果
     */
    public static <T> AsyncTaskResult<T> createNormalResult(T payload) {
        // A normal result carries resource ID 0 rather than null, so getResourceId never returns
        // null for success; callers should test isError first.
        return new AsyncTaskResult<T>(payload, false, 0);
    }

    /**
     * エラー発生時の非同期処理結果オブジェクトを作成します。
     *
     * @param resId エラー発生時のリソースID
     * @return 非同期処理結果
     */
    public static <T> AsyncTaskResult<T> createErrorResult(Integer resId) {
        // Content is always null here; GetFileSizeTask passes a null resId, so getResourceId may
        // return null on error.
        return new AsyncTaskResult<T>(null, true, resId);
    }
}

/*
 * Fetches a URL on a background thread only to learn its content length, and reports the byte
 * count to a GetFileSizeTaskCallback. doInBackground wraps the length, or a failure, in an
 * AsyncTaskResult, and onPostExecute on the UI thread turns that into exactly one of the two
 * callback calls. Failure results carry a null resource ID, because the failure callback takes no
 * argument.
 */
package net.ralrenex.material120411164437_4d6a083e.task;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ダウンロードするファイルのサイズを取得するタスク。
 */
public class GetFileSizeTask extends AsyncTask<String, Void, AsyncTaskResult<Integer>> {

    /**
     * コールバック。
     */
    private GetFileSizeTaskCallback callback;

    /**
     * コンストラクタ。
     *
     * @param callback コールバック
     */
    public GetFileSizeTask(GetFileSizeTaskCallback callback) {
        this.callback = callback;
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // 何もしない
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected AsyncTaskResult<Integer> doInBackground(String... params) {
        // Only the first execute argument is read; calling execute with no arguments throws here.
        String url = params[0];
        AsyncTaskResult<Integer> result;

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            int statusCode = httpResponse.getStatusLine().getStatusCode();

            // Any status other than 200 counts as a failure.
            if (statusCode == HttpStatus.SC_OK) {
                // HTTP ステータスが OK
                int contentLength = (int) httpResponse.getEntity().getContentLength();
                // A 200 reply counts as a success even without a known length. In that case
                // getContentLength returns -1, and -1 reaches onGetFileSize as the size.
                result = AsyncTaskResult.createNormalResult(contentLength);
            } else {
                // HTTP ステータスが NG
                result = AsyncTaskResult.createErrorResult(null);
            }
            // The body is never read. This shutdown runs only on the non-exception path, after the
            // status and length have been taken.
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            // Both exception kinds map to the same failure result, so the callback cannot tell a
            // protocol error from an I/O error.
            result = AsyncTaskResult.createErrorResult(null);
        } catch (IOException e) {
            result = AsyncTaskResult.createErrorResult(null);
        }
        return result;
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(AsyncTaskResult<Integer> result) {
        // isError is set only by createErrorResult, so this branch covers non-200 replies and both
        // exceptions.
        if(result.isError()) {
            callback.onFailedGetFileSize();
        } else {
            // The Integer content is unboxed for the int callback; it is non-null on the success
            // path because it is boxed from contentLength.
            callback.onGetFileSize(result.getContent());
        }
    }
}

/*
 * Downloads the URL given as the first execute argument into the file path given as the second,
 * showing a horizontal progress dialog while the copy runs on a background thread. The constructor
 * builds the dialog and registers the task as its cancel listener, so cancelling the dialog calls
 * cancel(true) on the task. doInBackground copies the response in BUFFER_SIZE chunks, publishing
 * progress and checking isCancelled after each chunk, and packs the outcome into an
 * AsyncTaskResult. onPostExecute closes the dialog and passes that result to the callback, while a
 * cancelled task reaches onCancelled instead, which deletes a file and reports the cancel as a
 * failure.
 */
package net.ralrenex.material120411164437_4d6a083e.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ralrenex.material120411164437_4d6a083e.R;
import net.ralrenex.material120411164437_4d6a083e.util.Log;
import net.ralrenex.material120411164437_4d6a083e.util.Path;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ファイルをダウンロードするタスク。処理中は進捗ダイアログを表示します。
 * doInBackground メソッド内では、キャンセルフラグをチェックします。
 */
public class DownloadTask extends AsyncTask<String, Integer, AsyncTaskResult<String>> implements DialogInterface.OnCancelListener {

    /**
     * バッファのサイズ (256k)。
     **/
    private static final int BUFFER_SIZE = 262144;

    /**
     * 実行を行うコンテキスト。
     **/
    private Context context;

    /**
     * コールバック。
     */
    private DownloadTaskCallback callback;

    /**
     * 進捗ダイアログ。
     **/
    private ProgressDialog progressDialog;

    /**
     * コンストラクタ。
     *
     * @param callback 呼び出し元
     */
    public DownloadTask(Context context, DownloadTaskCallback callback) {
        this.context = context;
        this.callback = callback;

        // 進捗のダイアログを作成
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getText(R.string.dialog_message_download));
        // Making the dialog cancelable lets the user back out of it, and the listener set below
        // turns that cancel into a task cancel.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar stays indeterminate with max 0 until the first onProgressUpdate supplies the
        // total, because the size is not known before the response arrives.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgress(0);
        progressDialog.setMax(0);
        progressDialog.setOnCancelListener(this);
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    public void onProgressUpdate(Integer... progress) {
        // The byte count is divided here into the same thousands-of-bytes unit as the max. For
        // example, a 2,500,000-byte body gives a max of 2500, and after 262,144 bytes the bar
        // shows 262.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(progress[0]);
        progressDialog.setProgress(progress[1] / 1000);
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected AsyncTaskResult<String> doInBackground(String... params) {
        // params must hold at least two strings; a call with fewer throws
        // ArrayIndexOutOfBoundsException before any request is made.
        String url = params[0];
        String localPath = params[1];

        AsyncTaskResult<String> result = null;
        int len = 0;
        int size = 0;

        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // The cast applies to the long length before the division, so the total is in
            // truncated thousands of bytes. An unknown length of -1 becomes 0 after integer
            // division.
            int totalSize = (int) httpResponse.getEntity().getContentLength() / 1000;

            // Only status 200 starts the copy. Every other code, including other 2xx codes, yields
            // the download-error result without opening the local file.
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    // HTTP ステータスが OK の場合は以下の処理を実施
                    // データダウンロード用のストリームを作成
                    in = new BufferedInputStream(httpResponse.getEntity().getContent());

                    // ファイル保存用のストリームを作成
                    out = new BufferedOutputStream(new FileOutputStream(localPath), BUFFER_SIZE);
                    // バッファ
                    byte[] buf = new byte[BUFFER_SIZE];

                    // データ取得開始
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        // size adds the count each read actually returned, not the buffer length,
                        // so a short read adds only its own bytes.
                        size += len;
                        // Progress is published after every read, passing the total in KB (the
                        // dialog's max) and the running byte count, which onProgressUpdate shows.
                        publishProgress(totalSize, size);
                        // A cancel is noticed only after the current read returns and its chunk is
                        // written. The result returned here is not delivered to onPostExecute,
                        // because AsyncTask calls onCancelled instead.
                        if (isCancelled()) {
                            // キャンセルフラグがオンの場合、タスクのキャンセルに成功したことを伝えて終了
                            return AsyncTaskResult.createErrorResult(R.string.toast_cancelled);
                        }
                    }
                    // This is reached only when the stream ends without a cancel. The local path
                    // becomes the success payload.
                    result = AsyncTaskResult.createNormalResult(localPath);
                    break;
                default:
                    // HTTP ステータスが NG の場合は以下の処理を実施
                    result = AsyncTaskResult.createErrorResult(R.string.toast_download_error);
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so this catch must come before
            // the IOException one for the protocol-error message to be chosen.
            Log.e(e);
            result = AsyncTaskResult.createErrorResult(R.string.toast_protocol_error);
        } catch (IOException e) {
            Log.e(e);
            // 書きかけのファイルは削除
            if (out != null) {
                new File(localPath).delete();
            }
            result = AsyncTaskResult.createErrorResult(R.string.toast_io_error);
        } finally {
            // 作成したストリームを閉じる
            if (out != null) {
                // The finally block runs on every path, including the early return on cancel, so
                // both streams get closed.
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.e(e);
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        }
        // The switch and both catches all assign result, so it is non-null here unless an
        // unchecked exception escaped.
        return result;
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(AsyncTaskResult<String> result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Errors carry a string resource ID for the callback, and successes carry the local path.
        if(result.isError()) {
            callback.onFailedDownload(result.getResourceId());
        } else {
            callback.onCompleteDownload(result.getContent());
        }
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        // 中途半端なファイルは削除
        File zipFile = new File(Path.getSavePath(context));
        // This deletes the file at the path Path.getSavePath(context) returns, on the UI thread.
        // Because AsyncTask calls onCancelled in place of onPostExecute, the callback still
        // receives exactly one outcome.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        callback.onFailedDownload(R.string.toast_cancelled);
    }

    /*
     * (非 Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Passing true lets AsyncTask interrupt the background thread, in addition to the
        // isCancelled polling in the copy loop.
        cancel(true);
    }
}

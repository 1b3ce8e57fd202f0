/*
 * Issues a GET and reports the response's Content-Length through GetFileSizeTaskCallback on the UI
 * thread. A 200 status gives a normal result holding that length. Any other status, or a protocol
 * or I/O failure, gives an error result with a null resource id, which onPostExecute turns into
 * onFailedGetFileSize.
 */
package net.ralrenex.material.task;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetFileSizeTask extends
		AsyncTask<String, Void, AsyncTaskResult<Integer>> {
	
	private GetFileSizeTaskCallback callback;
	
	public GetFileSizeTask(GetFileSizeTaskCallback callback) {
		this.callback = callback;
	}
	
	protected void onPreExecute() {
		
	}
	
	@Override
	protected AsyncTaskResult<Integer> doInBackground(String... params) {
		AsyncTaskResult<Integer> result = null;
		String urlStr = params[0];
		
		try {
			int contentLength = 0;
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlStr);
			HttpResponse response = client.execute(request);
			// ステータスコードが200のとき
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// ファイルサイズ取得
				contentLength = (int) response.getEntity().getContentLength();
				// When the length is unknown, getContentLength returns -1, which is passed on as
				// the size.
				result = AsyncTaskResult.createNormalResult(contentLength);
			} else {
				result = AsyncTaskResult.createErrorResult(null);
			}
			// Closes the client's connections; the response body itself is never read.
			client.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			result = AsyncTaskResult.createErrorResult(null);
		} catch (IOException e) {
			result = AsyncTaskResult.createErrorResult(null);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<Integer> result) {
		if (result.isError()) {
			callback.onFailedGetFileSize();
		} else {
			callback.onGetFileSize(result.getContent());
		}
	}


}

/*
 * Runs one ESP-Touch Wi-Fi provisioning attempt on an AsyncTask background thread and reports the
 * outcome on the UI thread. doInBackground converts the Object parameters to strings and hands
 * them to executeTouch, which builds a SmartTouchTask and blocks in its execute call.
 * onPostExecute passes the returned list to showResults, which shows a toast and notifies the
 * listener. setListener must be called before the task finishes for results to reach the listener,
 * and cancelTask both cancels the AsyncTask and interrupts the touch task.
 */
package com.calmelin.communicator.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.esptouch.task.SmartTouchTask;
import com.esptouch.task.TouchResult;
import com.esptouch.task.TouchTask;
import com.calmelin.communicator.ResourceIds;
import com.calmelin.net.udp.NetworkUtils;

import java.util.List;

public class EspTouchTask extends AsyncTask {
	private TouchTask espTask;
	private Context context;

	private EspTouchListener listener; // add a self listener for broadcasting result and failure event to other modules
	/**
	 * The lock is held only while executeTouch builds espTask; the blocking execute call runs
	 * after the lock is released.
	 */
	private final Object lock = new Object();

	// constructor
	public EspTouchTask(Context mContext) 
	{
		this.context = mContext;
	}

	// the task process
	protected List<TouchResult> executeTouch(String... params) {
		// The parameters are expected in the order SSID, BSSID, password, result count. A count
		// that is not an int makes parseInt throw.
		int taskResultCount;
		synchronized (lock) {
			String apSsid = NetworkUtils
					.resolveSsid(this.context, params[0]);
			String apBssid = params[1];
			String apPassword = params[2];
			String apCount = params[3];
			taskResultCount = Integer.parseInt(apCount);
			espTask = new SmartTouchTask(apSsid, apBssid,
					apPassword, null, context);
		}
		return espTask.execute(taskResultCount);
	}

	public void cancelTask() 
	{
		// Cancelling the AsyncTask alone would leave the touch task running, so the touch task is
		// also interrupted once it has been created.
		this.cancel(true);
		if (espTask != null) {
			espTask.interrupt();
		}
	}

	// general get/set method
	public void setListener(EspTouchListener listener) 
	{
		this.listener = listener;
	}
	// show the result
	protected void showResults(List<TouchResult> espResults) {
		if (espResults == null) {
			Toast.makeText(
					context,
					ResourceIds.StringIds.esptouch_create_faliled,
					Toast.LENGTH_SHORT).show();

			return;
		}

		// Only the first entry decides cancelled or success, so the list must hold at least one
		// element.
		TouchResult firstResult = espResults.get(0);
		// nothing is shown when the task was cancelled
		if (!firstResult.isCancelled()) {
			int count = 0;
			// max results to be displayed, if it is more than maxDisplayCount,
			// just show the count of redundant ones
			final int maxDisplayCount = 5;
			String resultMsg;

			if (firstResult.isSuccess()) {
				StringBuilder sb = new StringBuilder();
				for (TouchResult resultInList : espResults) {
					// The listener is told about every successful result, including those past the
					// display limit.
					if (this.listener != null) {
						this.listener.onEspTouchSuccess(resultInList.getBssid(), resultInList.getInetAddress().getHostAddress());
					}
					if (count >= maxDisplayCount) {
						continue;
					}
					sb.append(context
							.getResources().getString(ResourceIds.StringIds.esptouch_success)
							+ ",BSSID:" + resultInList.getBssid() + ",IP:"
							+ resultInList.getInetAddress().getHostAddress()
							+ "\n");
					count++;
				}
				// With 8 results, five lines are shown and the more_not_show text is appended with
				// 8 - 5 = 3.
				if (count < espResults.size()) {
					sb.append(context
							.getResources()
							.getString(
									ResourceIds.StringIds.more_not_show,
									espResults.size() - count));
				}
				resultMsg = sb.toString();
			} else {
				resultMsg = context
						.getResources()
						.getString(ResourceIds.StringIds.esptouch_falied);
				// On failure, the toast text is set and the listener, if any, gets
				// onEspTouchFailed.
				if (this.listener!=null)
					this.listener.onEspTouchFailed();
			}

			Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
		}
	}

	// AsyncTask task process methods
	@Override
	protected Object doInBackground(Object[] espTouchParams) {
		// Copying into a String array lets executeTouch take varargs strings; a non-String
		// parameter raises ArrayStoreException.
		return executeTouch(java.util.Arrays.copyOf(espTouchParams, espTouchParams.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {

		@SuppressWarnings("unchecked")
		List<TouchResult> espResults = (List<TouchResult>) result;

		showResults(espResults);
	}
}

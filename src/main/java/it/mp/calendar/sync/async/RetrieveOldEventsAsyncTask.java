/*
 * Runs the event sync for one account off the UI thread with the two given Long values, then
 * reports to RetrieveOldEventsActivity's static handler: message 1 on success, 0 if the sync
 * threw.
 */
package it.mp.calendar.sync.async;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import it.mp.calendar.sync.RetrieveOldEventsActivity;
import it.mp.calendar.sync.syncadpter.OutlookEventsSyncAdapterData;

public class RetrieveOldEventsAsyncTask extends AsyncTask<Long, Void, Boolean> {

	private Activity mContext;
	private Account mAccount;

	public RetrieveOldEventsAsyncTask(Activity activity, Account account) {
		this.mContext = activity;
		this.mAccount = account;
	}

	@Override
	protected Boolean doInBackground(Long... interval) {

		// The first two Longs are passed on in order, and fewer than two throw. Any exception from
		// execute() becomes false.
		OutlookEventsSyncAdapterData oesad = new OutlookEventsSyncAdapterData(
				mContext, mAccount, interval[0], interval[1]);
		Boolean b = true;
		try {
			oesad.execute();
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Handler hnd = RetrieveOldEventsActivity.mHandler;
		if (result) {
			hnd.sendEmptyMessage(1);

		} else {
			hnd.sendEmptyMessage(0);
		}
		super.onPostExecute(result);
	}
}

package it.mp.calendar.sync;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import it.mp.calendar.sync.async.RetrieveOldEventsAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Fetches the Exchange items of an interval that the user picks.
 */
public class RetrieveOldEventsActivity extends ActionBarActivity {

    public static EndsEventHandler mHandler;

    private DatePicker dpStart;
    private DatePicker dpEnd;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.old_events_activity));

        if (mHandler == null) {
            mHandler = new EndsEventHandler(this);
        } else {
            mHandler.setTarget(this);
        }

        setContentView(R.layout.activity_retrieve_old_events);
        dpStart = (DatePicker) findViewById(R.id.dp_start);
        dpEnd = (DatePicker) findViewById(R.id.dp_end);
        tvResult = (TextView) findViewById(R.id.tv_result);

        findViewById(R.id.btn_retrieve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = AccountSettingsActivity.CreateSyncAccount(RetrieveOldEventsActivity.this);
                if (account == null) {
                    tvResult.setText(R.string.no_account);
                    return;
                }
                Calendar start = Calendar.getInstance();
                start.set(dpStart.getYear(), dpStart.getMonth(), dpStart.getDayOfMonth());
                Calendar end = Calendar.getInstance();
                end.set(dpEnd.getYear(), dpEnd.getMonth(), dpEnd.getDayOfMonth());
                tvResult.setText(R.string.loading);
                new RetrieveOldEventsAsyncTask(RetrieveOldEventsActivity.this, account)
                        .execute(start.getTimeInMillis(), end.getTimeInMillis());
            }
        });
    }

    /******************************** NESTED CLASS  *************************************/

    public static class EndsEventHandler extends Handler {
        private WeakReference<RetrieveOldEventsActivity> mTarget;

        EndsEventHandler(RetrieveOldEventsActivity target) {
            mTarget = new WeakReference<RetrieveOldEventsActivity>(target);
        }

        public void setTarget(RetrieveOldEventsActivity target) {
            mTarget.clear();
            mTarget = new WeakReference<RetrieveOldEventsActivity>(target);
        }

        // what is 1 on success, 0 on failure.
        @Override
        public void handleMessage(Message msg) {
            RetrieveOldEventsActivity activity = mTarget.get();
            if (activity != null) {
                activity.tvResult.setText(msg.what == 1 ? R.string.retrieve_ok : R.string.retrieve_ko);
            }
        }
    }
}

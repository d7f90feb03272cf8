/*
 * Turns a broadcast carrying name, title and body extras into a JobScheduler job for the
 * notification job service, copying the three strings into the job's persistable extras.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

public class PushNotifacationJobReceiver extends BroadcastReceiver {
	
	
	private static final String TAG = "PushNotifacationJobReceiver";
	// Static: Android makes a new receiver for each broadcast, and a job scheduled with a pending
	// job's id replaces it.
	private static int mJobId = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String name = bundle.getString("name");
				String title = bundle.getString("title");
	            String body = bundle.getString("body");
	            // A job is scheduled only when both body and title are non-empty; name may be
	            // null, and the service then substitutes a default.
	            if (body != null && body.length() != 0) {
	            	if (title != null && title.length() != 0) {
	            		PersistableBundle newbundle = new PersistableBundle();
	            		newbundle.putString("name", name);
	            		newbundle.putString("body", body);
	            		newbundle.putString("title", title);
	            		ComponentName comp = new ComponentName(context.getPackageName(), PushNotifacationJobService.class.getName());
	            		// Post-increment: the first job gets id 0, the next 1, and so on.
	            		JobInfo.Builder builder = new JobInfo.Builder(mJobId++, comp);
	            		// The job becomes due between 5 and 6 seconds after scheduling.
	            		builder.setMinimumLatency(5000);//毫秒单位
	            		builder.setOverrideDeadline(6000);//毫秒单位
	            		builder.setExtras(newbundle);
	            		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	            		jobScheduler.schedule(builder.build());
	            		
	            		// Only an ordered broadcast carries a result code back to its sender.
	            		if (isOrderedBroadcast()) {
	            			setResultCode(Activity.RESULT_OK);
	            		}
	            	}
	            }
	            
			}
		} catch(Exception e){
			// Any exception, such as from a null intent, is swallowed and logged only when
			// Utile.isDebug is true.
			if (Utile.isDebug()) Utile.LogDebug(TAG, "onReceive,Exception :"+e);
		}
	}

}

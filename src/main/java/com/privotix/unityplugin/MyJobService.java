/*
 * Logs each job start and does no work. onStartJob returns false, so the job counts as finished at
 * once, and onStopJob returns false, so a stopped job is not rescheduled.
 */
package com.privotix.unityplugin;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class MyJobService extends JobService
{
    private static final String TAG = "MyJobService";

    public MyJobService()
    {
    }

    public boolean onStartJob(JobParameters jobParameters)
    {
        if(Utile.isDebug())
        {
            Utile.LogDebug(TAG, "onStartJob, jobParameters: " + jobParameters.toString());
        }
        return false;

    }

    public boolean onStopJob(JobParameters jobParameters)
    {
        return false;
    }
}

/*
 * Maps job tags to the two job classes and schedules both as periodic jobs that need a connected
 * network.
 */
package fr.raldario.thuit.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class Services implements JobCreator {
    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case SyncService.TAG:
                return new SyncService();
            case RecordService.TAG:
                return new RecordService();
        }
        // Any other tag yields null, which tells the job library that this creator cannot build
        // that job.
        return null;
    }

    public static void startJobs(Context pContext) {
        // Runs every 15 minutes with a 5 minute flex window. setUpdateCurrent replaces any
        // existing request with the same tag, so repeated calls do not stack duplicate schedules.
        new JobRequest.Builder(SyncService.TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true)
                .build()
                .schedule();
        new JobRequest.Builder(RecordService.TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

}

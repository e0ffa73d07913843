/*
 * A JobScheduler service that retries pending sync work while the app is not active. schedule
 * registers a single job unless one is already pending, and resets an attempt counter. Each start
 * increments that counter and gives up after six. A start loads the session from Vault and walks
 * its workspaces one at a time through syncNext, chaining to the next workspace from Sync's done
 * callback. jobFinished is called with a reschedule request when work remains or the sync lane is
 * busy, so the exponential backoff applies. onStopJob sets stopped, which ends the chain.
 */
package com.valbelix.inventoryworkspace;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background retry of pending sync work while the app is not active. */
public final class SyncJob extends JobService {
    /**
     * A fixed id lets getPendingJob detect an existing registration, so repeated schedule calls do
     * not stack jobs.
     */
    private static final int ID = 1042401;
    /**
     * Read at each start; while true, the job ends immediately without asking to be rescheduled.
     */
    public static volatile boolean appActive;
    private volatile boolean stopped;

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // When a job is already pending, the attempt counter is not reset either.
        if (scheduler == null || scheduler.getPendingJob(ID) != null) return;
        context.getSharedPreferences("sync-retry", MODE_PRIVATE).edit().putInt("attempt", 0).apply();
        // Runs on any network after at least 3 seconds, with rescheduled runs backing off
        // exponentially from 30 seconds.
        scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(3_000)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        if (appActive) return false;
        try {
            SharedPreferences preferences = getSharedPreferences("sync-retry", MODE_PRIVATE);
            int attempt = preferences.getInt("attempt", 0);
            // Once six starts have occurred since the last schedule, further starts end at once.
            // The counter rises before any work, so starts that fail or throw still count.
            if (attempt >= 6) return false;
            preferences.edit().putInt("attempt", attempt + 1).apply();
            JSONObject session = new Vault(this).load();
            if (session == null || session.optString("token").isEmpty()) return false;
            JSONArray workspaces = session.optJSONArray("workspaces");
            if (workspaces == null) return false;
            syncNext(parameters, session, workspaces, 0);
            // Returning true tells the scheduler work continues, so every later path must call
            // jobFinished unless the job was stopped.
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void syncNext(JobParameters parameters, JSONObject session, JSONArray workspaces,
                           int index) {
        // After onStopJob no further jobFinished call is made, because the scheduler has already
        // been told to reschedule.
        if (stopped) return;
        if (index >= workspaces.length()) { jobFinished(parameters, false); return; }
        JSONObject workspace;
        try {
            workspace = Json.at(workspaces, index);
        } catch (IllegalStateException ignored) {
            jobFinished(parameters, false);
            return;
        }
        // Workspaces removed from the store directory have their credentials forgotten and are skipped.
        try (StoreDirectory directory = new StoreDirectory(this)) {
            if (directory.removed(session.optString("origin"), session.optString("account_id"),
                    workspace.optString("id"))) {
                forgetDeleted(session, workspace.optString("id"));
                syncNext(parameters, session, workspaces, index + 1);
                return;
            }
        } catch (IllegalStateException ignored) {
            jobFinished(parameters, false);
            return;
        }
        Store opened = null;
        try {
            Store store = opened = new Store(this, session.optString("account_id"),
                    workspace.optString("id"), false, session.optString("origin"));
            // Workspaces with no pending operations or notes, and blocked ones, are closed and
            // skipped.
            int immediateWork = store.count("pending") + store.noteCount("pending");
            if (immediateWork == 0 || store.blocked()) {
                store.close();
                syncNext(parameters, session, workspaces, index + 1);
                return;
            }
            Sync sync = new Sync(this);
            // A busy lane ends this run with a reschedule request, so the backoff retries later.
            if (sync.busy()) {
                store.close();
                jobFinished(parameters, true);
                return;
            }
            // The callback runs on the sync thread, after the lane is released, and closes the
            // store there because the pass was still using it.
            if (!sync.run(store, session, message -> {
                boolean remaining;
                try {
                    remaining = store.count("pending") + store.noteCount("pending") > 0
                            && !store.blocked();
                } catch (IllegalStateException removed) {
                    remaining = false;
                    forgetDeleted(session, workspace.optString("id"));
                }
                store.close();
                // stopped is checked after close, so the store is closed even when the job was
                // stopped.
                if (stopped) return;
                // Retry later if work remains, otherwise move on to the next workspace.
                if (remaining) jobFinished(parameters, true);
                else syncNext(parameters, session, workspaces, index + 1);
            })) {
                // run can still refuse, for example if the lane was claimed after the busy check;
                // the store is closed and the job rescheduled.
                store.close();
                jobFinished(parameters, true);
            }
        } catch (IllegalStateException ignored) {
            if (opened != null) opened.close();
            jobFinished(parameters, false);
        }
    }

    /**
     * Forgets the workspace's credentials in Vault only when the directory reports it as removed,
     * and ignores every failure.
     */
    private void forgetDeleted(JSONObject session, String workspaceId) {
        try (StoreDirectory directory = new StoreDirectory(this)) {
            if (directory.removed(session.optString("origin"), session.optString("account_id"),
                    workspaceId)) new Vault(this).forgetWorkspace(session.optString("origin"),
                    session.optString("account_id"), workspaceId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returning true asks the scheduler to reschedule. A running Sync thread is not interrupted
     * and holds the lane until it finishes.
     */
    @Override public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        return true;
    }
}

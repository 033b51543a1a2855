/*
 * Starts file downloads on the shared thread-pool executor through DownloadTask, with this
 * activity acting as both its context and its DownloadListener. It also ties the activity's single
 * progress dialog to cancelling the running task. onCreate must run before startDownload, because
 * both download paths call methods on progressDialog2, which only onCreate creates.
 */
package com.sybedor.miravik;

import app.download.DownloadListener;
import app.download.DownloadRequestImpl;
import app.download.DownloadTask;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sybedor.miravik.activities.scan.ProgressDialogs;

public abstract class DownloadActivity extends ActivityWithMenu implements DownloadListener {
    ProgressDialog progressDialog2;
    String downloadMessage = "Downloading file...";
    /**
     * With showProgress true, the task is given the dialog to drive. Otherwise the task starts
     * without it. In both cases, cancelling the dialog cancels the task with interruption.
     */
    protected void startDownload(String url, String fileName, boolean showProgress) {
        DownloadRequestImpl request = new DownloadRequestImpl(url, fileName);
        if(showProgress) {
            DownloadTask task = new DownloadTask(this, this, progressDialog2);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            // Each call replaces the dialog's previous cancel listener, so cancelling the dialog
            // stops only the most recently attached task.
            progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);
                }
            });
        }
        else
        {
            DownloadTask task = new DownloadTask(this, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            // When progress is not shown, the cancel listener is swapped in only while the dialog
            // is hidden. A dialog that is already visible keeps the task it was bound to.
            if(!progressDialog2.isShowing()) {
                progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                    }
                });
            }
        }
    }

    /**
     * Does nothing if onCreate has not yet built the dialog.
     */
    protected void setProgressMessage(String message) {
        if(progressDialog2 != null) {
            progressDialog2.setMessage(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog2 = ProgressDialogs.createProgressDialog(this, downloadMessage);
        // Indeterminate, because no byte count is shown. Cancelable, so a back press fires the
        // cancel listener set in startDownload.
        progressDialog2.setIndeterminate(true);
        progressDialog2.setCancelable(true);
    }

}

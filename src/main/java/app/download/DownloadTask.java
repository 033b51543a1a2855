/*
 * Runs one download off the main thread. doInBackground opens an HTTPS connection checked by the
 * custom hostname verifier, streams the body into a private app file in 4096-byte chunks, and
 * returns a Pair of status code and detail. onPreExecute shows the optional dialog, progress
 * updates drive it on a 0-100 scale, and onPostExecute dismisses it and routes the Pair to the
 * listener. A partial wake lock keeps the CPU awake while the transfer runs and is released in the
 * finally block.
 */
package app.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Pair;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/*
    Downloads a file in the background using an AsyncTask.
    A ProgressDialog may be passed in to show the progress.
  */
public class DownloadTask extends AsyncTask<DownloadRequest, Integer, Pair> {
    private DownloadListener listener;
    /**
     * Optional; when null, every dialog step is skipped and progress is published but not shown.
     */
    private ProgressDialog progressDialog;
    private Context context;

    public DownloadTask(Context context, DownloadListener listener, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.listener = listener;
    }

    public DownloadTask(Context context, DownloadListener listener) {
        this.context = context;
        this.progressDialog = null;
        this.listener = listener;
    }

    /**
     * Only the first request is used. An empty array throws here, before the wake lock is taken.
     */
    protected Pair doInBackground(DownloadRequest... sUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpsURLConnection connection = null;
        final DownloadRequest request = sUrl[0];

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        wl.acquire();

        String filename = request.getFilename();
        try {
            URL url;
            url = new URL(request.getUrl());

            if (request.needsAuth()) {
                // Authenticator.setDefault is process-wide, so these credentials answer any later
                // authentication challenge in the app, not only this connection.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(request.getUsername(),
                                request.getPassword().toCharArray());
                    }
                });
            }

            // The cast assumes an https URL; for a plain http URL the cast throws, and the generic
            // catch reports it as DOWNLOAD_ISSUE.
            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // Replaces the platform check with the host and certificate rules in
            // HostnameVerifiers.
            connection.setHostnameVerifier(HostnameVerifiers.createHostnameVerifier());

            // Only the connect phase is bounded (8 seconds); hitting it lands in the
            // SocketTimeoutException branch.
            connection.setConnectTimeout(8000);

            connection.connect();

            // Any status other than 200 returns early with the status text as first and the
            // filename as second, so handleResult logs the status text and passes the filename to
            // onError.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return new Pair<>("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage(), filename);
            }

            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // MODE_PRIVATE replaces any existing file of that name in app-internal storage.
            output = context.openFileOutput(filename, Context.MODE_PRIVATE);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    // Cancellation is checked only between reads, and the partial file is left in
                    // place. A cancelled AsyncTask delivers this Pair to onCancelled rather than
                    // onPostExecute, so the listener is not called.
                    return new Pair("CANCELED", filename);
                }
                // total is a long, so total * 100 cannot overflow on large files. Example: a
                // 10000-byte body read in 4096-byte chunks publishes 40, 81, then 100. An unknown
                // length (-1) skips publishing.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (SocketTimeoutException error) {
            // This text is not a code that handleResult checks, so onError receives the filename.
            return new Pair<>("Request Timedout, Please try again later", filename);
        } catch (Exception error) {
            LvmLogger.logErrorWithThrowable("Error Downloading!", error);
            LvmLogger.logError(error.getMessage());
            if (error instanceof SSLHandshakeException) {
                // Here second carries the exception message, but handleResult passes the code
                // string itself to onError.
                return new Pair<>("SSL_HANDSHAKE_ISSUE", error.getMessage());
            } else if (error instanceof UnknownHostException) {
                return new Pair<>("DOWNLOAD_ISSUE", "Unable to resolve host.");
            } else if ((error instanceof IOException) && error.getMessage() != null && error.getMessage().contains("Hostname") && !(error instanceof EOFException)) {
                // EOFException is excluded even when its message mentions Hostname, so it falls
                // through to DOWNLOAD_ISSUE.
                return new Pair<>("SSL_HANDSHAKE_ISSUE", error.getMessage());
            } else {
                return new Pair<>("DOWNLOAD_ISSUE", "The server returned an error, please try again in an hour and if you see this message again contact support under the More tab");
            }
        } finally {

            // A failure while closing is only logged, so it cannot replace the result already
            // chosen.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
                LvmLogger.debugTrace(ignored.getMessage());
            }

            if (connection != null) {
                connection.disconnect();
            }
            // Runs on each return from inside the try, including the early error returns.
            wl.release();
        }
        // Reached only when the read loop reaches end of stream without being cancelled.
        return new Pair("OK", filename);
    }

    protected void onPostExecute(Pair result) {
        handleResult(result);
    }

    protected void handleResult(Pair result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissing can throw if the dialog's window is already gone, so the failure is
            // caught and logged.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LvmLogger.logError("Error dismissing dialog, possibly dismissed by OS");
            }
        }

        // OK gives onSuccess the filename. SSL_HANDSHAKE_ISSUE gives onError that code string. Any
        // other first value gives onError whatever second holds: the filename for HTTP-status and
        // timeout pairs, or a readable message for DOWNLOAD_ISSUE.
        if (((String) result.first).equals("OK")) {
            LvmLogger.debugTrace("Download Succeeded! result: " + (String) result.first + " filename: " + (String) result.second);
            listener.onSuccess((String) result.second);
        } else if (((String) result.first).equals("SSL_HANDSHAKE_ISSUE")) {
            listener.onError((String) result.first);
            LvmLogger.logError("Download Failed, result c:" + (String) result.second);
        } else {
            listener.onError((String) result.second);
            LvmLogger.logError("Download Failed, result :" + (String) result.first);
        }
    }

    protected void onCancelled(Pair result) {
        handleCancelled(result);
    }

    protected void handleCancelled(Pair result) {
        // Only defers to the base class; the listener is not notified and the dialog is not
        // dismissed on cancellation.
        super.onCancelled(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
            // Called after show so this layout replaces the one the dialog installs when it is
            // first shown; the layout must contain progress_text, or text is null.
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            TextView text = (TextView) progressDialog.findViewById(R.id.progress_text);
            text.setText(R.string.downloading_update);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        handleProgress(progress);
    }

    protected void handleProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progressDialog != null) {
            // progress[0] is the 0-100 percentage computed in doInBackground; setting max to 100
            // keeps the bar on that scale.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }
    }


}

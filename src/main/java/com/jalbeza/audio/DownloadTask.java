/*
 * Runs one HTTP download on AsyncTask's background thread and reports through downloadListener on
 * the main thread. Static flags show whether a task is running or being cancelled, and runningTask
 * lets cancelTask reach it. finish clears all three, both after a normal end and after a cancel.
 * Only the end of an uncancelled task reaches onFinished.
 */
package com.jalbeza.audio;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads downloadUrl into filePath/fileName. The bytes go to a ".part" file that takes the
 * name only once complete, so a cancelled or failed download leaves no file under that name.
 * One runs at a time; downloadIndex counts the chapters left in a batch.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
    public static boolean isDownloading;
    public static boolean isCancelling;
    public static int downloadIndex;
    public static final Map<String, Object> paramMap = new HashMap<>();
    private static DownloadTask runningTask;

    public DownloadListener downloadListener;
    public String fileName;
    public String filePath;
    public String downloadUrl;

    public static void cancelTask() {
        if (runningTask != null) {
            // cancel(false) does not interrupt the thread; the copy loop notices isCancelled() at
            // its next read. isCancelling stays true until finish.
            isCancelling = true;
            runningTask.cancel(false);
        }
    }

    @Override
    protected void onPreExecute() {
        isDownloading = true;
        runningTask = this;
        // Reports 0% at once, so the listener shows progress before the first bytes arrive.
        publishProgress(0);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File part = new File(filePath, fileName + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            // Any final status other than 200 counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Is -1 when the server sends no length, and progress is then not reported. Otherwise,
            // 4096 of 16384 bytes gives 25.
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        publishProgress((int) (done * 100 / length));
                    }
                }
            }
            // The file takes its final name only after a full, uncancelled copy.
            return !isCancelled() && part.renameTo(new File(filePath, fileName));
        } catch (Exception e) {
            Log.e("jalbeza", "download " + downloadUrl, e);
            return false;
        } finally {
            // After a successful rename nothing is left under the .part name; otherwise this
            // removes the partial bytes.
            part.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (downloadListener != null) {
            downloadListener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        finish();
        if (downloadListener != null) {
            downloadListener.onFinished(success);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // A cancelled task clears the shared flags but tells the listener nothing.
        finish();
    }

    void finish() {
        isDownloading = false;
        isCancelling = false;
        runningTask = null;
    }
}

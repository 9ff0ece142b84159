/*
 * Runs one download per queued intent on the IntentService worker thread. onHandleIntent reads the
 * source URI, target path and options from extras, and downloadFile fetches into the target
 * through HttpUtils while holding a Wi-Fi lock. Each stage is announced as a broadcast:
 * DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Cancellation comes either as a
 * CANCEL intent caught in onStartCommand or through onDestroy, and sets both the volatile
 * cancelled flag and the current tracker's own flag. The fromUri field holds the URI now
 * downloading so that a CANCEL request can be matched against it.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class FileDownloader extends IntentService
{
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; it keeps the last download's URI after that download ends.
     */
    private volatile String fromUri;
    /**
     * Checked by onHandleIntent after downloadFile returns; a true value turns the outcome into a
     * CANCELLED broadcast even when the file was written.
     */
    private volatile boolean cancelled;

    /**
     * Progress listener handed to HttpUtils.downloadToFile; its fromUri and cancelled fields
     * shadow the outer ones, so the constructor and the cancel paths set the tracker's own copies.
     */
    private final class DownloadProgress implements HttpUtils.ProgressListener
    {
        DownloadProgress(String spec)
        {
            fromUri = spec;
        }

        private String fromUri;
        private long totalBytes;
        /**
         * Set by onStartCommand or onDestroy to stop progress broadcasts for this download only.
         */
        boolean cancelled;

        @Override
        public final boolean onProgress(long bytesRead)
        {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the flag is returned so
            // the caller can see that a cancel was requested.
            if (!cancelled)
            {
                broadcastProgress(fromUri, bytesRead, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void onBytesRead(long bytes)
        {
            // Keeps a running sum of the per-read counts, which is sent as TOTAL_BYTES; for
            // example, reads of 4096 and then 1024 bytes give 5120.
            totalBytes += bytes;
        }
    }

    /**
     * Replaced at the start of every download so that a cancel reaches only the transfer in
     * progress; null until the first download begins.
     */
    DownloadProgress tracker;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an IOException was reported through an ERROR
     * broadcast. A directory toPath gets a name guessed from fromUri.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite)
    {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        if (file.isDirectory())
        {
            // A directory target gets a file name taken from the URI; for example, a URI ending in
            // /song.mp3 with toPath /sdcard/Music becomes /sdcard/Music/song.mp3.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
            {
                // This is not an IOException, so it skips the ERROR broadcast and propagates out
                // of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // With overwrite false, an existing file is returned untouched without any network access,
        // and onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists())
        {
            return file;
        }

        File result = null;

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // Not reference-counted, so the single release in the finally block frees the lock
                // however many acquires happened.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }

            // Announces the resolved absolute path, which differs from toPath when toPath is a
            // directory.
            broadcastDownloading(fromUri, file.getAbsolutePath());

            tracker = new DownloadProgress(fromUri);
            if (fromUri == null)
            {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection conn = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (conn != null)
            {
                // A blocked content type is raised as FileNotFoundException so it takes the same
                // IOException path: an ERROR broadcast and a null result.
                if (unacceptableMimeTypes != null && HttpUtils.hasContentTypeIn(conn, unacceptableMimeTypes))
                {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpUtils.downloadToFile(conn, file, tracker);
            }
            result = file;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // result stays null, so onHandleIntent sends no DOWNLOADED broadcast after this ERROR.
            broadcastError(fromUri, e.getMessage());
        }
        finally
        {
            // Runs on every exit, including exceptions that are not IOExceptions, so the lock is
            // not left held.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }

        return result;
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        final Intent downloading = new Intent();
        // Every broadcast here carries CATEGORY_DEFAULT and the FROM_URI extra, so receivers can
        // filter on the action and tell which request an event belongs to.
        downloading.setAction("com.mivorio.dev710560.app776656.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", fromUri);
        downloading.putExtra("com.mivorio.dev710560.app776656.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes)
    {
        final Intent progress = new Intent();
        progress.setAction("com.mivorio.dev710560.app776656.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        progress.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", fromUri);
        progress.putExtra("com.mivorio.dev710560.app776656.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.mivorio.dev710560.app776656.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(progress);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        final Intent downloaded = new Intent();
        downloaded.setAction("com.mivorio.dev710560.app776656.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.mivorio.dev710560.app776656.extra.TO_PATH", toPath);
        downloaded.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    private void broadcastError(String fromUri, String errorMessage)
    {
        final Intent error = new Intent();
        error.setAction("com.mivorio.dev710560.app776656.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", fromUri);
        error.putExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(error);
    }

    private void broadcastCancelled(String fromUri)
    {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev710560.app776656.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", fromUri);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelledIntent);
    }

    @Override
    public void onDestroy()
    {
        // Marks any running download as cancelled, so the worker stops sending progress and
        // onHandleIntent reports CANCELLED once downloadFile returns.
        this.cancelled = true;
        if (tracker != null)
        {
            tracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL intent was already handled in onStartCommand.
        if ("com.mivorio.dev710560.app776656.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in the field, not in a local, so onStartCommand can compare a CANCEL's FROM_URI
        // with the download now running.
        fromUri = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app776656.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true when the extra is absent, while AUTOPLAY below defaults to
        // false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app776656.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked before the result, so a cancelled download reports CANCELLED even if a file came
        // back; a null file without a cancel sends nothing more because downloadFile already
        // broadcast ERROR.
        if (cancelled)
        {
            broadcastCancelled(fromUri);
        }
        else if (file != null)
        {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
            broadcastDownloaded(fromUri, file.getAbsolutePath(), autoplay);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev710560.app776656.FileDownloader.action.CANCEL"))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FROM_URI");
                // A CANCEL with no FROM_URI cancels whatever is running; otherwise its URI must be
                // non-empty and equal the current one, so an empty string never matches and a
                // non-matching CANCEL changes nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)))
                {
                    this.cancelled = true;
                    if (tracker != null)
                    {
                        tracker.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri);
                    // Returning to super afterwards still queues this CANCEL intent, which
                    // onHandleIntent then skips.
                    this.stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

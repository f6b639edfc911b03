/*
 * Each start request becomes a Download job on a single-thread executor, so files are fetched one
 * at a time in arrival order. A job that starts broadcasts DOWNLOADING and periodic PROGRESS, then
 * exactly one of DOWNLOADED, CANCELLED or ERROR. The body goes to a .part file that is renamed
 * onto the target only when complete. The downloads list is shared by the main thread
 * (onStartCommand, onDestroy) and the worker under its own lock, and the service stops itself once
 * the list empties. Cancelling only sets a volatile flag that the worker checks before connecting
 * and between reads.
 */
package com.pelvevan.vallen.senorita;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and
 * reports each step with a local broadcast that echoes the download's AUDIO_CACHE_FILENAME. The
 * CANCEL action stops the downloads of its uri that started before it; a cancelled or failed
 * download leaves no file.
 */
public class FileDownloader extends Service
{
    /**
     * One thread, so jobs run strictly in turn; a job cancelled while it waits still runs when its
     * turn comes, but only reports CANCELLED.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Downloads queued or running. Guarded by itself.
     */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * The newest start id; stopSelf(int) ignores an id older than the latest start, so a request
     * that is already on its way keeps the service alive.
     */
    private int lastStartId;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The worker takes this same lock to remove its finished job, so this loop never races
        // with a removal.
        synchronized (downloads)
        {
            lastStartId = startId;
            if (CANCEL_ACTION.equals(intent.getAction()))
            {
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                // Without a timestamp the cancel uses Long.MAX_VALUE and hits every download of
                // the uri; with one it stops only older or equal stamps, e.g. a cancel stamped
                // 2000 stops a download stamped 1500 but not one stamped 2500.
                final long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, Long.MAX_VALUE);
                for (Download download : downloads)
                {
                    // download.uri is never null, so a cancel with no uri simply matches nothing.
                    if (download.uri.equals(uri) && download.timestamp <= timestamp)
                    {
                        download.cancelled = true;
                    }
                }
                // No job is left to call stopSelf later, so a cancel that finds the list empty
                // stops the service itself.
                if (downloads.isEmpty())
                {
                    stopSelf(startId);
                }
            }
            else
            {
                // The job is added to the list before it is queued, so a cancel that arrives at
                // once can already find it.
                final Download download = new Download(intent);
                downloads.add(download);
                executor.execute(download);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        synchronized (downloads)
        {
            for (Download download : downloads)
            {
                // The running copy loop ends at its next read; shutdown still lets the jobs in the
                // queue run, and being flagged they only report CANCELLED.
                download.cancelled = true;
            }
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private class Download implements Runnable
    {
        final Intent request;
        final String uri;
        final long timestamp;
        /**
         * Set from the main thread and read by the worker inside the copy loop, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent request)
        {
            this.request = request;
            // String.valueOf turns a missing uri into the text "null"; a missing timestamp is 0,
            // so any timestamped cancel reaches this download.
            uri = String.valueOf(request.getStringExtra(FROM_URI_EXTRA));
            timestamp = request.getLongExtra(TIMESTAMP_EXTRA, 0);
        }

        @Override
        public void run()
        {
            final String path = request.getStringExtra(TO_PATH_EXTRA);
            // Data is written beside the target first, so the target never holds a partial body;
            // the .part file is deleted on cancel or error.
            final File temp = new File(path + ".part");
            String error = null;
            boolean finished = false;
            HttpURLConnection connection = null;
            try
            {
                // A job cancelled while still queued skips straight to the CANCELLED report.
                if (!cancelled)
                {
                    send(reply(DOWNLOADING_ACTION).putExtra(TO_PATH_EXTRA, path));
                    final File target = new File(path);
                    // An existing target is an error unless OVERWRITE is set; the error path then
                    // deletes only the .part file and leaves the target untouched.
                    if (target.exists() && !request.getBooleanExtra(OVERWRITE_EXTRA, false))
                    {
                        throw new IOException(path + " exists");
                    }
                    connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    final String accept = request.getStringExtra(ACCEPT_HEADER_EXTRA);
                    if (accept != null)
                    {
                        connection.setRequestProperty("Accept", accept);
                    }
                    final int code = connection.getResponseCode();
                    // Any status outside 2xx, e.g. 404, becomes an error carrying its code and
                    // message.
                    if (code < 200 || code > 299)
                    {
                        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                    }
                    final String type = String.valueOf(connection.getContentType());
                    // Parameters are dropped and case folded before matching, so "Audio/MPEG;
                    // charset=x" is checked as "audio/mpeg"; a missing type is checked as "null".
                    final String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    final ArrayList<String> refused = request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
                    if (refused != null && refused.contains(mimeType))
                    {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                    copy(connection, temp, path);
                    // copy also returns normally when cancelled mid-stream, so the flag is read
                    // again; once finished is true, a later cancel no longer undoes the download.
                    finished = !cancelled;
                    if (finished && !temp.renameTo(target))
                    {
                        throw new IOException("Unable to write " + path);
                    }
                }
            }
            catch (IOException | RuntimeException e)
            {
                // RuntimeException is caught too, e.g. a NullPointerException from a missing
                // TO_PATH, so the job always reaches the report and the removal below.
                error = e.toString();
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            // Cancel wins over error: a download that failed after being cancelled reports
            // CANCELLED.
            if (cancelled && !finished)
            {
                temp.delete();
                send(reply(CANCELLED_ACTION));
            }
            else if (error != null)
            {
                temp.delete();
                send(reply(ERROR_ACTION).putExtra(ERROR_MESSAGE_EXTRA, error));
            }
            else
            {
                // The autoplay extras are echoed back unchanged for the receiver to act on.
                final PendingIntent autoplayIntent = request.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                send(reply(DOWNLOADED_ACTION)
                        .putExtra(TO_PATH_EXTRA, path)
                        .putExtra(AUTOPLAY_EXTRA, request.getBooleanExtra(AUTOPLAY_EXTRA, false))
                        .putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent));
            }

            synchronized (downloads)
            {
                // Each job leaves the list exactly once here; the last one out stops the service
                // with the newest start id.
                downloads.remove(this);
                if (downloads.isEmpty())
                {
                    stopSelf(lastStartId);
                }
            }
        }

        /**
         * Copies the body into temp until it ends or the download is cancelled, reporting the
         * progress at most twice a second.
         */
        private void copy(HttpURLConnection connection, File temp, String path) throws IOException
        {
            // An unknown length (-1) is reported as total 0.
            final long total = Math.max(0, connection.getContentLengthLong());
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                final byte[] buffer = new byte[16384];
                // The flag is checked before every read, so a cancel takes effect after at most
                // one more read, which can block up to the 30 s read timeout.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is always reported and later ones
                    // at most every 500 ms; the final bytes may go unreported before DOWNLOADED.
                    if (now - lastReport >= 500)
                    {
                        lastReport = now;
                        send(reply(PROGRESS_ACTION)
                                .putExtra(TO_PATH_EXTRA, path)
                                .putExtra(PROGRESS_BYTES_EXTRA, done)
                                .putExtra(TOTAL_BYTES_EXTRA, total));
                    }
                }
            }
        }

        private Intent reply(String action)
        {
            final Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(FROM_URI_EXTRA, uri);
            // Every broadcast carries the uri and the caller's AUDIO_CACHE_FILENAME so that
            // receivers can match it to their own entry.
            intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, request.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA));
            return intent;
        }

        private void send(Intent intent)
        {
            // Local broadcasts stay inside this process and are delivered to receivers on the main
            // thread, not on this worker.
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private static final String CANCEL_ACTION = "com.pelvevan.vallen.senorita.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.pelvevan.vallen.senorita.FileDownloader.broadcast";
    private static final String DOWNLOADING_ACTION = BROADCAST_PREFIX + ".DOWNLOADING";
    private static final String DOWNLOADED_ACTION = BROADCAST_PREFIX + ".DOWNLOADED";
    private static final String PROGRESS_ACTION = BROADCAST_PREFIX + ".PROGRESS";
    private static final String CANCELLED_ACTION = BROADCAST_PREFIX + ".CANCELLED";
    private static final String ERROR_ACTION = BROADCAST_PREFIX + ".ERROR";

    private static final String FROM_URI_EXTRA = "com.pelvevan.vallen.senorita.extra.FROM_URI";
    private static final String TO_PATH_EXTRA = "com.pelvevan.vallen.senorita.extra.TO_PATH";
    private static final String ACCEPT_HEADER_EXTRA = "com.pelvevan.vallen.senorita.extra.ACCEPT_HEADER";
    private static final String AUTOPLAY_EXTRA = "com.pelvevan.vallen.senorita.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "com.pelvevan.vallen.senorita.extra.AUTOPLAY_INTENT";
    private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.pelvevan.vallen.senorita.extra.AUDIO_CACHE_FILENAME";
    private static final String TIMESTAMP_EXTRA = "com.pelvevan.vallen.senorita.extra.TIMESTAMP";
    private static final String OVERWRITE_EXTRA = "com.pelvevan.vallen.senorita.extra.OVERWRITE";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.pelvevan.vallen.senorita.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ERROR_MESSAGE_EXTRA = "com.pelvevan.vallen.senorita.extra.ERROR_MESSAGE";
    private static final String PROGRESS_BYTES_EXTRA = "com.pelvevan.vallen.senorita.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES_EXTRA = "com.pelvevan.vallen.senorita.extra.TOTAL_BYTES";
}

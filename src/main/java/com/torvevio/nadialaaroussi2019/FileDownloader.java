/*
 * Started once per request, it either sets the cancel flag of a running download or starts a
 * worker thread. The worker streams the HTTP body into the target file and reports through
 * broadcasts keyed by the source uri. The running map, used only on the main thread, ties each uri
 * to the AtomicBoolean its worker polls between buffers. When a worker ends it posts its own
 * removal to the main thread, and the service stops once the map is empty.
 */
package com.torvevio.nadialaaroussi2019;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link FileDownloader} service downloads each uri it is handed over HTTP, on a thread of its
 * own, into the requested path, and broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends Service
{
    /* the cancel flag of each running download, by uri (used on the main thread only) */
    private final Map<String, AtomicBoolean> running = new HashMap<>();

    /**
     * Bound to the main looper, so the cleanup posted by a worker runs on the main thread and the
     * running map is never touched from a worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String fromUri = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI");
        if("com.torvevio.nadialaaroussi2019.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A cancel for a uri that is not running finds no flag and does nothing.
            AtomicBoolean cancelled = (fromUri != null)? running.get(fromUri) : null;
            if(cancelled != null)
            {
                cancelled.set(true);
            }
        }
        else if(fromUri != null && fromUri.length() > 0)
        {
            final String toPath = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH");
            final String accept = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.ACCEPT_HEADER");
            final boolean autoPlay = intent.getBooleanExtra("com.torvevio.nadialaaroussi2019.extra.AUTOPLAY", false);
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.torvevio.nadialaaroussi2019.extra.UNACCEPTABLE_MIME_TYPES");
            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second request for the same uri replaces the stored flag, so a later cancel
            // reaches only the newest download.
            running.put(fromUri, cancelled);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    download(fromUri, toPath, accept, autoPlay, unacceptable, cancelled);
                    // on the main thread, where no start can come in between
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The two-argument remove drops the entry only while it still holds
                            // this worker's flag. Finishing an older download of the same uri
                            // therefore leaves a newer one's flag in place.
                            running.remove(fromUri, cancelled);
                            if(running.isEmpty())
                            {
                                stopSelf();
                            }
                        }
                    });
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void download(String fromUri, String toPath, String accept, boolean autoPlay,
                          ArrayList<String> unacceptable, AtomicBoolean cancelled)
    {
        // DOWNLOADING is sent before the connection opens, so it also comes before an ERROR for an
        // unreachable host.
        Intent downloading = broadcastIntent("DOWNLOADING", fromUri);
        downloading.putExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
        File file = new File(toPath);
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try
            {
                if(accept != null)
                {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode performs the request. Any status but 200, such as 206 or 404,
                // ends as ERROR before the file is opened.
                int code = connection.getResponseCode();
                if(code != HttpURLConnection.HTTP_OK)
                {
                    broadcastError(fromUri, "HTTP " + code + " for " + fromUri);
                    return;
                }
                String type = connection.getContentType();
                // the media type alone, without parameters such as the charset
                String mimeType = (type != null)? type.split(";")[0].trim().toLowerCase() : "";
                // For example "audio/MPEG; charset=x" becomes "audio/mpeg" before this lookup. The
                // list is matched exactly, so its entries need to be lower case to match.
                if(unacceptable != null && unacceptable.contains(mimeType))
                {
                    broadcastError(fromUri, "Unacceptable content type " + mimeType + " for " + fromUri);
                    return;
                }
                try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                {
                    byte[] buffer = new byte[8192];
                    // read returns -1 only at the end of the stream. The flag is checked before
                    // each write, so a cancel takes effect within one 8192-byte buffer.
                    for(int n = in.read(buffer); n >= 0; n = in.read(buffer))
                    {
                        if(cancelled.get())
                        {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                // After a cancel the partly written file is removed; the try-with-resources has
                // already closed both streams before delete runs.
                if(cancelled.get())
                {
                    file.delete();
                    sendBroadcast(broadcastIntent("CANCELLED", fromUri));
                    return;
                }
            }
            finally
            {
                // disconnect runs on every path out of the inner try, including the early returns
                // for a bad status or type.
                connection.disconnect();
            }
            Intent downloaded = broadcastIntent("DOWNLOADED", fromUri);
            downloaded.putExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH", toPath);
            downloaded.putExtra("com.torvevio.nadialaaroussi2019.extra.AUTOPLAY", autoPlay);
            sendBroadcast(downloaded);
        }
        catch(IOException e)
        {
            // Deletes whatever was written; the file may not exist yet if the failure came before
            // the copy.
            file.delete();
            broadcastError(fromUri, e.toString());
        }
    }

    private Intent broadcastIntent(String event, String fromUri)
    {
        // The action is this prefix plus the event, such as ".broadcast.DOWNLOADED", which
        // FileDownloaderReceiver matches in full.
        Intent i = new Intent("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast." + event);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI", fromUri);
        return i;
    }

    private void broadcastError(String fromUri, String message)
    {
        Intent i = broadcastIntent("ERROR", fromUri);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.ERROR_MESSAGE", message);
        sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}

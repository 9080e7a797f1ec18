/*
 * Android service that maps source audio URLs to cached files and passes the work to other
 * components by intent: downloads to FileDownloader, deletions to FileDeleteTask, and persisting
 * or restoring the map to AudioCacheSaver and AudioCacheLoader. The CacheStore methods forward to
 * the AudioCacheMap held in cache and fall back to empty values when it is null, as it is after
 * onDestroy. onCreate must run first: it installs a ServiceCacheObserver on the map and registers
 * receivers for the downloader, saver and loader broadcasts. The broadcast helpers re-announce
 * events under this service's own AudioCache action names. The loading, saving and pendingFileName
 * fields coordinate file switching, so a second load or save of the same file name is not started
 * while one is recorded.
 */
package com.torvevio.nadialaaroussi2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * An {@link AudioCacheService} service handles file download and file cache
 * requests and can be used to perform the download of multiple web audio files
 * into a cache and manage them.
 * <p/>
 */
public class AudioCacheService extends Service implements CacheStore
{
    /* loading file */
    boolean loading;
    /**
     * Name of the last cache file whose load was started. loadCache skips a request with the same
     * name, and onCreate and onDestroy reset it to "".
     */
    String loadingFile;
    /* saving file */
    boolean saving;
    /**
     * Name of the last cache file whose save was started. saveCache skips a request with the same
     * name, and onCreate and onDestroy reset it to "" so a later save of that name can go ahead.
     */
    String savingFile;

    /* persisted cache file*/
    String cacheFileName = "";
    /* pending cache request */
    String pendingFileName = "";

    /* audio cache */
    CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Set only through setListener and never handed to the map, whose own listener is the
     * ServiceCacheObserver installed in onCreate.
     */
    CacheObserver listener;

    /* broadcast receivers*/
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is null until onCreate registers it and is set back to null in onDestroy, so
     * each registration is unregistered exactly once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * CacheStore implementation, delegating to the current cache
     */

    @Override
    public final CacheItem getItem(String fromUri)
    {
        // cache is null after onDestroy, so callers get an empty item instead of a
        // NullPointerException.
        if(cache != null)
        {
            return cache.getItem(fromUri);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirectory()
    {
        if(cache != null)
        {
            return cache.getCacheDirectory();
        }
        else
        {
            return "";
        }
    }

    @Override
    public final void setListener(CacheObserver observer)
    {
        // The observer is stored on the service only and is not forwarded to cache.
        listener = observer;
    }

    @Override
    public final void setProgress(String fromUri, int progress)
    {
        if(cache != null)
        {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void putItem(String fromUri, int downloadId, CacheStatus status)
    {
        if(cache != null)
        {
            cache.putItem(fromUri, downloadId, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status)
    {
        if(cache != null)
        {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path)
    {
        if(cache != null)
        {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded)
    {
        if(cache != null)
        {
            cache.setDownloaded(fromUri, isDownloaded);
        }
    }

    @Override
    public final String createPath(String fromUri)
    {
        if(cache != null)
        {
            return cache.createPath(fromUri);
        }
        // With no cache there is no directory to build a path from, so "" is returned.
        return "";
    }

    /* ************************************************* */
    /* Broadcast helpers                                 */
    /* ************************************************* */
    /* internal methods broadcasting their notifications */
    final void broadcastDownloaded(String toFile, String path, boolean autoPlay)
    {
        // The toFile argument travels under the FROM_URI extra, so receivers read the source URL
        // from that key, next to the local path and the autoplay flag.
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI", toFile);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH", path);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.AUTOPLAY", autoPlay);
        sendBroadcast(i);
    }

    final void broadcastDownloading(String toFile, String path)
    {
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI", toFile);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH", path);
        sendBroadcast(i);
    }

    final void broadcastDeleted(String toFile, String path)
    {
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI", toFile);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH", path);
        sendBroadcast(i);
    }

    /**
     * The three error helpers share the ERROR action and differ only in extras. This one sends an
     * empty FILE string rather than leaving the extra out, and none but broadcastErrorMessage adds
     * ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILE", "");
        sendBroadcast(i);
    }

    final void broadcastFileError(String file)
    {
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILE", file);
        sendBroadcast(i);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.ERROR_MESSAGE", message);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILE", file);
        sendBroadcast(i);
    }

    final void broadcastStatusChange(String file, CacheStatus status)
    {
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so a receiver has to map the string back
        // to a CacheStatus value itself.
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.STATUS", status.name());
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILE", file);
        sendBroadcast(i);
    }

    final void broadcastSaved(String file)
    {
        // SAVED, CANCELLED and LOADED carry the file under FILENAME, not under the FILE key used
        // by the error and status broadcasts.
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME", file);
        sendBroadcast(i);
    }

    final void broadcastCancelled(String file)
    {
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME", file);
        sendBroadcast(i);
    }

    final void broadcastLoaded(String file)
    {
        Intent i = new Intent();
        i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME", file);
        sendBroadcast(i);
    }

    /**
     * EXPOSED METHODS THAT CAN BE CALLED BY CONSUMERS
     */
    // request a file download
    // overwrite ignores an already cached file
    // autoPlay is passed along with the download notifications
    public final boolean requestDownload(String fromUrl, boolean overwrite, boolean autoPlay)
    {
        // Ends true when a cached file already exists on disk or a download service was started.
        // It stays false for a null or empty URL, a null cache, or no network.
        boolean requested = false;

        if(cache != null &&
                fromUrl != null && fromUrl.length() > 0)
        {
            // if already downloaded and not an overwrite request
            if(!overwrite && cache.isCached(fromUrl))
            {
                // isCached only records that a download finished earlier, and the file may have
                // been removed since. The disk is checked before answering from the cache, and a
                // missing file falls through to a fresh download.
                String toNewFile = cache.getPath(fromUrl);
                if(new File(toNewFile).exists())
                {
                    // An existing file is reported with ALREADY_IN_CACHE rather than DOWNLOADED,
                    // and its status is set to READY without any network access.
                    cache.setStatus(fromUrl, CacheStatus.READY);
                    Intent i = new Intent();
                    i.setAction("com.torvevio.nadialaaroussi2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI", fromUrl);
                    i.putExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH", toNewFile);
                    i.putExtra("com.torvevio.nadialaaroussi2019.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(i);
                    requested = true;
                    return requested;
                }
            }
            // Without a network nothing is queued and the entry's status is left as it was, so the
            // method returns false.
            if(NetworkChecker.isNetworkAvailable())
            {
                // mark the item as queued
                cache.setStatus(fromUrl, CacheStatus.QUEUED);
                // make sure that we have a directory to save the file to
                new File(cache.getCacheDirectory()).mkdirs();
                // create the path to save the file to
                cache.setPath(fromUrl, cache.createPath(fromUrl));

                // The target path is read back from the cache after setPath, so the stored path
                // and the downloader's destination are the same string. The overwrite argument
                // only decides whether the shortcut above is taken, and the downloader is always
                // sent false.
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI", fromUrl);
                i.putExtra("com.torvevio.nadialaaroussi2019.extra.TO_PATH", cache.getPath(fromUrl));
                i.putExtra("com.torvevio.nadialaaroussi2019.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.torvevio.nadialaaroussi2019.extra.AUTOPLAY", autoPlay);
                i.putExtra("com.torvevio.nadialaaroussi2019.extra.OVERWRITE", false);
                // The downloader is given a list of MIME types it must not accept, here holding
                // text/html only.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.torvevio.nadialaaroussi2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(i);
                requested = true;
            }
        }
        return requested;
    }

    // cancel file download
    // Can only be called if not yet downloaded
    public final void cancelDownload(String fromUrl)
    {
        if(cache != null &&
                fromUrl != null && fromUrl.length() > 0)
        {
            CacheStatus status = cache.getStatus(fromUrl);
            // Only a DOWNLOADING entry triggers a cancel request, so a QUEUED, READY or unknown
            // entry gets no intent at all.
            if(status == CacheStatus.DOWNLOADING)
            {
                // ask the downloader to cancel
                Intent intent = new Intent("com.torvevio.nadialaaroussi2019.FileDownloader.action.CANCEL");
                // Setting the class makes the CANCEL action an explicit intent, which startService
                // delivers to the FileDownloader service.
                intent.setClass(this, FileDownloader.class);
                intent.putExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI", fromUrl);
                startService(intent);
            }
        }
    }

    // delete previously downloaded file matching source
    public final boolean deleteCachedFile(String fromUrl)
    {
        boolean requested = false;
        if(cache != null &&
                fromUrl != null && fromUrl.length() > 0)
        {
            // Deletion needs both a network and a finished download. The method reports true from
            // here on, even when the stored path is empty and nothing is deleted.
            if(NetworkChecker.isNetworkAvailable() && cache.isCached(fromUrl))
            {
                requested = true;
                String path = cache.getPath(fromUrl);
                if(path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if(file.exists())
                    {
                        // The file is deleted off the calling thread by FileDeleteTask.
                        // FileDeleteCallback gets this service, the URL and the path, and the
                        // outcome is handled there rather than here.
                        FileDeleteTask deleteTask =
                                new FileDeleteTask(new FileDeleteCallback(this, fromUrl, path));
                        deleteTask.execute(path);
                    }
                    else
                    {
                        // The file is already gone from disk, so the entry is marked not
                        // downloaded and READY at once, with no task and no broadcast.
                        cache.setDownloaded(fromUrl, false);
                        cache.setStatus(fromUrl, CacheStatus.READY);
                    }
                }
            }
        }
        return requested;
    }

    // return Cached file path corresponding to uri if any
    @Override
    public final String getPath(String fromUrl)
    {
        String path = "";
        if(cache != null)
        {
            path = cache.getPath(fromUrl);
        }
        return path;
    }

    //return cached file name corresponding to uri if any
    @Override
    public final String getFileName(String withUrl)
    {
        String fileName = "";
        if(cache != null)
        {
            fileName = cache.getFileName(withUrl);
        }
        return fileName;
    }

    // return true if an url-to-file entry exists in the cache
    @Override
    public final boolean hasItem(String fromUrl)
    {
        boolean hasItem = false;
        if(cache != null)
        {
            hasItem = cache.hasItem(fromUrl);
        }
        return hasItem;
    }

    // return true if a file was downloaded for an uri entry
    @Override
    public final boolean isCached(String fromUrl)
    {
        boolean isCached = false;
        if(cache != null)
        {
            isCached = cache.isCached(fromUrl);
        }
        return isCached;
    }

    // returns cache update status for a specified source url
    @Override
    public final CacheStatus getStatus(String fromUrl)
    {
        CacheStatus status = CacheStatus.NONE;
        if(cache != null)
        {
            status = cache.getStatus(fromUrl);
        }
        return status;
    }

    // persists the current cache data to file
    private void saveCache(String fileName)
    {
        // An empty name or a null cache saves nothing. That covers onDestroy when cacheFileName
        // was never set.
        if(fileName != null && fileName.length() > 0 && cache != null)
        {
            // Skips a save of the same name as the last one started. The guard is only cleared by
            // onCreate or onDestroy, or by another file name replacing savingFile.
            if(!fileName.equals(savingFile))
            {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The whole map is put in the intent for AudioCacheSaver. This relies on cache
                // holding an AudioCacheMap, the only type this class ever assigns to it.
                i.putExtra("com.torvevio.nadialaaroussi2019.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME", fileName);
                saving = true;
                savingFile = fileName;
                startService(i);
            }
        }
    }

    // loads up the cache data from file
    final void loadCache(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cache != null)
        {
            // load up cache file to map
            if(!fileName.equals(loadingFile))
            {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME", fileName);
                loading = true;
                loadingFile = fileName;
                startService(i);

                // Once the file that switchCacheFile queued is being loaded, pendingFileName is
                // cleared so the same switch is not carried out twice.
                if(fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }

    // switch the cached file
    // the current cache file is saved first, the requested one is loaded once the save is over
    public final void switchCacheFile(String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            // Example: with current file "a.dat" and a request for "b.dat", pendingFileName
            // becomes "b.dat" and "a.dat" is saved. Asking for "a.dat" again only clears the
            // pending name. With no current file the load starts at once.
            if(!(cacheFileName == null || cacheFileName.length() == 0))
            {
                if(!fileName.equals(cacheFileName))
                {
                    pendingFileName = fileName;
                    saveCache(cacheFileName);
                }
                else
                {
                    pendingFileName = "";
                }
            }
            else
            {
                loadCache(fileName);
            }
        }
    }

    /**
     * Sets up the cache listener and the AudioCacheService broadcast receivers
     */
    @Override
    public void onCreate()
    {
        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so the service never
        // writes into the shared empty map.
        if(cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        // The listener is installed before any receiver is registered, so a broadcast arriving
        // right after registration already finds the observer in place.
        cache.setListener(new ServiceCacheObserver(this));
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.nadialaaroussi2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if(downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.nadialaaroussi2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvevio.nadialaaroussi2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvevio.nadialaaroussi2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if(saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset only when the receiver is registered here for the
                // first time. A later onCreate with a receiver already set leaves any recorded
                // save in place.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.nadialaaroussi2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvevio.nadialaaroussi2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.nadialaaroussi2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    // registers a receiver that only takes broadcasts sent from within this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 the flag overload exists, and RECEIVER_NOT_EXPORTED keeps other
        // applications' broadcasts from reaching these receivers. Older versions only have the
        // two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Handles the cache actions sent to the service.
     * @param intent the action to perform
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Actions that match none of the branches below, and a missing action, are ignored.
        final String action = intent.getAction() != null ? intent.getAction() : "";
        if (action.equals("com.torvevio.nadialaaroussi2019.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if(action.equals("com.torvevio.nadialaaroussi2019.AudioCache.action.SAVE_CACHE"))
        {
            // attempt to save requested file name
            String fileName = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name. The
            // same rule applies to LOAD_CACHE below.
            saveCache((fileName != null && fileName.length() > 0)? fileName : "com.torvevio.nadialaaroussi2019_cache.dat");
        }
        else if(action.equals("com.torvevio.nadialaaroussi2019.AudioCache.action.LOAD_CACHE"))
        {
            // attempt to load requested file name
            String fileName = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FILENAME");
            loadCache((fileName != null && fileName.length() > 0)? fileName : "com.torvevio.nadialaaroussi2019_cache.dat");
        }
        else if(action.equals("com.torvevio.nadialaaroussi2019.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if(action.equals("com.torvevio.nadialaaroussi2019.AudioCache.action.DOWNLOAD"))
        {
            String fileUri = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.nadialaaroussi2019.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.torvevio.nadialaaroussi2019.extra.AUTOPLAY", false);
            // Both booleans default to false when absent. A missing FROM_URI reaches
            // requestDownload as null, which returns false without any broadcast.
            requestDownload(fileUri, overwrite, autoPlay);
        }
        else if(action.equals("com.torvevio.nadialaaroussi2019.AudioCache.action.DELETE"))
        {
            String fileUri = intent.getStringExtra("com.torvevio.nadialaaroussi2019.extra.FROM_URI");
            // The boolean result is dropped, so a delete refused for lack of network or cache
            // entry is silent toward the sender.
            deleteCachedFile(fileUri);
        }
        // If the process is killed, the system does not recreate the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * Handles clean up of objects
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFile is cleared before the final saveCache so that a save of the current file
            // is not skipped as a duplicate.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Must run before cache is nulled, because saveCache needs the map to put into the saver
        // intent.
        saveCache(cacheFileName);
        if(cache != null)
        {
            cache.setListener(null);
        }
        // From here on every CacheStore call on this instance returns its empty default, and
        // requestDownload and deleteCachedFile return false.
        cache = null;
    }

    /**
     * Binding for the AudioCacheService service
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder(this);
    }

    /**
     * allows rebind (default = false)
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }
}

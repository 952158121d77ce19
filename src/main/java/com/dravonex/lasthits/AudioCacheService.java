/*
 * Keeps the in-memory audio cache map of the current cache file and drives four helper services,
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, by starting them with
 * intents and reacting to their local broadcasts. startDownload marks an item QUEUED, takes a
 * download slot, enters the foreground and records the key as pending; the downloader receiver's
 * final broadcasts remove the key and release the slot, and releasing the last slot saves changes
 * and leaves the foreground. Saves and loads are each limited to one run per file name by
 * savingFileName and loadingFileName, and a file held in queuedFileName is loaded once a save
 * ends. Maps reach the saver and loader through a static registry keyed by file name. The status
 * listener stamps each reported change so that saveIfChanged can skip unchanged maps, and results
 * go to the app as LocalBroadcastManager actions declared near the end.
 */
package com.dravonex.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service keeping the current {@link AudioCacheMap}, downloading files into it
 * and saving or loading it through {@link AudioCacheSaver} and {@link AudioCacheLoader}.
 * Cache maps are registered by file name so that the saver and loader can reach them.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Obtained in onCreate; every result of this service is sent through it, so no broadcast
     * helper may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose map is cacheMap; empty until setCurrentFile runs. startDownload
     * stamps it on each download so that FileDownloaderReceiver can tell whether a broadcast
     * belongs to this file.
     */
    String currentFileName = "";
    /**
     * File to load once the running save ends; it is cleared when a load of that name starts or
     * finishes.
     */
    private String queuedFileName = "";

    /**
     * Receives the results of {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the three updater actions in the filter registered in onCreate reach this
            // method; any other action falls through every branch.
            String action = intent.getAction();
            // SAVED arrives after the updater has written a finished download into a cache file
            // other than the current one.
            if ("com.dravonex.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.dravonex.lasthits.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.dravonex.lasthits.extra.PATH");
                    // Autoplay needs both the flag and a pending intent; a pending intent that was
                    // cancelled is ignored, so the save result is still handled.
                    if (intent.getBooleanExtra("com.dravonex.lasthits.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravonex.lasthits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // A pending key means this broadcast ends a download that holds a slot, so the
                    // slot is released after listeners hear of it; otherwise only the downloaded
                    // broadcast is sent and the slot counter is left alone.
                    if (isPending(key))
                    {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        releaseDownloadSlot();
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.dravonex.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update only frees the pending entry and its slot; nothing is
                // broadcast.
                String key = intent.getStringExtra("com.dravonex.lasthits.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    removePendingDownload(key);
                    releaseDownloadSlot();
                }
            }
            else if ("com.dravonex.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Handled like a cancellation: the key stops being pending and its slot is
                // released without an error broadcast.
                String key = intent.getStringExtra("com.dravonex.lasthits.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    removePendingDownload(key);
                    releaseDownloadSlot();
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Asks AudioCacheUpdater to record a finished download in the cache file it was started for.
     * Nothing happens unless the file name, key and path are all non-empty.
     */
    private void startUpdaterSetDownloaded(String fileName, String key, String path, Intent intent)
    {
        if (fileName != null && !fileName.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty())
        {
            // Built with an action and an explicit component, so the updater is started directly
            // and can still tell which request it got.
            Intent updaterIntent = new Intent("com.dravonex.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // The downloader broadcast's extras are copied first, so the three puts that follow
            // overwrite any extras of the same name.
            if (intent != null)
                updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra("com.dravonex.lasthits.extra.AUDIO_CACHE_FILENAME", fileName);
            updaterIntent.putExtra("com.dravonex.lasthits.extra.KEY", key);
            updaterIntent.putExtra("com.dravonex.lasthits.extra.PATH", path);
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // below it.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Receives the download progress and results of {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was stamped with the current file name; for example a
            // download started while "a" was current, arriving after "b" became current, gives
            // false.
            boolean forCurrentFile = fileName != null && fileName.equals(currentFileName);

            // This check is a separate if rather than part of the else-if chain below, but the
            // action strings differ, so at most one branch runs per broadcast.
            if ("com.dravonex.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // if for the current file or already in the cache,
                String key = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // A broadcast for another file is still applied when the same key is in the
                    // current map, so an item listed in both files shows its progress here.
                    if (forCurrentFile || cacheMap.contains(key))
                    {
                        String path = intent.getStringExtra("com.dravonex.lasthits.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // The key becomes pending so that a later DOWNLOADED, CANCELLED or ERROR
                        // broadcast releases a slot; the slot counter itself is only raised in
                        // startDownload.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.dravonex.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // if for the current file or already in the cache,
                String key = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (forCurrentFile || cacheMap.contains(key))
                    {
                        String path = intent.getStringExtra("com.dravonex.lasthits.extra.TO_PATH");
                        // The cached flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the item as cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dravonex.lasthits.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravonex.lasthits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {}
                            }
                        }

                        // Read before removePendingDownload, which would make isPending false;
                        // downloads stamped with the current file count as pending because
                        // startDownload took a slot for them.
                        boolean wasPending = forCurrentFile || isPending(key);
                        removePendingDownload(key);
                        // Listeners are told first, then the slot is released, which may save the
                        // map and drop the foreground notification.
                        broadcastDownloaded(key, path);
                        if (wasPending)
                            releaseDownloadSlot();
                    }
                    else if (isPending(key))
                    {
                        removePendingDownload(key);
                        releaseDownloadSlot();
                    }
                    // Runs whether or not the key is also in the current map, so the file the
                    // download was started for records it too.
                    if (!forCurrentFile)
                    {
                        // let the updater record the download in the cache file it was started for
                        String path = intent.getStringExtra("com.dravonex.lasthits.extra.TO_PATH");
                        startUpdaterSetDownloaded(fileName, key, path, intent);
                    }
                }
            }
            else if ("com.dravonex.lasthits.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // if for the current file or already in the cache,
                String key = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (forCurrentFile || cacheMap.contains(key))
                    {
                        // Both sizes are cast to int for the progress bar; a size over
                        // Integer.MAX_VALUE bytes, about 2 GiB, would wrap around.
                        long position = intent.getLongExtra("com.dravonex.lasthits.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dravonex.lasthits.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dravonex.lasthits.extra.TO_PATH");
                        // Shows only the last path part, for example "/files/audio/track.mp3"
                        // gives "track.mp3".
                        String name = path != null ? fileNameOf(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) position, false)
                                .build();
                        // Uses the same id as startForeground in startDownload, so each update
                        // replaces the foreground notification rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dravonex.lasthits.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // if for the current file or already in the cache,
                String key = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (forCurrentFile || cacheMap.contains(key))
                    {
                        // Marks the item CANCELLED; the slot is released only when this download
                        // was counted, using the same pending test as the DOWNLOADED branch.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if (forCurrentFile || isPending(key))
                        {
                            removePendingDownload(key);
                            releaseDownloadSlot();
                        }
                    }
                    else if (isPending(key))
                    {
                        removePendingDownload(key);
                        releaseDownloadSlot();
                    }
                }
            }
            else if ("com.dravonex.lasthits.FileDownloader.broadcast.ERROR".equals(action))
            {
                // if for the current file or already in the cache,
                String key = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (forCurrentFile || cacheMap.contains(key))
                    {
                        // The item's ERROR status reaches listeners through the status listener
                        // before the error broadcast below.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        // broadcast the error
                        String message = intent.getStringExtra("com.dravonex.lasthits.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded in the FILE extra; without one,
                        // broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0)
                        {
                            Intent result = new Intent();
                            result.setAction(ACTION_CACHE_ERROR);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.dravonex.lasthits.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(result);
                        }
                        else
                            broadcastError();

                        // As with cancellation, the slot is freed only for a counted download, so
                        // the counter cannot drop for downloads this service never started.
                        if (forCurrentFile || isPending(key))
                        {
                            removePendingDownload(key);
                            releaseDownloadSlot();
                        }
                    }
                    else if (isPending(key))
                    {
                        removePendingDownload(key);
                        releaseDownloadSlot();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Gets the part of a filename after the last directory, i.e. after the last slash or backslash.
     * Note that if the string ends with a slash, the result is an empty string.
     */
    private static String fileNameOf(String path)
    {
        // A null path gives an empty name rather than an exception.
        if (path == null)
            return "";

        // A backslash is searched only when there is no forward slash at all; for example "a/b\c"
        // gives "b\c", while "a\b" gives "b".
        int lastSeparator = path.lastIndexOf('/');
        if (lastSeparator < 0)
            lastSeparator = path.lastIndexOf('\\');
        if (lastSeparator >= 0)
            path = path.substring(lastSeparator+1);
        return path;
    }

    /**
     * Does nothing when cacheMap is null, which is the case after onDestroy; the two setters below
     * follow the same rule.
     */
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemFlag(String key, boolean state)
    {
        if (cacheMap != null)
            cacheMap.setCached(key, state);
    }

    /**
     * Saves the current map under any given name, not only currentFileName; saveFile also
     * registers the map under that name.
     */
    final void saveCache(String fileName)
    {
        saveFile(fileName, cacheMap);
    }

    /**
     * Wall-clock milliseconds of the last save the saver reported as SAVED; cancelled or failed
     * saves leave it unchanged.
     */
    private long lastSaveTime;
    /**
     * Stamped by the status listener and after each load; a change in the same millisecond as a
     * save does not count, because hasChanges needs a strictly greater value.
     */
    private long lastChangeTime;

    /**
     * Saves the file only if changes have been done since the last one.
     */
    private void saveIfChanged()
    {
        // A save that is still running does not move lastSaveTime, so a second call before the
        // saver replies starts no new save only because of the savingFileName check in saveFile.
        if (hasChanges())
        {
            saveFile(currentFileName, cacheMap);
        }
    }

    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Name of the file whose save is running; cleared by the saver receiver on SAVED, CANCELLED or
     * ERROR, and reset in onCreate and onDestroy.
     */
    private String savingFileName;

    private void saveFile(String fileName, AudioCacheMap sourceMap)
    {
        // don't save an empty name nor twice the same file concurrently
        if (fileName != null && fileName.length() > 0
                && sourceMap != null
                && !fileName.equals(savingFileName))
        {
            // save the cache using the specified cache map and name.

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, because the saver gets only the file name and
            // looks the map up with getCacheMap.
            registerCacheMap(fileName, sourceMap);

            // the saver finds the map by the file name
            saverIntent.putExtra("com.dravonex.lasthits.extra.FILENAME", fileName);

            // Set before the saver starts, so a second request for the same name is refused until
            // the saver reports back; a different name may still start its own save.
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Static and lazily created, so the saver and loader can reach maps through getCacheMap; a
     * ConcurrentHashMap lets lookups from other threads see the entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name's entry, and an empty or null name is ignored, so the registry
     * never holds an empty key.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null when the name is empty, nothing was ever registered, or this name has no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Makes the cache map registered under the given name the current one, merging the previous one into it,
     * then deletes the file, marks it as not found and unregisters the name.
     */
    private boolean mergeAndDelete(String fileName)
    {
        // The current file is never merged into itself and deleted, so the active map and its file
        // stay intact.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
        {
            AudioCacheMap transientCache = getCacheMap(fileName);

            if (transientCache != null)
            {
                // The loaded map gets this service's listeners so that its changes and deletions
                // are reported like those of any current map.
                transientCache.deleteListener = deleteListener;
                transientCache.statusListener = statusListenerImpl;
                // Merges in place only when a different current map exists; with no current map,
                // the loaded map is taken as it is.
                if (transientCache != cacheMap && cacheMap != null)
                    transientCache.mergeFrom(cacheMap);

                // The loaded map becomes current while currentFileName stays the same, so it is
                // registered under the current name and later saves write the merged data there.
                cacheMap = transientCache;

                registerCacheMap(currentFileName, cacheMap);

                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                // Deletion runs in the background; its result is not checked, and the map switch
                // above does not wait for it.
                if (file.exists())
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public void onDeleteFinished(boolean result)
                        {
                            // the result is ignored
                        }
                    }).execute(path);

                // Marked as not found so later code can skip the deleted file, then its registry
                // entry is dropped.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileName);

                return true;
            }

        }
        return false;
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in private preferences; apply writes
     * it in the background.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns false when the name is empty or the flag was never stored.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        if (fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is running, or empty; loadFile refuses to start a second load of
     * the same name while it is set.
     */
    private String loadingFileName;

    /**
     * Receives the results of {@link AudioCacheLoader}.
     * Results for a file other than the one being loaded are ignored, unless they come from a merge and delete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A merge-and-delete result is accepted for any file; other results count only for the
            // current or loading file, and any stale result is dropped.
            if ("com.dravonex.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");

                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.dravonex.lasthits.extra.MERGE_AND_DELETE", false))
                    {
                        // The change time is stamped only when the merge took place, so
                        // saveIfChanged will write the merged map.
                        if (mergeAndDelete(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName))
                    {
                        // If the loader left no map registered under the name, setCurrentFile
                        // creates an empty one and calls loadFile, which does nothing here because
                        // loadingFileName still equals the name; it is cleared only after this
                        // call.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        // Loading counts as a change, so the next saveIfChanged writes the loaded
                        // map even though no status changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dravonex.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");
                // Only the load in progress is reported as cancelled; a cancellation for any other
                // file is ignored.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.dravonex.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");

                // when merging plus deleting, remember the file is missing so it isn't tried again.
                if (intent.getBooleanExtra("com.dravonex.lasthits.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dravonex.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");

                // Errors from a merge-and-delete load are dropped without a broadcast; only the
                // load in progress reports an error.
                if (!intent.getBooleanExtra("com.dravonex.lasthits.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receives the results of {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dravonex.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Only a confirmed save moves lastSaveTime, so hasChanges stays true after a
                    // cancelled or failed save.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    // load the file queued while saving
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // Runs once the saver is done; if this name is already loading, loadFile
                        // does nothing and the queued name is still cleared.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.dravonex.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // load the file queued while saving
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // The queued file is loaded whether the save finished or was cancelled.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.dravonex.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    // load the file queued while saving
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // A failed save still frees the queue, so the pending load is not lost.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each result broadcast carries CATEGORY_DEFAULT and the file name under the FILENAME extra.
     */
    private void broadcastSaved(String fileName)
    {
        Intent result = new Intent();
        result.setAction(ACTION_CACHE_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(result);
    }

    final void loadFile(String fileName)
    {
        // don't load the same file twice concurrently.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.dravonex.lasthits.extra.FILENAME", fileName);
            // Set before the loader starts, so the loader receiver can match its result against
            // this name.
            loadingFileName = fileName;
            startService(loaderIntent);
            // Starting the load clears a matching queued name, so the saver receiver will not
            // start it a second time.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    final void broadcastLoaded(String fileName)
    {
        Intent result = new Intent();
        result.setAction(ACTION_CACHE_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(result);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent result = new Intent();
        result.setAction(ACTION_CACHE_CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * With no map, for example after onDestroy, the item lookups below give false, an empty item
     * or an empty path.
     */
    public final boolean isCached(String key)
    {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final boolean hasItem(String key)
    {
        return cacheMap != null ? cacheMap.contains(key): false;
    }

    public final CacheItem getItem(String key)
    {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Works only with a current map, a non-empty key and a network connection; it returns true
     * whenever the item is marked cached, even when the path is empty.
     */
    public final boolean deleteItem(String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && NetworkChecker.isConnected())
        {
            if (cacheMap.isCached(fromUri))
            {
                String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0)
                {
                    // For an existing file, the map is updated and a deleted broadcast sent only
                    // once the background delete succeeds; a failure sends an error naming the
                    // path.
                    if (new File(path).exists())
                        new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public void onDeleteFinished(boolean result)
                            {
                                if (result)
                                {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    else
                    {
                        // The file is already gone, so the item is reset to not cached and READY
                        // at once, with no deleted broadcast.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final String getFilePath(String fromUri)
    {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Starts a download without overwriting an existing file and without autoplay.
     */
    public final boolean queueDownload(String fromUri)
    {
        // Uses no autoplay pending intent and does not force an overwrite, so a cached file whose
        // file still exists is reused.
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String key, boolean force, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // A key that is already downloading returns true without starting a second download.
        if (isPending(key))
            return true;

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // A cached item is reused only when its file is still on disk; if the file is missing,
            // the item is downloaded again.
            if (!force && cacheMap.isCached(key))
            {
                // the file exists, reuse it.

                String path = cacheMap.getPath(key);
                if (new File(path).exists())
                {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // Offline, the item is left unchanged and false is returned.
            if (NetworkChecker.isConnected())
            {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // make sure there is a directory where the file will be saved
                new File(cacheMap.getDirectory()).mkdirs();
                // The path is stored in the map first and read back for the intent, so the map and
                // the downloader use the same path.
                String path =  cacheMap.createPath(key);
                cacheMap.setPath(key, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.dravonex.lasthits.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.dravonex.lasthits.extra.TO_PATH", cacheMap.getPath(key));
                downloaderIntent.putExtra("com.dravonex.lasthits.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.dravonex.lasthits.extra.AUTOPLAY", autoPlay);
                // Stamped with the current file name, so the receiver can tell if the current file
                // changed while this download ran.
                downloaderIntent.putExtra("com.dravonex.lasthits.extra.AUDIO_CACHE_FILENAME", currentFileName);

                downloaderIntent.putExtra("com.dravonex.lasthits.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null)
                    downloaderIntent.putExtra("com.dravonex.lasthits.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // force skips the reuse check above and makes the downloader overwrite the file.
                downloaderIntent.putExtra("com.dravonex.lasthits.extra.OVERWRITE", force);

                // reject html pages in place of audio
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");

                downloaderIntent.putStringArrayListExtra("com.dravonex.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The shared builder is reset to empty text, which clears the file name left by an
                // earlier progress update.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Only a download that is started takes a slot and enters the foreground, so cache
                // hits, offline calls and empty keys leave the counter alone.
                ++activeDownloads;

                // The service enters the foreground before the downloader starts and stays there
                // until releaseDownloadSlot brings the counter to zero.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloaderIntent);
                // Marked pending after the start, so the pending check at the top rejects a repeat
                // call for this key.
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    /**
     * Keys of running downloads; null when empty, so isPending and removePendingDownload both
     * accept a null set.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of slots taken by startDownload and not yet released; releaseDownloadSlot keeps it
     * from going below zero.
     */
    private int activeDownloads;

    /**
     * Null-safe on both the set and the key, so it can be called before any download starts.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            // The set is dropped once empty and re-created by addPendingDownload on the next
            // download.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Decrements the active downloads; when none remain, saves any changes and leaves the foreground.
     */
    private void releaseDownloadSlot()
    {
        // With two downloads running, the first release takes the counter from 2 to 1 and does
        // nothing more; the second takes it to 0, saves changes and leaves the foreground.
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            // A release when no slot is held would give -1; it is reset to 0 and the save and
            // foreground steps run again.
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the progress notification that shares the foreground id.
            stopForeground(true);
        }
    }

    /**
     * The file broadcasts below give the key under FROM_URI and the local file under TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent result = new Intent();
        result.setAction(ACTION_FILE_DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.FROM_URI", fromUri);
        result.putExtra("com.dravonex.lasthits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent result = new Intent();
        result.setAction(ACTION_FILE_ALREADY_IN_CACHE);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.FROM_URI", fromUri);
        result.putExtra("com.dravonex.lasthits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent result = new Intent();
        result.setAction(ACTION_FILE_DOWNLOADING);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.FROM_URI", fromUri);
        result.putExtra("com.dravonex.lasthits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcast actions that app components can listen for through LocalBroadcastManager.
     */
    public final static String ACTION_CACHE_SAVED = "com.dravonex.lasthits.AudioCache.broadcast.SAVED";
    public final static String ACTION_CACHE_LOADED = "com.dravonex.lasthits.AudioCache.broadcast.LOADED";
    public final static String ACTION_CACHE_CANCELLED = "com.dravonex.lasthits.AudioCache.broadcast.CANCELLED";

    public final static String ACTION_FILE_ALREADY_IN_CACHE = "com.dravonex.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String ACTION_FILE_DOWNLOADING = "com.dravonex.lasthits.AudioCache.broadcast.DOWNLOADING";

    public final static String ACTION_CACHE_ERROR = "com.dravonex.lasthits.AudioCache.broadcast.ERROR";
    /**
     * An empty FILE extra means the error concerns no particular item.
     */
    final void broadcastError()
    {
        Intent result = new Intent();
        result.setAction(ACTION_CACHE_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.FILE", "");
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Carries the item's key in FILE and the text in ERROR_MESSAGE, whereas the downloader error
     * branch puts its message in FILE.
     */
    final void broadcastErrorFor(String fromUri, String message)
    {
        Intent result = new Intent();
        result.setAction(ACTION_CACHE_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.ERROR_MESSAGE", message);
        result.putExtra("com.dravonex.lasthits.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(result);
    }

    public final static String ACTION_FILE_DOWNLOADED = "com.dravonex.lasthits.AudioCache.broadcast.DOWNLOADED";

    public final static String ACTION_FILE_DELETED = "com.dravonex.lasthits.AudioCache.broadcast.DELETED";

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent result = new Intent();
        result.setAction(ACTION_FILE_DELETED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravonex.lasthits.extra.FROM_URI", fromUri);
        result.putExtra("com.dravonex.lasthits.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Sent by the status listener with the status name under STATUS and the key under FILE.
     */
    public final static String ACTION_CACHE_CHANGED = "com.dravonex.lasthits.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * onCreate creates a channel with this id on API 26 and later, and every notification here is
     * built for it.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so setContentText and setProgress calls change the shared builder and
     * carry over into later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Reports deletions made inside AudioCacheMap as either a deleted broadcast or an error naming
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String key, String path, boolean result)
        {
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built; the status listener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    private AudioCacheListener.StatusListener statusListenerImpl = new AudioCacheListener.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            // Every reported status change moves lastChangeTime, which is what makes hasChanges
            // true for saveIfChanged.
            lastChangeTime = System.currentTimeMillis();

            Intent result = new Intent();
            result.setAction(ACTION_CACHE_CHANGED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.dravonex.lasthits.extra.STATUS", status.name());
            result.putExtra("com.dravonex.lasthits.extra.FILE", key);
            localBroadcastManager.sendBroadcast(result);

            // Forwarded to the listener field only when one has been set.
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a new ServiceBinder around this service on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Static values shared with NetworkChecker and AudioCacheMap are set here, so they are
        // ready before any command or bind uses them.
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Download notifications are hidden on the lock screen and make no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY instance is replaced with a map of this service's own, so status changes are
        // not attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListenerImpl;

        // Each receiver is registered once; the null checks keep a second onCreate on the same
        // instance from registering it twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dravonex.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravonex.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravonex.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravonex.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravonex.lasthits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dravonex.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravonex.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravonex.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save guard is reset with its receiver, so no save result from before is
                // still awaited.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dravonex.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravonex.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravonex.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravonex.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The load guard is reset the same way, so no earlier load can block loadFile.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dravonex.lasthits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravonex.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravonex.lasthits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before saving, so saver results sent after this point are no
        // longer received and lastSaveTime is not updated.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a last save of the current file if anything changed since the last confirmed
        // save.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The listeners are detached before cacheMap is cleared, so a map still held in the
            // static registry no longer calls this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With no map, the public accessors return their empty defaults and the item setters do
        // nothing.
        cacheMap = null;

        super.onDestroy();
    }

    private AudioCacheListener.StatusListener listener;
    private NotificationManager notificationManager;

    @Override
    public void onLowMemory()
    {
        // Only defers to Service; nothing is freed here.
        super.onLowMemory();
    }

    /**
     * Makes the cache map registered under the file name the current one, merging the previous one into it if requested.
     * Without a registered map, starts from an empty one and loads the file.
     */
    final void setCurrentFile(String fileName, boolean needMerge)
    {
        // Three cases: no registered map gives a new empty map, registered and loaded from disk; a
        // registered map with needMerge first takes in the old current map; without needMerge the
        // registered map is used as it is.
        AudioCacheMap activeMap = getCacheMap(fileName);

        if (activeMap == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListenerImpl;
            // Registered before loadFile, so the loader finds the new map under the file name.
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else
        {
            activeMap.deleteListener = deleteListener;
            activeMap.statusListener = statusListenerImpl;

            if (needMerge)
            {
                if (cacheMap != null
                    && activeMap != cacheMap)
                {
                    // Merges only when the old map differs, so a map is never merged into itself.
                    activeMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = activeMap;
        }

        // Set in every case, including while the new file is still loading.
        currentFileName = fileName;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Expects a non-null intent with an action.
        String action = intent.getAction();
        if (action.equals(ACTION_CACHE_START))
        {
            // nothing to do, starting the service is enough
        }
        else if (action.equals(ACTION_CACHE_SAVE))
        {
            // A missing or empty name defaults to the current file, and stays empty if there is
            // none, in which case saveFile does nothing.
            String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && this.currentFileName != null && this.currentFileName.length() > 0)
                fileName = this.currentFileName;

            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true; without it,
            // the save always starts.
            if (!intent.getBooleanExtra("com.dravonex.lasthits.extra.ONLY_IF_CHANGED", false) || (hasChanges()))
                saveCache(fileName);
        }
        else if (action.equals(ACTION_CACHE_LOAD))
        {
            String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && this.currentFileName != null && this.currentFileName.length() > 0)
                fileName = this.currentFileName;

            loadFile(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            String key = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
            String status = intent.getStringExtra("com.dravonex.lasthits.extra.STATUS");
            // Enum.valueOf throws IllegalArgumentException for a status name that CacheItem.Status
            // does not define.
            if (key != null && status != null)
                setItemStatus(key, CacheItem.Status.valueOf(status));
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.dravonex.lasthits.extra.OVERWRITE", false);
            boolean autoPlay =  intent.getBooleanExtra("com.dravonex.lasthits.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dravonex.lasthits.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, force, autoPlay, autoPlayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, Android does not recreate the service until
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Command actions accepted by onStartCommand; START only makes sure the service is running.
     */
    public static final String ACTION_CACHE_START = "com.dravonex.lasthits.AudioCache.action.START";
    public static final String ACTION_CACHE_SAVE = "com.dravonex.lasthits.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_CACHE_LOAD = "com.dravonex.lasthits.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM = "com.dravonex.lasthits.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.dravonex.lasthits.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dravonex.lasthits.AudioCache.action.DELETE";
}

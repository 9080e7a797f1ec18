/*
 * Runs on the main thread from FileDeleteTask's onPostExecute and acts on the service with the uri
 * and path fixed at construction.
 */
package com.torvevio.nadialaaroussi2019;

/**
 * Updates the cache entry of a deleted file and tells of the deletion, or of its failure.
 */
public class FileDeleteCallback
{
    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    public FileDeleteCallback(AudioCacheService service, String fromUri, String path)
    {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    public void onDeleted(boolean deleted)
    {
        if(deleted)
        {
            // The flag is cleared and the status set before broadcastDeleted, so the entry is
            // already updated when the deletion is announced.
            service.setDownloaded(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, path);
        }
        else
        {
            service.broadcastErrorMessage(path, "Unable to delete " + path);
        }
    }
}

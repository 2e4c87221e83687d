/*
 * Receives a download task's boolean outcome when it has finished.
 */
package sk.talberel.messenger.interfaces;

public interface DownloadListener {
    void onPostExecute(boolean result);
}

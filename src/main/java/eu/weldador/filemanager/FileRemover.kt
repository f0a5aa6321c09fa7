package eu.weldador.filemanager

import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FileRemover(
        val fileManager: FileManager,
        val activity: AppCompatActivity,
        val listener: FileManager.FileRemoveListener?
) : CoroutineScope by CoroutineScope(Dispatchers.IO) {

    @Synchronized
    fun removeFilesByUrl(urls: List<String>, storageType: FileManager.StorageType, flag: Int) {
        // Deletion runs on the IO dispatcher; the caller returns before any file is removed.
        launch {
            urls.forEach {
                File(fileManager.getStoragePathFromUrl(it, storageType)).also { f ->
                    if (f.exists() && f.isFile)
                        f.delete()
                }
            }
            // The listener is not called once the activity is finishing or destroyed.
            if (listener != null && !activity.isFinishing && !activity.isDestroyed) {
                activity.runOnUiThread { listener.onFilesRemoved(flag) }
            }
        }
    }

    @Synchronized
    fun removeFilesFromDirectory(path: File, flag: Int) {
        launch {
            // Qualified to reach the private recursive overload rather than this
            // coroutine-launching one.
            this@FileRemover.removeFilesFromDirectory(path)
            if (listener != null && !activity.isFinishing && !activity.isDestroyed) {
                activity.runOnUiThread { listener.onFilesRemoved(flag) }
            }
        }
    }

    /* Removes all files in a directory, recursing into its subdirectories.
     * The directories themselves are kept.
     */
    private fun removeFilesFromDirectory(path: File) {
        if (path.isDirectory && path.exists()) { //Make sure directory exists
            // listFiles returns null on an I/O error, which ends this level silently.
            for (f in path.listFiles() ?: return) { //For each child in directory
                if (f.isDirectory) { // If child is a directory
                    removeFilesFromDirectory(f) //Call recursively
                } else { //Delete each file otherwise
                    f.delete()
                }
            }
        }
    }
}

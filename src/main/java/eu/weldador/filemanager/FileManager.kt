/*
 * Maps download URLs to local file paths in internal, external or database storage, and starts
 * downloads and removals of those files. downloadFiles checks connectivity through
 * ConnectionHelper before handing the URLs to a FileDownloader. When there is no connection or
 * only a mobile network, it reports to the listener and passes a Callback that resumes the work.
 * Each removal call builds a new FileRemover. FileDownloader and FileRemover receive this
 * instance, so they can use its path helpers.
 */
package eu.weldador.filemanager

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import retrofit2.Retrofit

class FileManager(
        private val activity: AppCompatActivity,
        private val urlSplitFilePathIndex: Int = URL_SPLIT_FILE_PATH_INDEX
) {
    private val context: Context = activity

    fun getStoragePathFromUrl(url: String, storageType: StorageType): String {
        // An empty URL returns "" before any storage directory is looked up.
        if (url == "") return ""

        // For Database the URL is ignored and the database file path is returned.
        return if (storageType == StorageType.Database)
            getStoragePath(storageType)
        else
            getStoragePath(storageType) + getFilePathFromUrl(url)
    }

    fun getStoragePath(storageType: StorageType = StorageType.Internal): String {
        return when (storageType) {

            StorageType.Internal ->
                context.filesDir.absolutePath

            StorageType.External ->
                context.getExternalFilesDir(null)?.absolutePath
                        ?.let { it + File.separator }
                        ?: throw NullPointerException()

            StorageType.Database ->
                context.getDatabasePath(DATABASE_FILENAME).absolutePath
        }
    }

    fun getFilePathFromUrl(url: String): String {
        val splitFileUrl = url.split("/")
                .subList(urlSplitFilePathIndex, url.split("/").size)
        // The kept segments are joined with a leading separator, giving "/a/b.txt".
        return File.separator + splitFileUrl.joinToString(File.separator)
    }

    /**
     * Returns only the last URL segment, "b.txt", when isFileName is true, and otherwise "/b.txt".
     */
    private fun getFileFromUrl(url: String, isFileName: Boolean = false): String {
        val splitFileUrl = url.split("/")
        return if (isFileName) splitFileUrl.last()
        else File.separator + splitFileUrl.last()
    }

    fun getFileNamesFromUrls(urls: List<String>, storageType: StorageType): MutableList<String> {
        val fileNames = mutableListOf<String>()
        // Database storage always yields the single name DATABASE_FILENAME, however many URLs are
        // given. Other types yield one name per URL, in order, with duplicates kept.
        if (storageType == StorageType.Database) {
            fileNames.add(DATABASE_FILENAME)
        } else {
            urls.forEach {
                fileNames.add(getFileFromUrl(it, true))
            }
        }
        return fileNames
    }

    /**
     * The lock is this instance, so the three synchronized methods run one at a time per
     * FileManager.
     */
    @Synchronized
    fun downloadFiles(retroFit: Retrofit,
                      listener: DownloadStatusListener,
                      urls: List<String>,
                      storageType: StorageType = StorageType.Internal,
                      isFilesLarge: Boolean = false,
                      maxConcurrentThreads: Int = FileDownloader.MAX_CONCURRENT_THREADS,
                      flag: Int = 0
    ) {
        ConnectionHelper(activity).also {
            if (it.isNetworkAvailable()) {
                FileDownloader(this, listener, retroFit).also { fileDownloader ->
                    if (it.isOnMobileNetwork()) {
                        // On a mobile network nothing downloads unless the listener invokes
                        // call(), which reuses this FileDownloader with the same arguments.
                        listener.onNetworkError(NetworkErrorType.OnMobileNetwork, object : Callback {
                            override fun call() {
                                fileDownloader.downloadFiles(urls, storageType, isFilesLarge, maxConcurrentThreads, flag)
                            }
                        })
                    } else {
                        fileDownloader.downloadFiles(urls, storageType, isFilesLarge, maxConcurrentThreads, flag)
                    }
                }
            } else {
                listener.onNetworkError(NetworkErrorType.NoConnection, object : Callback {
                    override fun call() {
                        // Retrying calls downloadFiles again, so connectivity is checked afresh
                        // and may be reported again.
                        downloadFiles(retroFit, listener, urls, storageType, isFilesLarge, maxConcurrentThreads, flag)
                    }
                })
            }
        }
    }

    @Synchronized
    fun removeFilesByUrl(listener: FileRemoveListener? = null,
                         urls: List<String>,
                         storageType: StorageType = StorageType.Internal,
                         flag: Int = 0
    ) {
        // FileRemover deletes on an IO coroutine, so this returns before the files are gone. A
        // null listener means no completion notice, and the flag is echoed back to onFilesRemoved.
        FileRemover(this, activity, listener).removeFilesByUrl(urls, storageType, flag)
    }

    @Synchronized
    fun removeFilesFromDirectory(listener: FileRemoveListener? = null,
                                 path: File,
                                 flag: Int = 0
    ) {
        FileRemover(this, activity, listener).removeFilesFromDirectory(path, flag)
    }

    interface DownloadStatusListener {
        fun updateDownloadProgress(progress: Int)
        fun onNetworkError(cause: NetworkErrorType, callback: Callback)
        fun filesDownloadCompleted(fileNames: MutableList<String>, flag: Int)
        fun filesDownloadCompletedWithFailures(fileNames: MutableList<String>, failedUrls: MutableList<String>, flag: Int)
    }

    interface FileRemoveListener {
        fun onFilesRemoved(flag: Int)
    }

    enum class StorageType {
        Internal,
        External,
        Database;
    }

    enum class NetworkErrorType {
        NoConnection,
        OnMobileNetwork;
    }

    companion object {
        private const val URL_SPLIT_FILE_PATH_INDEX = 3
        const val DATABASE_FILENAME = "db.sqlite"
    }
}

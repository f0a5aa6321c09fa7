/*
 * Downloads a batch of urls through a Retrofit service and writes each response body to a file at
 * a path given by FileManager, reporting progress and the outcome to a listener. downloadFiles
 * starts a coroutine on the IO dispatcher that enqueues one call per url while fewer than a limit
 * are in flight. Each callback frees its slot, and each accepted response holds a save slot until
 * its write ends. checkProgressDone runs after writes, failures and the end of queuing, and
 * reports the batch once all of these have drained.
 */
package eu.weldador.filemanager

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class FileDownloader(
    private val fileManager: FileManager, private val listener: FileManager.DownloadStatusListener,
    retrofit: Retrofit
) : CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * downloadFileInQueue picks one of this service's two calls by isFilesLarge.
     */
    private val fileDownloaderService: FileService = FileServiceFactory(retrofit).fileDownloaderServiceInstance
    /**
     * Caller tag handed back on completion. A zero flag keeps the earlier value, and completion
     * resets it to 0.
     */
    private var downloadFlag = 0
    /**
     * Volatile because the queuing coroutine writes these flags while Retrofit callbacks read
     * them.
     */
    @Volatile private var downloadInProgress: Boolean = false
    @Volatile private var isDownloadsRemaining: Boolean = false
    /**
     * Keeps a batch from being reported twice. It is cleared at the start of each downloadFiles
     * call.
     */
    private var isCompletionReported = false
    /**
     * Calls enqueued whose callback has not yet run. Each batch gets a fresh counter.
     */
    private var concurrentDownloadCount = AtomicInteger(0)
    private var fileSaveInQueue = AtomicInteger(0)
    /**
     * Urls whose request or write failed. They are passed to the listener with the completion
     * report.
     */
    private val failedUrls = mutableListOf<String>()
    /**
     * Names for the current batch from FileManager, given to the listener on completion.
     */
    private var fileNames: MutableList<String> = mutableListOf()

    @Synchronized
    fun downloadFiles(
        urls: List<String>,
        storageType: FileManager.StorageType,
        isFilesLarge: Boolean = false,
        maxConcurrentThreads: Int,
        flag: Int
    ) {
        if(flag != 0) {
            this.downloadFlag = flag
        }
        fileNames = fileManager.getFileNamesFromUrls(urls, storageType)

        concurrentDownloadCount = AtomicInteger(0)
        downloadInProgress = true
        fileSaveInQueue = AtomicInteger(0)
        isCompletionReported = false
        val totalFilesToDownload = urls.size
        launch {
            isDownloadsRemaining = true
            var fileIndex = 0
            // Spin until every url is queued, starting a new download only while fewer than maxConcurrentThreads are running
            while (isDownloadsRemaining) {
                // Recomputed before the check, so the loop ends on the pass after the last url is
                // queued. With an empty list, it ends at once.
                isDownloadsRemaining = fileIndex < totalFilesToDownload
                if ((concurrentDownloadCount.get() < maxConcurrentThreads) && isDownloadsRemaining) {
                    // Progress counts urls queued, not finished. With 4 urls, queuing index 2
                    // reports 2/4*100 = 50.
                    listener.updateDownloadProgress(((fileIndex.toFloat() / totalFilesToDownload.toFloat()) * MAX_PROGRESS).toInt())
                    // Taken before enqueuing, so the next pass of the loop already counts this
                    // call against the limit.
                    concurrentDownloadCount.incrementAndGet()

                    downloadFileInQueue(urls[fileIndex], storageType, isFilesLarge)
                    fileIndex++
                }

            }
            // With no url, or when the last download ended before the loop did, no callback
            // clears downloadInProgress or checks for completion, so it is done here.
            if (concurrentDownloadCount.get() == 0) downloadInProgress = false
            checkProgressDone()
        }
    }

    /**
     * Enqueues asynchronously. The callbacks, not this coroutine, free the in-flight slot and
     * start the write.
     */
    private fun downloadFileInQueue(
        url: String,
        storageType: FileManager.StorageType,
        isFilesLarge: Boolean
    ) {
        val call =
            if (isFilesLarge) {
                fileDownloaderService.downloadFileStreamFromUrl(url)
            } else {
                fileDownloaderService.downloadFileFromUrl(url)
            }
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // A non-2xx response is treated as a failure and frees its slot like a network
                // error.
                if (!response.isSuccessful) onFileDownloadFailed(
                    RuntimeException("Response is unsuccessful"),
                    url
                ) else {
                    // Counted before the download is counted done, so completion is not reported
                    // while this file is still being saved. writeFileToStorage decrements it in finally.
                    fileSaveInQueue.incrementAndGet()
                    onFileDownload()
                    writeFileToStorage(url, response.body()!!, storageType)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
                Log.e(TAG, "downloadFileInQueue - onFailure: $throwable")
                onFileDownloadFailed(throwable, url)
            }

        })
    }


    private fun writeFileToStorage(
        url: String,
        responseBody: ResponseBody,
        storageType: FileManager.StorageType
    ) {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            // Database storage writes to the storage path itself. Other types append the url's
            // relative file path.
            val path: String = if (storageType == FileManager.StorageType.Database)
                fileManager.getStoragePath(storageType)
            else {
                fileManager.getStoragePath(storageType) + fileManager.getFilePathFromUrl(url)
            }
            // Drops the last path segment to get the parent directory, so a/b/c.png gives a/b.
            val dirToCreate: String = path.split(File.separator).dropLast(1).joinToString(separator = File.separator)
            createDirIfNotExists(dirToCreate)
            val file = File(path)
            val buffer = ByteArray(4096)

            inputStream = responseBody.byteStream()
            outputStream = FileOutputStream(file)
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while (true) {
                val read: Int = inputStream.read(buffer)

                if (read == -1) {
                    break
                }

                outputStream.write(buffer, 0, read)
            }
            outputStream.flush()
        } catch (e: IOException) {
            // An IOException marks the url as failed, and the finally block still releases the
            // save slot.
            onFileSaveFailed(e, url)
        } finally {
            inputStream?.close()
            outputStream?.close()
            // Reached after success or an IOException alike, so the save counter drains and
            // completion is rechecked.
            fileSaveInQueue.decrementAndGet()
            checkProgressDone()
        }
    }

    // Callback attached to any download-process that decreases the count of Concurrent Download Threads
    // Only when the count gets shrunked down to ZERO and no downloads remain, all files have been downloaded
    private fun onFileDownload() {
        // With queuing finished and 3 in flight, the third callback brings the count to 0. The
        // write's finally block then checks completion.
        if (concurrentDownloadCount.decrementAndGet() == 0 && !isDownloadsRemaining) {
            downloadInProgress = false
        }
    }

    private fun onFileDownloadFailed(throwable: Throwable, url: String) {
        Log.e(TAG, throwable.message, throwable)
        failedUrls.add(url)
        // Unlike onFileDownload, this checks completion directly because no write follows.
        if (concurrentDownloadCount.decrementAndGet() == 0 && !isDownloadsRemaining) {
            downloadInProgress = false
        }
        checkProgressDone()
    }

    /**
     * Completion needs all urls queued, none in flight and no write pending. fileNames and the
     * flag are then reset for the next batch, so a second call for the same batch reports nothing.
     */
    @Synchronized
    private fun checkProgressDone() {
        if (!downloadInProgress && !isDownloadsRemaining && (fileSaveInQueue.get() == 0) && !isCompletionReported) {
            // Forced to 100 because the loop reports progress only up to the last url queued, so 4
            // urls stop at 75.
            listener.updateDownloadProgress(MAX_PROGRESS)
            if (failedUrls.isEmpty()) {
                listener.filesDownloadCompleted(fileNames, downloadFlag)
            } else {
                listener.filesDownloadCompletedWithFailures(fileNames, failedUrls, downloadFlag)
            }
            fileNames = mutableListOf();
            downloadFlag = 0;
            isCompletionReported = true
        }
    }

    /**
     * Only records the failure. The save slot and the completion check are handled in
     * writeFileToStorage's finally block.
     */
    private fun onFileSaveFailed(throwable: Throwable, url: String) {
        Log.e(TAG, throwable.message, throwable)
        failedUrls.add(url)
    }

    private fun createDirIfNotExists(path: String) {
        val file = File(path)
        if (!file.exists()) {
            // A failed mkdirs is only logged. Opening the FileOutputStream then throws an
            // IOException, and the url is recorded as failed.
            if (!file.mkdirs()) {
                Log.e(TAG, "createDirIfNotExists: failed to create");
            }
        }
    }

    companion object {
        const val TAG = "FileDownloader"
        const val MAX_CONCURRENT_THREADS = 4
        /**
         * Top of the progress scale passed to the listener.
         */
        const val MAX_PROGRESS = 100
    }
}

/*
 * Checks FileManager's downloads, network handling and file removal against a loopback
 * PictureServer, with the test object as the listener for both. Each callback appends to a list; a
 * test starts work, waits with waitFor until a list fills, then compares the lists and the files
 * on disk. Each test gets its own server, activity and FileManager, two served files a and b, and
 * Wi-Fi.
 */
package eu.weldador.filemanager

import android.net.NetworkCapabilities
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import eu.weldador.PictureServer
import eu.weldador.network
import eu.weldador.waitFor
import java.io.File
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class FileManagerTest : FileManager.DownloadStatusListener, FileManager.FileRemoveListener {
    private val server = PictureServer()
    /**
     * A bare AppCompatActivity supplies the context, the storage folders and the main looper.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val fileManager = FileManager(activity)
    /**
     * Retrofit needs a base URL; the downloads themselves pass full URLs.
     */
    private val retrofit = Retrofit.Builder().baseUrl(server.url("/")).build()
    private val a = server.serve("/img/a.png", byteArrayOf(1, 2, 3))
    /**
     * a is 3 bytes; b is 100000 bytes counting 0 to 255 over and over.
     */
    private val b = server.serve("/img/sub/b.png", ByteArray(100_000) { it.toByte() })

    /**
     * Progress and completion lists are synchronized because these callbacks can come from
     * download threads.
     */
    private val progress = Collections.synchronizedList(mutableListOf<Int>())
    private val completions = Collections.synchronizedList(mutableListOf<String>())
    private val networkErrors = mutableListOf<Pair<FileManager.NetworkErrorType, Callback>>()
    /**
     * Each removal keeps its flag and whether it arrived on the main looper.
     */
    private val removals = mutableListOf<Pair<Int, Boolean>>()

    override fun updateDownloadProgress(progress: Int) {
        // progress is a val list, so += adds one element rather than reassigning.
        this.progress += progress
    }

    override fun onNetworkError(cause: FileManager.NetworkErrorType, callback: Callback) {
        networkErrors += cause to callback
    }

    override fun filesDownloadCompleted(fileNames: MutableList<String>, flag: Int) {
        completions += "$fileNames $flag"
    }

    override fun filesDownloadCompletedWithFailures(fileNames: MutableList<String>, failedUrls: MutableList<String>, flag: Int) {
        completions += "$fileNames ${failedUrls.sorted()} $flag"
    }

    override fun onFilesRemoved(flag: Int) {
        removals += flag to (Looper.myLooper() == Looper.getMainLooper())
    }

    /**
     * Runs after the fields above, so the activity exists before Wi-Fi is set.
     */
    init {
        network(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @After
    fun close() = server.close()

    private fun download(storageType: FileManager.StorageType, urls: List<String> = listOf(a, b), isFilesLarge: Boolean = false) {
        completions.clear()
        // Every download here uses flag 7 and expects it back in the report.
        fileManager.downloadFiles(retrofit, this, urls, storageType, isFilesLarge, flag = 7)
        waitFor { completions.isNotEmpty() }
        // The pause lets a second, unwanted report arrive before the test asserts exactly one.
        Thread.sleep(100)
    }

    @Test
    fun downloadsAreSavedIntoEachStorageAndReportedOnce() {
        download(FileManager.StorageType.Internal)
        // Only the last path segment of each URL is reported.
        assertEquals(listOf("[a.png, b.png] 7"), completions)
        // The values are percentages and must include 0, 50 and 100.
        assertTrue(progress.containsAll(listOf(0, 50, 100)))
        // Files are saved under the URL path, so /img/sub/b.png becomes img/sub/b.png.
        assertEquals(100_000, File(activity.filesDir, "img/sub/b.png").length())

        download(FileManager.StorageType.External, isFilesLarge = true)
        assertEquals(listOf("[a.png, b.png] 7"), completions)
        assertEquals(3, File(activity.getExternalFilesDir(null), "img/a.png").length())

        download(FileManager.StorageType.Database, listOf(b))
        // Database storage saves to the database path and reports DATABASE_FILENAME in place of
        // the URL names.
        assertEquals(listOf("[${FileManager.DATABASE_FILENAME}] 7"), completions)
        assertEquals(100_000, activity.getDatabasePath(FileManager.DATABASE_FILENAME).length())

        // An empty list still reports a completion, "[] 7".
        download(FileManager.StorageType.Internal, listOf())
        assertEquals(listOf("[] 7"), completions)
    }

    @Test
    fun failedUrlsAreReportedOnceAfterTheLastSave() {
        val slow = server.serve("/img/slow.png", byteArrayOf(9), delayMs = 500)
        val missing = server.url("/img/missing.png")
        // Port 1 refuses the connection, the missing path answers 404 and the slow one answers
        // after 500 ms.
        val unreachable = "http://127.0.0.1:1/img/x.png"
        download(FileManager.StorageType.Internal, listOf(slow, missing, unreachable))
        // The report has come, so the slow file must already be saved: failures are reported only
        // after the last save.
        assertTrue(File(activity.filesDir, "img/slow.png").exists())
        Thread.sleep(500)
        // The order of the failed URLs is not fixed, so both sides are sorted; every requested
        // name is still listed.
        assertEquals(listOf("[slow.png, missing.png, x.png] ${listOf(missing, unreachable).sorted()} 7"), completions)
    }

    @Test
    fun noConnectionRetriesAndAMobileNetworkWaitsForTheCallback() {
        network(null)
        fileManager.downloadFiles(retrofit, this, listOf(a), flag = 1)
        // With no network the error is reported at once, before any wait, and its callback is kept
        // for a retry.
        assertEquals(FileManager.NetworkErrorType.NoConnection, networkErrors.single().first)
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The retry finds a cellular network, which gives a second error, OnMobileNetwork.
        networkErrors.single().second.call()
        assertEquals(FileManager.NetworkErrorType.OnMobileNetwork, networkErrors.last().first)
        Thread.sleep(300)
        // After 300 ms nothing was downloaded: on a mobile network the download waits for the
        // callback.
        assertTrue(completions.isEmpty())

        // Calling the callback again goes ahead on the mobile network.
        networkErrors.last().second.call()
        waitFor { completions.isNotEmpty() }
        assertEquals(listOf("[a.png] 1"), completions)
    }

    @Test
    fun removalDeletesFilesKeepsFoldersAndTellsTheListenerOnTheUIThread() {
        val folder = File(activity.filesDir, "img")
        File(folder, "sub").mkdirs()
        val files = listOf("a.png", "c.png", "sub/b.png").map { File(folder, it).apply { writeText("x") } }

        // The URL's host is ignored; /img/a.png maps to img/a.png under filesDir, so only a.png
        // goes.
        fileManager.removeFilesByUrl(this, listOf("http://host/img/a.png"), flag = 2)
        waitFor { removals.isNotEmpty() }
        assertEquals(listOf(false, true, true), files.map { it.exists() })

        // Removal from a folder reaches sub/b.png too but keeps the folders themselves.
        fileManager.removeFilesFromDirectory(this, folder, 3)
        waitFor { removals.size == 2 }
        assertEquals(listOf(false, false, false), files.map { it.exists() })
        assertTrue(File(folder, "sub").isDirectory)
        assertEquals(listOf(2 to true, 3 to true), removals)

        // After the activity finishes the files are still removed, but the listener is not told.
        activity.finish()
        files[1].writeText("x")
        fileManager.removeFilesByUrl(this, listOf("http://host/img/c.png"), flag = 4)
        waitFor { !files[1].exists() }
        Thread.sleep(100)
        // The sleep and idle give a late main-thread callback time to land before removals is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, removals.size)
        assertFalse(files[1].exists())
    }
}

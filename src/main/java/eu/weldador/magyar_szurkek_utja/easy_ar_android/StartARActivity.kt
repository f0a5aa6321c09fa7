/*
 * Shows a horizontal, snapping list of treasures parsed from the launching intent, downloads each
 * treasure's featured image, and then runs image tracking on those files through the inherited AR
 * base. Control flows from onCreate into setViewDesign, which fills treasures and downloadList,
 * scrolls to the selected entry and starts the download. The download listener callbacks then
 * request the camera permission, and a grant leads to start, which maps each downloaded URL to its
 * local path for tracking. When an image is recognized, its name goes back to the caller as an OK
 * result and the activity closes.
 */
package eu.weldador.magyar_szurkek_utja.easy_ar_android

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.BaseBundle
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import eu.weldador.easy_ar_native.PermissionRequestHandler
import eu.weldador.filemanager.Callback
import eu.weldador.filemanager.FileManager
import eu.weldador.zengoar.ARProcessor
import eu.weldador.zengoar.BaseARActivity
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Acts as its own permission handler and download listener, so FileManager progress and permission
 * outcomes all land in the overrides below.
 */
class StartARActivity : BaseARActivity(), PermissionRequestHandler,
    FileManager.DownloadStatusListener {
    /**
     * Assigned in onCreate before setViewDesign reads it; any earlier access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fileManager: FileManager
    /**
     * Stays null unless the intent carries a "data" extra, which is why scrollToTreasure uses safe
     * calls.
     */
    private var adapterTreasureList: TreasureHorizontalListAdapter? = null

    /**
     * The parsed entry whose position equals selectedIndex; null when no entry matched or no data
     * extra was given.
     */
    private var treasure: Treasure? = null
    /**
     * A position in the parsed list, read from the "index" value of the data bundle.
     */
    var selectedIndex: Int = 0
    var discoveredElements: Int = 0
    var allElements: Int = 0

    companion object {
        const val QUIZ_DISCOVERED_IMAGE: String = "QUIZ_DISCOVERED_IMAGE"
        const val QUIZ_LIST_ITEM_PLACEHOLDER_IMAGE: String = "QUIZ_LIST_ITEM_PLACEHOLDER_IMAGE"
        const val QUIZ_LIST_ITEM_DISCOVERED_IMAGE: String = "QUIZ_LIST_ITEM_DISCOVERED_IMAGE"
        const val PRIMARY_COLOR: String = "PRIMARY_COLOR"
        const val RC_CAMERA_PERMISSION = 101
    }


    /**
     * First holds the raw segments of the "imageSearch" text; it may later be replaced by the
     * "targetJson" or "targetList" extras.
     */
    var mTargetList: MutableList<String> = mutableListOf()

    /**
     * Featured image URLs in the same order as treasures; both the download and start read this
     * list.
     */
    private val downloadList: MutableList<String> = mutableListOf()

    private val treasures: MutableList<Treasure> = mutableListOf()

    val EASY_AR_KEY: String = "YOUR_EASY_AR_LICENSE_KEY"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_ar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowCustomEnabled(true)
        actionBar?.setCustomView(R.layout.action_bar_layout)
        val backButton: TextView = findViewById(R.id.backButton)
        backButton.setOnClickListener {
            onBackPressed()
        }
        if (null != intent && intent.action != null && intent.action == "eu.weldador.magyar_szurkek_utja.data") {
            val args: Bundle? = intent.getBundleExtra("data")
            if (null != args) {
                args.getString("isSuccess")
            }
        }

        // Must run before setViewDesign, which calls the file manager while parsing.
        fileManager = FileManager(this)

        // Putting this extra on the intent makes the hasExtra("primaryColor") check in
        // setViewDesign true, so the progress texts are always set to white.
        intent.putExtra("primaryColor", Color.WHITE)
        intent.putExtra("progressBarColor", Color.RED)
        setViewDesign()
    }

    override fun onSupportNavigateUp(): Boolean {
        Log.wtf("ImageRecognizedScreen", "backButtonPressed")
        onBackPressed()
        return true
    }


    private fun setViewDesign() {
        val progressText: TextView = findViewById(R.id.progressText)
        val progressLabel: TextView = findViewById(R.id.progressLabel)

        if (getIntent().hasExtra("data")) {
            val bundle = getIntent().getExtras()
            // The !! and the cast throw if the extras are absent or "data" is not a bundle.
            val data = bundle!!.get("data") as BaseBundle
            // Splitting on "Treasure" turns text like "[Treasure(id: 1, ...), Treasure(id: 2,
            // ...)]" into "[", "(id: 1, ...), " and "(id: 2, ...)]"; removing the brackets leaves
            // an empty first segment.
            data.get("imageSearch").toString().split("Treasure").forEach {
                mTargetList.add(it.replace("[", "").replace("]", ""))
            }

            // Each of these three values must be stored as an Int, or the cast throws.
            discoveredElements = data.get("discoveredElements") as Int
            allElements = data.get("allElements") as Int
            selectedIndex = data.get("index") as Int


            // Drops the empty segment that came before the first "Treasure"; split always yields
            // at least one segment, so this never runs on an empty list.
            mTargetList.removeFirst()
            // Entries look like "(id: .., title: .., featuredImage: .., isDiscovered: .., index: ..)"
            mTargetList.forEachIndexed { index, singleTreasure ->

                val id: Int = singleTreasure.split(",")[0].replace("(id: ", "").toInt()
                // Fields are picked by position among the comma-separated parts, so a title or URL
                // must hold no comma; the trailing ", " of an entry only adds an unused last part.
                val title: String = singleTreasure.split(",")[1].replace(" title: ", "")
                val featuredImage: String =
                    singleTreasure.split(",")[2].replace(" featuredImage: ", "")
                val isDiscovered: Boolean =
                    singleTreasure.split(",")[3].replace(" isDiscovered: ", "").toBoolean()
                // For " index: 3)" both replaces leave "3", which is stored below as 2.
                val dbIndex: Int =
                    singleTreasure.split(",")[4].replace(" index: ", "").replace(")", "").toInt()


                fileManager.getStoragePathFromUrl(
                    featuredImage,
                    FileManager.StorageType.Internal
                )
                downloadList.add(featuredImage)
                treasures.add(
                    Treasure(
                        id,
                        title,
                        featuredImage,
                        isDiscovered,
                        dbIndex - 1
                    )
                )
                // selectedIndex counts entries after the leading segment is removed, so it must
                // already be set from the extras before this loop runs. The selected entry is the
                // listed object itself, so that treasures.indexOf finds it.
                if (index == selectedIndex) {
                    treasure = treasures.last()
                }
            }

            val quizList: RecyclerView = findViewById(R.id.quizList)
            quizList.layoutManager = TreasuresHorizontalLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            // PagerSnapHelper.attachToRecyclerView throws IllegalStateException when a fling
            // listener is already set, so the listener is cleared first.
            quizList.onFlingListener = null
            val snapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(quizList)


            adapterTreasureList = TreasureHorizontalListAdapter(
                this,
                fileManager,
                treasures,
            )
            quizList.adapter = adapterTreasureList
            // Runs before the download starts, so the list is positioned while images are still
            // loading.
            scrollToTreasure()
            downloadFiles(downloadList)
        }


        // With 3 discovered out of 10 this shows "3 / 10"; both numbers stay 0 when no data extra
        // was given.
        progressText.text = "$discoveredElements / $allElements"
        if (getIntent().hasExtra("targetJson")) {
            val targetJsonStr = getIntent().getStringExtra("targetJson")
            val targetJsonArray = JSONArray(targetJsonStr)
            // This and the "targetList" extra replace mTargetList after the treasures were built,
            // so they do not change the list shown; "targetList" wins when both extras exist
            // because it is read last.
            mTargetList = targetJsonArray.toMutableList()
        }

        if (getIntent().hasExtra("targetList")) {
            // The !! throws if the extra holds null.
            mTargetList = getIntent().getStringArrayListExtra("targetList")!!
        }

        if (getIntent().hasExtra("primaryColor")) {
            val primaryColor: Int = getIntent().getIntExtra("primaryColor", Color.WHITE)
            progressText.setTextColor(primaryColor);

            progressLabel.setTextColor(primaryColor);
        }

    }

    private fun scrollToTreasure() {
        val quizList: RecyclerView = findViewById(R.id.quizList)
        adapterTreasureList?.let { adapter ->
            treasure?.let {
                // Scrolls to the position the adapter reports for the selected treasure's id.
                quizList.smoothScrollToPosition(adapter.getItemPosition(it.id))
            }
        }
        // indexOf gives -1 when treasure is null, that is, when no entry matched selectedIndex.
        adapterTreasureList?.notifyItemOnIndexChanged(
            treasures.indexOf(treasure)
        )


        // A second scroll runs 50 ms later on the main thread to selectedIndex; since treasures
        // were added in segment order, that equals the selected treasure's position.
        Handler().postDelayed({
            quizList.smoothScrollToPosition(selectedIndex)
        }, 50)
    }

    /**
     * Copies the elements in order into an ArrayList presized to the array length.
     */
    private fun JSONArray.toMutableList(): MutableList<String> {
        val size = length()
        val list = ArrayList<String>(size)
        for (i in 0 until size) {
            list.add(getString(i))
        }
        return list
    }

    /**
     * Each phase waits up to 30 seconds; the BODY-level network interceptor logs full request and
     * response bodies as sent on the wire.
     */
    private fun getOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addNetworkInterceptor(HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BODY))
            .build()
    }

    /**
     * Retrofit asks call adapter factories in the order they were added, so the RxJava2 factory
     * gets the first chance to adapt a return type, before the coroutine one.
     */
    private fun getRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(getOkHttpClient())
            .baseUrl("http://a.b/c/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory()).build()
    }

    private fun downloadFiles(urls: List<String>) {
        // With no URLs, FileManager.downloadFiles is not called, so no download callback fires and
        // the camera permission is never requested through this path.
        if (urls.isNotEmpty()) {
            fileManager.downloadFiles(
                getRetrofit(),
                this,
                urls,
                FileManager.StorageType.Internal
            )
        }
    }

    override fun requestPermission(permission: String, requestCode: Int) {
        // When the permission is already granted, onRequestSuccess runs at once and tracking
        // starts synchronously; otherwise the answer arrives later in onRequestPermissionsResult.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission), requestCode)
        } else {
            onRequestSuccess(requestCode)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Every denied entry in grantResults triggers its own failure callback, so several denials
        // can stack several dialogs; success fires only when none were denied. An empty result
        // array means the request was interrupted, and is neither.
        var failed = false
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                onRequestFailure(requestCode)
                failed = true
            }
        }
        if (!failed && grantResults.isNotEmpty()) {
            onRequestSuccess(requestCode)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRequestSuccess(requestCode: Int) {
        // Only the camera code is acted on; any other code is ignored.
        when (requestCode) {
            RC_CAMERA_PERMISSION -> start()
        }
    }

    override fun onRequestFailure(requestCode: Int) {
        when (requestCode) {
            // Retrying calls requestPermission again, which can reopen this dialog after another
            // denial; cancelling finishes the activity.
            RC_CAMERA_PERMISSION -> AlertDialog.Builder(this)
                .setTitle("Figyelem")
                .setMessage("A képfelismerés funkció nem használható kamera hozzáférés nélkül")
                .setPositiveButton("Újra") { dialog, id ->
                    requestPermission(
                        android.Manifest.permission.CAMERA,
                        RC_CAMERA_PERMISSION
                    )
                }
                .setNegativeButton("Mégse") { dialog, id ->
                    finish()
                }
                .show()
        }
    }

    private fun start() {
        val filePaths: MutableList<String> = mutableListOf()
        // Maps each URL to its local file path, keeping the order of treasures.
        downloadList.forEach { filePaths.add(fileManager.getFilePathFromUrl(it)) }
        val key = EASY_AR_KEY

        // Hands the key, the camera view and the paths to the inherited tracker, loading targets
        // from app storage.
        initializeAndStartTracking(
            key,
            findViewById(R.id.gameCam),
            filePaths,
            ARProcessor.ImageTargetType.AppStorage,
            false,
            10000
        )
    }

    override fun onImageRecognized(name: String) {
        Log.wtf("", "StartARActivity: onImageRecognized")

        val endQuizFrame: ConstraintLayout = findViewById(R.id.quizEndPopup)
        // The popup is made visible, but the finish call below closes the activity right after.
        endQuizFrame.visibility = View.VISIBLE

        // Reuses the launching intent, so the new "data" bundle replaces the incoming one in the
        // returned result.
        val intent = getIntent()
        val args: Bundle = Bundle()
        // isSuccess is sent as the string "100", not as a number or boolean.
        args.putString("isSuccess", "100")
        args.putString("name", name)


        intent.putExtra("data", args)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * The camera permission is requested only once the downloads have ended; a picture that failed
     * to download is skipped as a target.
     */
    override fun filesDownloadCompleted(fileNames: MutableList<String>, flag: Int) {
        // fileNames are only logged; start rebuilds the paths from downloadList rather than from
        // this list.
        Log.i("StartARActivity", "filesDownloadCompleted " + fileNames)

        requestPermission(android.Manifest.permission.CAMERA, RC_CAMERA_PERMISSION)
    }

    override fun filesDownloadCompletedWithFailures(
        fileNames: MutableList<String>,
        failedUrls: MutableList<String>,
        flag: Int
    ) {
        Log.i("StartARActivity", "filesDownloadCompletedWithFailures " + failedUrls)
        // Failures are only logged; the permission request, and thus tracking, proceeds exactly as
        // on full success.
        requestPermission(android.Manifest.permission.CAMERA, RC_CAMERA_PERMISSION)
    }

    /**
     * Only logs; the callback is not used, so after a network error no permission request follows
     * here.
     */
    override fun onNetworkError(cause: FileManager.NetworkErrorType, callback: Callback) {
        Log.i("StartARActivity", "onNetworkError " + cause)
    }

    /**
     * Progress is only logged, not shown on screen.
     */
    override fun updateDownloadProgress(progress: Int) {
        Log.i("StartARActivity", "updateDownloadProgress " + progress)
    }
}

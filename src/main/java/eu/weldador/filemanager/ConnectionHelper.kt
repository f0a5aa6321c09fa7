/*
 * Answers whether the device has a connected network and whether that network is cellular. Both
 * checks query the activity's ConnectivityManager afresh on each call, so the result reflects the
 * state at the time of the call.
 */
package eu.weldador.filemanager

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.appcompat.app.AppCompatActivity

class ConnectionHelper(private val activity: AppCompatActivity) {
    private fun getConnectivityManager() =
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * With no active network, the null result becomes false.
     */
    fun isNetworkAvailable() = getConnectivityManager().activeNetworkInfo?.isConnected ?: false

    fun isOnMobileNetwork(): Boolean {
        val connectivityManager = getConnectivityManager()
        // From API 23 on, the active network's transports are checked. Older versions fall back to
        // the legacy network type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) ?: false
        } else {
            connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
        }
    }
}

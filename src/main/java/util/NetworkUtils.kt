package util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /** True when the device has a connected network. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isInternetAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.isConnected == true
}

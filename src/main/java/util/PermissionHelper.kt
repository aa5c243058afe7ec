package util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Runtime permissions the app needs for its inputs. */
object PermissionHelper {
    /**
     * Whether the gallery may be read: up to API 28 that needs the storage permission, which is
     * requested under [requestCode] when [request] is set and it is missing.
     */
    fun checkGalleryPermissions(activity: Activity, request: Boolean, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= 29) return true
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
        if (request) ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        return false
    }
}

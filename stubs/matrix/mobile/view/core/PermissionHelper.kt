// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.view.core

import android.content.pm.PackageManager
import matrix.mobile.base.plugin.MatrixMobilePlugin

object PermissionHelper {
    fun hasPermission(plugin: MatrixMobilePlugin, permission: String): Boolean =
        plugin.pluginActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** The host hands the user's answer to plugin.onRequestPermissionResult. */
    fun requestPermissions(plugin: MatrixMobilePlugin, requestCode: Int, permissions: Array<String>) =
        plugin.pluginActivity.requestPermissions(permissions, requestCode)
}

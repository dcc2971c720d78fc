// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.base.plugin

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.view.core.CallbackContext

abstract class MatrixMobilePlugin {
    lateinit var pluginActivity: Activity
        private set
    lateinit var engineOptions: WebViewEngineOptions
        private set

    val pluginContext: Context
        get() = pluginActivity

    /** A SupervisorJob, so one failed call does not stop the next. */
    val matrixMobileScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The host hands in its activity and its options once, before the first call. */
    fun initialize(activity: Activity, options: WebViewEngineOptions) {
        pluginActivity = activity
        engineOptions = options
    }

    fun getResourceID(name: String, type: String): Int =
        pluginContext.resources.getIdentifier(name, type, pluginContext.packageName)

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    /** The host hands the user's answer to a permission request here. */
    open fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {
    }
}

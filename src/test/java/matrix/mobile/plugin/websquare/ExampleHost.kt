package matrix.mobile.plugin.websquare

import android.app.Activity
import android.os.Looper
import excelserver.ExcelServer
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.view.core.CallbackContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The example host: does a host app's part, under Robolectric, for each line of the file that
 * -Dcalls names ("<action> <json>"). -Dlegacy=true makes the phone use legacy storage;
 * -Dgrant=false makes the user deny the storage permission. Not part of the test suite: the
 * README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    companion object {
        /** External storage for the whole JVM: FileProvider keeps its roots for the JVM's life. */
        fun pointStorageAt(folder: File): File {
            folder.mkdirs()
            ShadowEnvironment.setExternalStorageDirectory(folder.toPath())
            ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath())
            return folder
        }

        fun loadPlugin(options: WebViewEngineOptions): WebSquarePlugin {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            return WebSquarePlugin().apply { initialize(activity, options) }
        }

        /**
         * Calls execute and keeps the main looper running until the result has come and the
         * plug-in is done; answers a permission request as the user would ([grant]).
         * Returns "Success 0" or "Fail <code>: <message>".
         */
        fun call(plugin: WebSquarePlugin, action: String, json: String, grant: Boolean = true): String? {
            val activity = shadowOf(plugin.pluginActivity)
            var answered = activity.lastRequestedPermission
            val result = AtomicReference<String>()
            plugin.execute(action, json, CallbackContext { status, message ->
                result.set("${status.msg} ${status.code}" + (message?.let { ": $it" } ?: ""))
            })
            val scope = plugin.matrixMobileScope.coroutineContext[Job]!!
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                val busy = scope.children.any { it.isActive }
                val asked = activity.lastRequestedPermission
                if (asked != null && asked !== answered && !busy) {
                    answered = asked
                    println("  asked for ${asked.requestedPermissions.joinToString()} (request ${asked.requestCode}); user grants: $grant")
                    if (grant) shadowOf(plugin.pluginActivity.application).grantPermissions(*asked.requestedPermissions)
                    activity.nextStartedActivity // the permission dialog, now answered
                    plugin.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions.associateWith { grant })
                    continue
                }
                if (result.get() != null && !busy) break
                Thread.sleep(10)
            }
            return result.get()
        }
    }

    @Test
    fun run() {
        val calls = File(System.getProperty("calls", "example/calls.txt")).readLines().filter { it.isNotBlank() }
        val grant = System.getProperty("grant", "true").toBoolean()
        val storage = pointStorageAt(File(System.getProperty("storage", "target/example-storage")).absoluteFile)
        ShadowEnvironment.setIsExternalStorageLegacy(System.getProperty("legacy").toBoolean())
        val server = ExcelServer().apply { start() }
        val plugin = loadPlugin(WebViewEngineOptions(realServerUrl = server.url, isOffline = true))
        for (line in calls) {
            println("> $line")
            ShadowToast.reset()
            val result = call(plugin, line.substringBefore(' '), line.substringAfter(' ', ""), grant)
            println("  result: ${result ?: "none within 10 s"}")
            ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
            shadowOf(plugin.pluginActivity).nextStartedActivity?.let { println("  started: ${it.action} ${it.data} ${it.type}") }
        }
        server.stop()
        println("Files under $storage:")
        storage.walk().filter { it.isFile }.forEach { println("  ${it.relativeTo(storage)} (${it.length()} bytes)") }
    }
}

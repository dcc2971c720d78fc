/*
 * Tests WebSquarePlugin's Excel download action under Robolectric, with a MockWebServer standing
 * in for the Excel server. Each test queues replies, sends the action's JSON arguments through
 * ExampleHost.call, and checks what follows. ExampleHost.call runs the main looper and answers
 * permission requests, and it returns "Success 0" or "Fail <code>: <message>". The tests then
 * check the recorded HTTP request, the MediaStore Downloads entries, files under the storage
 * folder, toasts and started activities.
 */
package matrix.mobile.plugin.websquare

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.webkit.CookieManager
import com.google.gson.Gson
import java.io.File
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.view.core.CallbackStatus
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebSquarePluginTest {
    private val server = MockWebServer()
    /**
     * One fixed folder is used for every test because ExampleHost.pointStorageAt points external
     * storage at it for the whole JVM. setUp empties it, so each test starts with no files.
     */
    private val storage = File("target/test-storage").absoluteFile
    private lateinit var plugin: WebSquarePlugin

    @Before
    fun setUp() {
        storage.deleteRecursively()
        ExampleHost.pointStorageAt(storage)
        server.start()
        // The plug-in's realServerUrl is the mock server's root, so the download path
        // "/excel/download" resolves against it.
        plugin = ExampleHost.loadPlugin(WebViewEngineOptions(realServerUrl = server.url("/").toString(), isOffline = true))
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * For example, grid("report.xlsx") gives fileName "report.xlsx" and openFile "false" plus one
     * row. The request body is checked against "xmlValue=" plus this exact string, so the XML is
     * expected to be sent unencoded.
     */
    private fun grid(fileName: String, openFile: Boolean = false) =
        "<grid><data hashkey=\"fileName\" value=\"$fileName\"/><data hashkey=\"openFile\" value=\"$openFile\"/><row a=\"1\"/></grid>"

    /**
     * Gson leaves out null values by default, so download(null) sends JSON with no "data" key at
     * all, and url = null sends none for "url".
     */
    private fun download(data: String?, url: String? = "/excel/download", grant: Boolean = true) =
        ExampleHost.call(plugin, WebSquarePlugin.EXCEL_DOWNLOAD, Gson().toJson(mapOf("url" to url, "data" to data)), grant)

    /**
     * Without a fileName there is no Content-Disposition header, and the tests expect the plug-in
     * to fall back to the fileName inside the XML.
     */
    private fun reply(body: String, fileName: String? = null) = server.enqueue(MockResponse().setBody(body).apply {
        if (fileName != null) addHeader("Content-Disposition", "attachment; filename=\"$fileName\"")
    })

    /**
     * The prefix matches ExampleHost.call's format, for example "Fail 1002: ...". The result is
     * also the assertion message, so a failure shows the whole string.
     */
    private fun assertFails(code: Int, result: String?) = assertTrue(result, result!!.startsWith("Fail $code:"))

    /** Display name and content of each MediaStore Downloads entry. */
    private fun downloads(): List<Pair<String, String>> {
        val resolver = plugin.pluginActivity.contentResolver
        val uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val entries = mutableListOf<Pair<String, String>>()
        // The projection order makes column 0 the _ID and column 1 the DISPLAY_NAME. The list is
        // empty when nothing was saved.
        resolver.query(uri, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME), null, null, null)!!.use {
            while (it.moveToNext()) {
                val content = resolver.openInputStream(ContentUris.withAppendedId(uri, it.getLong(0)))!!.use { s -> s.reader().readText() }
                entries += it.getString(1) to content
            }
        }
        return entries
    }

    @Test
    fun downloadIsPostedAndSavedThroughMediaStore() {
        CookieManager.getInstance().setCookie(server.url("/").toString(), "session=abc")
        // The header name is percent-encoded and the XML names "report.xlsx". The saved entry is
        // expected as "sales report.xlsx", while the toast still names the XML's "report.xlsx".
        reply("cells", fileName = "sales%20report.xlsx")

        assertEquals("Success 0", download(grid("report.xlsx")))

        val request = server.takeRequest()
        assertEquals("/excel/download", request.path)
        assertEquals("xmlValue=${grid("report.xlsx")}", request.body.readUtf8())
        // startsWith leaves room for a charset parameter after the media type.
        assertTrue(request.getHeader("Content-Type").startsWith("text/plain"))
        assertEquals("session=abc", request.getHeader("Cookie"))
        assertEquals("Android", request.getHeader("matrix-mobile-os"))
        assertEquals(listOf("sales report.xlsx" to "cells"), downloads())
        assertEquals(plugin.pluginActivity.getString(R.string.websquare_excel_download_complete, "report.xlsx"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sameNameOverwritesTheEntryAndTheXmlNameIsTheFallback() {
        // This reply has no header, so its entry is named from the XML as "report.xlsx". The
        // second reply's header gives the same name despite the XML's "other.xlsx", and a single
        // entry holding "new" shows it was overwritten rather than added.
        reply("older")
        assertEquals("Success 0", download(grid("report.xlsx")))
        reply("new", fileName = "report.xlsx")
        assertEquals("Success 0", download(grid("other.xlsx")))

        assertEquals(listOf("report.xlsx" to "new"), downloads())
    }

    @Test
    fun legacyStorageAsksForPermissionThenWritesDownloads() {
        ShadowEnvironment.setIsExternalStorageLegacy(true)
        reply("cells")

        assertEquals("Success 0", download(grid("report.xlsx")))

        val asked = shadowOf(plugin.pluginActivity).lastRequestedPermission
        // Legacy storage makes the plug-in ask for both storage permissions with request code
        // 30010 before writing straight into Download under the storage folder.
        assertEquals(30010, asked.requestCode)
        assertEquals(setOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toSet())
        assertEquals("cells", File(storage, "Download/report.xlsx").readText())
    }

    @Test
    fun legacyStorageRefusesDeniedPermissionAndNamesOutsideDownloads() {
        ShadowEnvironment.setIsExternalStorageLegacy(true)
        reply("cells")
        assertFails(CallbackStatus.NO_PERMISSION.statusModel.code, download(grid("report.xlsx"), grant = false))

        // Granting directly means the next call is not asked again, so the "../x.xlsx" name is
        // what gets refused.
        shadowOf(plugin.pluginActivity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        reply("cells")
        assertFails(CallbackStatus.INVALID_PARAM.statusModel.code, download(grid("../x.xlsx")))
        // The two checks show that the refused name wrote nothing at the storage root and that the
        // denied call wrote nothing into Download.
        assertFalse(File(storage, "x.xlsx").exists())
        assertFalse(File(storage, "Download/report.xlsx").exists())
    }

    @Test
    fun openFileStartsAViewerOrFailsWithoutOne() {
        reply("cells", fileName = "report.xlsx")
        assertEquals("Success 0", download(grid("report.xlsx", openFile = true)))

        val intent = shadowOf(plugin.pluginActivity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The expected id is 1 because this is the only entry saved in the test.
        assertEquals(ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), 1), intent.data)
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves the view intent, which is expected to come back as EXCEPTION.
        shadowOf(plugin.pluginActivity.application).checkActivities(true)
        reply("cells", fileName = "report.xlsx")
        assertFails(CallbackStatus.EXCEPTION.statusModel.code, download(grid("report.xlsx", openFile = true)))
    }

    @Test
    fun errorsReachTheCallback() {
        // The JSON is cut off, so parsing fails before any request is sent.
        assertFails(CallbackStatus.JSON_PARSING_FAILED.statusModel.code, ExampleHost.call(plugin, WebSquarePlugin.EXCEL_DOWNLOAD, "{\"url\": ["))
        assertFails(CallbackStatus.INVALID_PARAM.statusModel.code, download(grid("report.xlsx"), url = null))
        assertFails(CallbackStatus.INVALID_PARAM.statusModel.code, download(null))
        assertFails(CallbackStatus.NOT_DEFINED_ACTION.statusModel.code, ExampleHost.call(plugin, "printFile", "{}"))
        assertFails(CallbackStatus.UNKNOWN.statusModel.code, download("not xml"))

        server.enqueue(MockResponse().setResponseCode(500))
        assertFails(CallbackStatus.NETWORK_RESPONSE_ERROR.statusModel.code, download(grid("report.xlsx")))

        // With the server shut down, the connection is refused. The plug-in's own
        // EXCEL_DOWNLOAD_FAIL code is expected, with the exception's class name in the message.
        server.shutdown()
        val result = download(grid("report.xlsx"))
        assertFails(WebSquarePluginError.EXCEL_DOWNLOAD_FAIL.statusModel.code, result)
        assertTrue(result, result!!.contains("ConnectException"))
        // None of the failed calls above may leave a Downloads entry behind.
        assertEquals(emptyList<Pair<String, String>>(), downloads())
    }
}

/*
 * Implements an excel download action for a WebSquare page. execute turns the JSON arguments into
 * ExcelDownload, reads the file name and open flag from the embedded XML, and posts that XML to
 * the given URL with the WebView's cookies. A successful response is saved into the public
 * Downloads folder. On Android Q and later without legacy storage this goes through MediaStore;
 * otherwise it is written as a plain file after a storage permission check. openFileView then
 * optionally starts a viewer and reports success. The fields fileName, fileOpen, responseBody and
 * callbackContext carry state between these steps, and errors from every stage go through
 * handleException to the callback.
 */
package matrix.mobile.plugin.websquare

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.plugin.websquare.retrofit.WebsquareRetrofitModule
import matrix.mobile.utils.launchSafety
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.PermissionHelper
import okhttp3.ResponseBody
import org.apache.commons.io.IOUtils
import org.w3c.dom.Element

/**
 * Keeps the state of the latest request in fields, so the permission callback can finish a save
 * that execute started.
 */
class WebSquarePlugin : MatrixMobilePlugin() {
    companion object {
        /**
         * Action name matched in execute; any other action is answered with NOT_DEFINED_ACTION.
         */
        const val EXCEL_DOWNLOAD = "excelDownload"
        /**
         * Passed to PermissionHelper and checked again in onRequestPermissionResult to pick out
         * this plugin's storage permission answer.
         */
        private const val PERMISSION_REQUEST = 30010
    }

    /**
     * Assigned in execute from the JSON or XML name. The legacy save path uses it as the target
     * name, openFileView uses it for the mime type and the toast, so it must be set before either
     * runs.
     */
    internal lateinit var fileName: String
    /**
     * Replaced on every execute call; all later success and error reports go to whichever context
     * was stored last.
     */
    private var callbackContext: CallbackContext? = null
    /**
     * Held in a field so onRequestPermissionResult can write the same body after a permission
     * prompt; being lateinit, reading it before a successful response throws.
     */
    internal lateinit var responseBody: ResponseBody
    internal var fileOpen = false
    /**
     * Both permissions are checked and requested together; the legacy save needs every one of them
     * granted.
     */
    private val usesPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Built on first access from engineOptions and reused for every later download.
     */
    internal val retrofitModule: WebsquareRetrofitModule by lazy {
        WebsquareRetrofitModule(engineOptions)
    }

    /**
     * Reports success and shows the completion toast. It only starts a viewer when fileOpen is
     * true. A missing viewer app (ActivityNotFoundException) is reported as an EXCEPTION error
     * instead of success.
     */
    internal suspend fun openFileView(destFile: File?, fileUri: Uri?, fileOpen: Boolean) {
        if (fileOpen) {
            try {
                // The MediaStore path passes a null destFile, so the extension then comes from
                // fileName; for example, "report.xlsx" gives "xlsx" and its registered mime type.
                val mimeType: String? = if (destFile != null) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(destFile.absolutePath))
                } else {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(fileName))
                }
                val intent = Intent(Intent.ACTION_VIEW)
                // From Android N the content URI is used with a read grant for the viewer app;
                // older versions get a file URI built from destFile, which is null on the
                // MediaStore path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setDataAndType(fileUri, mimeType)
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } else {
                    intent.setDataAndType(Uri.fromFile(destFile), mimeType)
                }
                // success is reported only after startActivity returns without throwing.
                pluginActivity.startActivity(intent)
                callbackContext?.success()
                showToast(String.format(pluginActivity.getString(getResourceID("websquare_excel_download_complete", "string")), fileName))
            } catch (e: ActivityNotFoundException) {
                handleException(WebSquarePluginException(CallbackStatus.EXCEPTION, message = e.toString()))
            } catch (e: FileNotFoundException) {
                handleException(WebSquarePluginException(CallbackStatus.EXCEPTION, message = e.toString()))
            }
        } else {
            // Without the open flag, the download is reported complete as soon as the file is
            // written.
            callbackContext?.success()
            showToast(String.format(pluginActivity.getString(getResourceID("websquare_excel_download_complete", "string")), fileName))
        }
    }

    /**
     * Writes the body to Downloads/fileName as an ordinary file, then hands a FileProvider URI to
     * openFileView. It needs the storage permissions checked beforehand.
     */
    internal suspend fun useLegacyStorageProcess(responseBody: ResponseBody, fileOpen: Boolean) {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val dirPath = "${downloadDir.absolutePath}/$fileName"
        val file = File(dirPath)
        // Rejects names that resolve outside Downloads: "../x.xlsx" canonicalises to the parent
        // folder and fails the prefix check. An empty name fails too, because the canonical path
        // equals the folder itself and lacks the trailing separator.
        if (!file.canonicalPath.startsWith(downloadDir.canonicalPath + File.separator)) {
            handleException(WebSquarePluginException(CallbackStatus.INVALID_PARAM))
            return
        }

        withContext(Dispatchers.IO) {
            if (!file.parentFile?.exists()!! && file.parentFile != null) {
                file.parentFile!!.mkdirs()
            }

            // withContext returns only after this child coroutine finishes, so the bytes are fully
            // written before the URI below is built and the viewer is started.
            launch(Dispatchers.IO) {
                FileOutputStream(file).use { output ->
                    IOUtils.write(responseBody.bytes(), output)
                }
            }
        }

        // The authority is the package name plus ".provider"; FileProvider throws unless a
        // provider with that authority is declared for the app.
        val fileUri = FileProvider.getUriForFile(pluginActivity, pluginActivity.applicationContext?.packageName + ".provider", file)
        openFileView(file, fileUri, fileOpen)
    }

    internal fun getCookie(): String? {
        // Cookies the WebView holds for the engine's server URL; null when none are stored.
        return CookieManager.getInstance().getCookie(engineOptions.realServerUrl)
    }

    /**
     * Returns the lowercase extension or null. For example, "a/report.XLSX?v=1" drops the query
     * and gives "xlsx", "data.csv%20x" stops at the percent sign and gives "csv", and
     * "dir.v1/file" gives "v1". It uses the text after the last dot, so a dot in a folder name can
     * be picked up.
     */
    private fun fileExt(path: String): String? {
        var url = path
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"))
        }
        if (url.lastIndexOf(".") == -1) {
            return null
        }

        var ext = url.substring(url.lastIndexOf(".") + 1)
        if (ext.indexOf("%") > -1) {
            ext = ext.substring(0, ext.indexOf("%"))
        }
        if (ext.indexOf("/") > -1) {
            ext = ext.substring(0, ext.indexOf("/"))
        }
        return ext.lowercase(Locale.getDefault())
    }

    /**
     * Reads every data element and copies values keyed "fileName" and "openFile" into
     * excelDownload, overriding what the JSON gave. If a key appears more than once, the last
     * element wins.
     */
    internal fun parseXML(xmlString: String, excelDownload: ExcelDownload) {
        val factory = DocumentBuilderFactory.newInstance()
        val builder = factory.newDocumentBuilder()
        val xmlBytes = xmlString.toByteArray(Charset.defaultCharset())
        val doc = builder.parse(xmlBytes.inputStream())
        val data = doc.getElementsByTagName("data")
        for (i in 0 until data.length) {
            val curNode = data.item(i) as Element
            val hashKey = curNode.getAttribute("hashkey")
            if (hashKey == "fileName") {
                excelDownload.fileName = curNode.getAttribute("value")
            }

            if (hashKey == "openFile") {
                // toBoolean is true only for "true" in any letter case; any other value, including
                // a missing attribute, gives false.
                excelDownload.open = curNode.getAttribute("value").toBoolean()
            }
        }
    }

    /**
     * Toasts must be shown on the main thread, so this switches to Dispatchers.Main whatever the
     * caller's dispatcher is.
     */
    private suspend fun showToast(msg: String) = withContext(Dispatchers.Main) {
        Toast.makeText(pluginContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Plugin exceptions carry their own status and message; anything else is printed and reported
     * as UNKNOWN with its toString.
     */
    internal fun handleException(cause: Throwable) {
        if (cause is WebSquarePluginException) {
            callbackContext?.error(cause.statusModel, cause.errorMessage())
        } else {
            cause.printStackTrace()
            callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
        }
    }

    /**
     * Returns true only when every permission is already held. Otherwise it starts the request and
     * returns false, and the caller stops; the save resumes in onRequestPermissionResult.
     */
    internal fun checkPermission(): Boolean {
        return if (usesPermissions.any { !PermissionHelper.hasPermission(this, it) }) {
            PermissionHelper.requestPermissions(this, PERMISSION_REQUEST, usesPermissions)
            false
        } else {
            true
        }
    }

    /**
     * Always returns true, even for unknown actions; outcomes are delivered through
     * callbackContext, mostly after the launched coroutine finishes.
     */
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        this.callbackContext = callbackContext
        when (action) {
            EXCEL_DOWNLOAD -> {
                matrixMobileScope.launchSafety(Dispatchers.IO, {
                    // A JSON syntax or type mismatch becomes JSON_PARSING_FAILED with the cause
                    // appended, and the coroutine then returns early.
                    val parserResult = runCatching {
                        Gson().fromJson(rawArgs, ExcelDownload::class.java)
                    }.onFailure { e ->
                        handleException(WebSquarePluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED,
                            message = "${CallbackStatus.JSON_PARSING_FAILED.errorMsg} (Reason = $e)"
                        ))
                    }

                    if (parserResult.isFailure) return@launchSafety
                    val excelDownload = parserResult.getOrThrow()

                    // Destructuring takes the first two constructor properties, url and data; both
                    // are required.
                    val (url, data) = excelDownload
                    if (url == null || data == null) {
                        handleException(WebSquarePluginException(CallbackStatus.INVALID_PARAM))
                        return@launchSafety
                    }
                    // Runs before the name check below, so an XML fileName entry can supply a name
                    // that the JSON lacked.
                    parseXML(data, excelDownload)

                    // If neither the JSON nor the XML gave a name, !! throws a
                    // NullPointerException here.
                    fileName = excelDownload.fileName!!

                    val headers = hashMapOf<String, String>(
                        "Content-Type" to "text/plain",
                        "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8"
                    )
                    val cookie = getCookie() ?: CookieManager.getInstance().getCookie("file://") ?: ""
                    headers["Cookie"] = cookie

                    // The raw XML is sent as the single xmlValue parameter, the same text parseXML
                    // just read.
                    val params = "xmlValue=${data}"
                    val fileNameFromXML = excelDownload.fileName
                    fileOpen = excelDownload.open

                    // Strips only one leading slash; for example, "/excel/download.do" becomes
                    // "excel/download.do".
                    retrofitModule.excelDownloadWebSquare(url.removePrefix("/"), headers, params)
                        .catch {
                            handleException(WebSquarePluginException(
                                message = String.format(WebSquarePluginError.EXCEL_DOWNLOAD_FAIL.errorMsg, it.toString()),
                                pluginError = WebSquarePluginError.EXCEL_DOWNLOAD_FAIL
                            ))
                        }.onCompletion {
                            // catch sits upstream of this operator, so errors it handled arrive
                            // here as normal completion; a non-null cause comes from the collector
                            // or from cancellation.
                            if (it != null) {
                                handleException(WebSquarePluginException(
                                    message = String.format(WebSquarePluginError.EXCEL_DOWNLOAD_FAIL.errorMsg, it.toString()),
                                    pluginError = WebSquarePluginError.EXCEL_DOWNLOAD_FAIL
                                ))
                            }
                        }.collect { response ->
                            try {
                                // A non-2xx status is reported as NETWORK_RESPONSE_ERROR with its
                                // code and message, and nothing is saved.
                                if (response.isSuccessful) {
                                    // The save runs in its own launched coroutine, so exceptions
                                    // thrown inside it do not reach the try/catch around this
                                    // block.
                                    launch(Dispatchers.Default) {
                                        // Prefer the name from Content-Disposition, fall back to the one given in the XML
                                        val downloadFileName = try {
                                            // For `attachment; filename="r%20a.xlsx"` this yields
                                            // `r%20a.xlsx`. A missing header or no "filename="
                                            // part throws, and the XML name is used instead. A
                                            // "filename*=" part does not match the prefix.
                                            val header = response.headers()["Content-Disposition"]!!
                                            header.split(";")
                                                .first { it.trim().startsWith("filename=") }
                                                .trim()
                                                .removePrefix("filename=")
                                                .removePrefix("\"")
                                                .removeSuffix("\"")
                                        } catch (e: Exception) {
                                            fileNameFromXML
                                        }
                                        // Turns percent escapes and "+" into characters, so
                                        // "r%20a.xlsx" becomes "r a.xlsx".
                                        val decodedDownloadFileName = URLDecoder.decode(downloadFileName, "UTF-8")
                                        this@WebSquarePlugin.responseBody = response.body()!!

                                        // From Q on, apps still on legacy external storage take
                                        // the permission and file path; others use MediaStore,
                                        // which needs no storage permission for their own
                                        // Downloads entries.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            if (Environment.isExternalStorageLegacy()) {
                                                if (checkPermission()) {
                                                    useLegacyStorageProcess(responseBody, fileOpen)
                                                }
                                            } else {
                                                // Without a content resolver the coroutine ends
                                                // silently, and no callback is sent.
                                                val resolver = pluginActivity.contentResolver ?: return@launch
                                                val contentValues = ContentValues().apply {
                                                    put(MediaStore.MediaColumns.DISPLAY_NAME, decodedDownloadFileName)
                                                    // Stored in the shared Download folder under the
                                                    // name from the response header or XML.
                                                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/")
                                                }

                                                // Reuse an existing download entry with the same name, otherwise insert a new one
                                                var fileUri: Uri? = null
                                                var isExist = false
                                                if (decodedDownloadFileName != null) {
                                                    val projection: Array<String> = arrayOf(
                                                        MediaStore.Downloads._ID,
                                                        MediaStore.Downloads.DISPLAY_NAME
                                                    )
                                                    // The query has no selection, so every Downloads row
                                                    // this app can see is scanned and names are compared
                                                    // in code; the first exact match is reused.
                                                    pluginActivity.applicationContext.contentResolver.query(
                                                        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                                        projection,
                                                        null,
                                                        null,
                                                        null
                                                    )?.use { cursor ->
                                                        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                                                        val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                                                        while (cursor.moveToNext()) {
                                                            val id = cursor.getLong(idColumn)
                                                            val displayName: String? = cursor.getString(displayNameColumn)

                                                            if (decodedDownloadFileName == displayName) {
                                                                fileUri = ContentUris.withAppendedId(
                                                                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                                                    id
                                                                )
                                                                isExist = true
                                                                break
                                                            }
                                                        }
                                                    }
                                                }

                                                if (isExist) {
                                                    withContext(Dispatchers.IO) {
                                                        launch(Dispatchers.IO) {
                                                            // "rwt" truncates the existing entry before writing,
                                                            // so a shorter new file leaves no old bytes behind.
                                                            resolver.openOutputStream(fileUri!!, "rwt").use { op ->
                                                                IOUtils.write(responseBody.bytes(), op)
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // A SQLiteConstraintException is reported and ends
                                                    // the save without opening anything.
                                                    val uri: Uri? = try {
                                                        resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), contentValues)
                                                    } catch (e: SQLiteConstraintException) {
                                                        handleException(WebSquarePluginException(
                                                            CallbackStatus.EXCEPTION,
                                                            message = e.toString()
                                                        ))
                                                        return@launch
                                                    }
                                                    // A null insert result also ends the save with an
                                                    // EXCEPTION error naming the file.
                                                    if (uri == null) {
                                                        handleException(WebSquarePluginException(CallbackStatus.EXCEPTION, message = "MediaStore insert failed: $decodedDownloadFileName"))
                                                        return@launch
                                                    }
                                                    fileUri = uri
                                                    withContext(Dispatchers.IO) {
                                                        launch(Dispatchers.IO) {
                                                            // As in the legacy path, withContext waits for this
                                                            // write to finish before openFileView runs.
                                                            resolver.openOutputStream(fileUri!!)?.use { os ->
                                                                IOUtils.write(responseBody.bytes(), os)
                                                            }
                                                        }
                                                    }
                                                }
                                                // Passes no File, so openFileView takes the mime
                                                // type from fileName and, below N, has no file URI
                                                // to open.
                                                openFileView(null, fileUri, fileOpen)
                                            }
                                        } else {
                                            // Before Q, a missing permission stops here until the
                                            // user answers the prompt.
                                            if (checkPermission()) {
                                                useLegacyStorageProcess(responseBody, fileOpen)
                                            }
                                        }
                                    }
                                } else {
                                    handleException(WebSquarePluginException(
                                        CallbackStatus.NETWORK_RESPONSE_ERROR,
                                        message = "Network Error. code = ${response.code()}, message = ${response.message()}"
                                    ))
                                }
                            } catch (e: Exception) {
                                // Catches only what is thrown while handling this response in the
                                // collector; failures inside the launched save coroutine are not
                                // seen here.
                                handleException(WebSquarePluginException(
                                    CallbackStatus.UNKNOWN,
                                    message = e.toString()
                                ))
                            }
                        }
                }, {
                    handleException(it)
                })
            }
            else -> {
                // The unknown action name is echoed in the error message.
                handleException(WebSquarePluginException(
                    CallbackStatus.NOT_DEFINED_ACTION,
                    message = "Request Action: $action"
                ))
            }
        }

        return true
    }

    /**
     * Continues a legacy save that checkPermission paused, using the responseBody and fileOpen
     * kept from that request.
     */
    override fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Map<String, Boolean>
    ) {
        // Answers to other request codes are ignored, so no callback is sent for them.
        if (requestCode == PERMISSION_REQUEST) {
            // Every requested permission must be granted; a single denial ends the request with
            // NO_PERMISSION.
            if (permissions.values.all { it }) {
                this@WebSquarePlugin.matrixMobileScope.launchSafety(Dispatchers.Default, {
                    useLegacyStorageProcess(responseBody, fileOpen)
                }, {
                    it.printStackTrace()
                    callbackContext?.error(CallbackStatus.UNKNOWN, it.toString())
                })
            } else {
                callbackContext?.error(CallbackStatus.NO_PERMISSION)
            }
        }
    }

    /**
     * Filled by Gson from the action arguments; open and fileName are var so parseXML can
     * overwrite them with the XML values.
     */
    data class ExcelDownload(
        @SerializedName("url") val url: String?,
        @SerializedName("data") val data: String?,
        @SerializedName("open") var open: Boolean = false,
        @SerializedName("fileName") var fileName: String?
    )
}

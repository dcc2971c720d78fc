/*
 * Lists the error codes this WebSquare plugin reports, each pairing a callback status with a
 * message.
 */
package matrix.mobile.plugin.websquare

import matrix.mobile.view.core.CallbackMsg
import matrix.mobile.view.core.CallbackStatusModel

enum class WebSquarePluginError(val statusModel: CallbackStatusModel, val errorMsg: String) {
    /**
     * Uses status code 2100; the %s in the message is where the failure reason goes.
     */
    EXCEL_DOWNLOAD_FAIL(CallbackStatusModel(2100, CallbackMsg.Fail), "Failed to excel download using websquare. (Reason = %s)"),
}

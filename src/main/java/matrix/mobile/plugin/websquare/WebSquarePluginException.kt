/*
 * Wraps a plugin failure in an exception that carries a callback status model and a readable
 * message.
 */
package matrix.mobile.plugin.websquare

import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CallbackStatusModel

class WebSquarePluginException(val callbackStatus: CallbackStatus? = null, val pluginError: WebSquarePluginError? = null, message: String? = null) : Exception(message) {

    /**
     * Uses callbackStatus first, then pluginError; if both are null it uses
     * CallbackStatus.UNKNOWN.
     */
    val statusModel: CallbackStatusModel
        get() = callbackStatus?.statusModel ?: pluginError?.statusModel ?: CallbackStatus.UNKNOWN.statusModel

    /**
     * An explicit message wins over callbackStatus, which wins over pluginError; with none of
     * these it returns "".
     */
    fun errorMessage(): String {
        return message ?: callbackStatus?.errorMsg ?: pluginError?.errorMsg ?: ""
    }
}

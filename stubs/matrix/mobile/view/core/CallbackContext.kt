// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.view.core

/** Made by the host for one call; each result goes to [sendResult], the host's own handler. */
class CallbackContext(private val sendResult: (status: CallbackStatusModel, message: String?) -> Unit) {
    fun success() = sendResult(CallbackStatusModel(0, CallbackMsg.Success), null)

    fun error(statusModel: CallbackStatusModel, message: String) = sendResult(statusModel, message)

    fun error(status: CallbackStatus, message: String) = error(status.statusModel, message)

    fun error(status: CallbackStatus) = error(status.statusModel, status.errorMsg)
}

// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.view.core

enum class CallbackStatus(val statusModel: CallbackStatusModel, val errorMsg: String) {
    UNKNOWN(CallbackStatusModel(1000, CallbackMsg.Fail), "An unknown error occurred."),
    EXCEPTION(CallbackStatusModel(1001, CallbackMsg.Fail), "An exception occurred."),
    INVALID_PARAM(CallbackStatusModel(1002, CallbackMsg.Fail), "A parameter is missing or invalid."),
    JSON_PARSING_FAILED(CallbackStatusModel(1003, CallbackMsg.Fail), "The arguments are not valid JSON."),
    NETWORK_RESPONSE_ERROR(CallbackStatusModel(1004, CallbackMsg.Fail), "The server answered with an error."),
    NOT_DEFINED_ACTION(CallbackStatusModel(1005, CallbackMsg.Fail), "The action is not defined."),
    NO_PERMISSION(CallbackStatusModel(1006, CallbackMsg.Fail), "The permission was not granted."),
}

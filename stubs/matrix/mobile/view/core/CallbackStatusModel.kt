// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.view.core

data class CallbackStatusModel(val code: Int, val msg: CallbackMsg)

// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.utils

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches [block] in [context]; any throwable, from it or a coroutine it launched, goes to [onError]. */
fun CoroutineScope.launchSafety(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    onError: (Throwable) -> Unit
): Job = launch(context + CoroutineExceptionHandler { _, e -> onError(e) }, block = block)

// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.utils

import android.content.res.Resources

object CommonUtils {
    /** "tablet" from a smallest screen width of 600dp, else "phone". */
    val deviceType: String
        get() = if (Resources.getSystem().configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
}

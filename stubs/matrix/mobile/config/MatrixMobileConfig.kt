// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.config

object MatrixMobileConfig {
    /** Seconds. */
    var defaultNetworkTimeout: Long = 30
}

// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.config

import okhttp3.OkHttpClient

/** Set by the host. */
class WebViewEngineOptions(
    var realServerUrl: String? = null,
    var isOffline: Boolean = false,
    var okHttpClientBuilder: OkHttpClient.Builder? = null,
)

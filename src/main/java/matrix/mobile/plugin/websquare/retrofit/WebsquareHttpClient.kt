package matrix.mobile.plugin.websquare.retrofit

import java.util.concurrent.TimeUnit

import matrix.mobile.config.MatrixMobileConfig
import matrix.mobile.utils.CommonUtils

import okhttp3.OkHttpClient

/**
 * isOffline only decides whether the default headers are added.
 */
internal class WebsquareHttpClient(private val isOffline: Boolean) {
    fun getClient(userBuilder: OkHttpClient.Builder?): OkHttpClient {

        // userBuilder가 null이 아니면 사용자가 커스텀한 OkhttpClient.Builder를 사용
        val clientBuilder = userBuilder ?: OkHttpClient.Builder()

        /** --- 일반적인 offline 앱을 사용하는 경우 --- **/
        if (isOffline) {
            // 기본 헤더를 사용하는 인터셉터를 추가한다.
            clientBuilder.addInterceptor { chain ->
                try {
                    // Request customization: add request headers
                    val requestBuilder = chain.request().newBuilder()
                        .addHeader("matrix-mobile-os", "Android")
                        .addHeader("matrix-mobile-devicetype", CommonUtils.deviceType)
                        .addHeader("Connection", "keep-alive")
                        .addHeader("User-Agent", "Edge")
                    val request = requestBuilder.build()
                    chain.proceed(request)
                } catch (e: Exception) {
                    // 실패하면 헤더를 추가하지 않은 원래 요청으로 다시 진행한다.
                    e.printStackTrace()
                    // On any exception, including one thrown by chain.proceed, the request is sent
                    // again as it was, without these headers.
                    val requestBuilder = chain.request().newBuilder()
                    val request = requestBuilder.build()
                    chain.proceed(request)
                }
            }
        }

        /** --- 사용자가 커스텀한 OkhttpClient.Builder를 사용하려는 경우 --- **/
        // userBuilder가 null이 아닌경우 userBuilder에 포함된 설정값으로 진행한다.
        // userBuilder가 null 인 경우 기본 설정값으로 진행한다.
        if (userBuilder == null) {
            // Timeouts are set only for the default builder, so a custom builder keeps its own
            // values. Units are seconds.
            clientBuilder.readTimeout(MatrixMobileConfig.defaultNetworkTimeout, TimeUnit.SECONDS) // http response를 받을 때
            clientBuilder.connectTimeout(MatrixMobileConfig.defaultNetworkTimeout, TimeUnit.SECONDS) // http connection 시도할 때
        }

        return clientBuilder.build()
    }
}

/*
 * Builds one Retrofit client aimed at the engine's server URL and offers the Excel-download POST
 * as a Flow. The lazy Gson feeds the lazy Retrofit service, and each call on the Flow goes through
 * that service.
 */
package matrix.mobile.plugin.websquare.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.utils.addPostfix

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

internal class WebsquareRetrofitModule(private val engineOptions: WebViewEngineOptions) {

    /**
     * Lenient mode lets the converter accept slightly malformed JSON.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .setLenient()
            .create()
    }

    /**
     * Built on first use, so realServerUrl must be non-null by then or the !! throws. The Scalars
     * converter is added first so a String body goes out as plain text rather than as a
     * JSON-quoted string.
     */
    private val websquareRetrofitService: WebsquareRetrofitService by lazy {
        Retrofit.Builder()
            .baseUrl(engineOptions.realServerUrl!!.addPostfix("/"))
            .client(WebsquareHttpClient(engineOptions.isOffline).getClient(engineOptions.okHttpClientBuilder))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(WebsquareRetrofitService::class.java)
    }

    /**
     * The Flow is cold: each collection sends one request on Dispatchers.IO. A non-2xx reply is
     * still emitted as a Response.
     */
    suspend fun excelDownloadWebSquare(path: String, headerMap: Map<String, String>, body: String): Flow<Response<ResponseBody>> = flow {
        emit(websquareRetrofitService.excelDownloadWebSquare(path, headerMap, body))
    }.flowOn(Dispatchers.IO)

}

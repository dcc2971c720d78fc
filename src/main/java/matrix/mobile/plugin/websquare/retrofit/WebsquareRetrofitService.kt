/*
 * Declares the one Retrofit endpoint that posts a raw body to a caller-chosen path.
 */
package matrix.mobile.plugin.websquare.retrofit

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

internal interface WebsquareRetrofitService {

    /**
     * encoded=true keeps slashes in path, so "a/b" stays two segments under the base URL.
     */
    @POST("{path}")
    suspend fun excelDownloadWebSquare(
        @Path("path", encoded = true) path: String,
        @HeaderMap headerMap: Map<String, String>,
        @Body body: String
    ): Response<ResponseBody>

}

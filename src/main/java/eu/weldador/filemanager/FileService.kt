/*
 * Declares Retrofit GET calls for a full URL, with the streaming variant leaving the response body
 * unbuffered for the caller to read.
 */
package eu.weldador.filemanager

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface FileService {

    @GET
    fun downloadFileFromUrl(@Url fileUrl: String): Call<ResponseBody>
    @Streaming
    @GET
    fun downloadFileStreamFromUrl(@Url fileUrl: String): Call<ResponseBody>

}

/*
 * Declares the Retrofit upload endpoint. It sends a multipart POST to putFile/{endpoint}, relative
 * to the base URL, with one file part and an Authorization header, and returns the raw response
 * body.
 */
package net.ralbero.mchat.model.API;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface APIInterface {
    @Multipart
    @POST("putFile/{endpoint}")
    Call<ResponseBody> uploadFile(@Path("endpoint") String endpoint, @Part MultipartBody.Part file, @Header("Authorization") String authorization);
}

/*
 * Retrofit declaration of the GET request for app/version, returning UpdateInfoResponse.
 */
package com.ellavia.uatt2o.update;

import retrofit2.Call;
import retrofit2.http.GET;

public interface UpdateApiService {
    @GET("app/version")
    Call<UpdateInfoResponse> getLatestVersion();
}

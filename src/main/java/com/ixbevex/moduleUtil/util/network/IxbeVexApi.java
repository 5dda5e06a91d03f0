/*
 * Retrofit interface whose two calls each POST a form-encoded body relative to NetworkService's
 * base URL. Login sends the team's two keys and returns tokens. The scan lookup passes its
 * Authorization header through unchanged and sends each map entry as one form field.
 */
package com.ixbevex.moduleUtil.util.network;

import com.google.gson.JsonObject;
import com.ixbevex.moduleUtil.util.network.model.Authorization;
import com.ixbevex.moduleUtil.util.network.model.Response;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The scan server's API: team login, and the lookup of a decoded product.
 */
public interface IxbeVexApi {

    @FormUrlEncoded
    @POST("team/login")
    Call<Response<Authorization>> teamLogin(@Field("apiKey") String apiKey, @Field("secretKey") String secretKey);

    @FormUrlEncoded
    @POST("team/scan")
    Call<Response<JsonObject>> getTeamScanResult(@Header("Authorization") String authorization, @FieldMap Map<String, String> scanKeys);
}

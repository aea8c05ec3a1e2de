/*
 * Declares three Retrofit endpoints, each as an RxJava Observable that performs the request when
 * subscribed. Two are form-encoded POSTs whose fields carry device and push data; one is a GET
 * listing with offset and limit query parameters. Every method takes a header map built by the
 * caller, so header values are read at call time.
 */
package com.gardevex.app.data.api;

import com.gardevex.app.data.model.Girl;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CindyAPI {

    @FormUrlEncoded
    @POST("api/install")
    Observable<JSONObject> register(@Field("deviceid") String id, @Field("device") String device,
                                    @Field("device_model") String model, @Field("platform") String platform,
                                    @Field("platform_version") String ver, @Field("referer") String referer,
                                    @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @POST("api/push_subscribe")
    Observable<JSONObject> subscribePush(@Field("pushtoken") String pushToken, @Field("deviceid") String id,
                                         @HeaderMap Map<String, String> headers);

    /**
     * Each list element is read into Girl through the Gson instance configured with underscore
     * field naming.
     */
    @GET("api/girls")
    Observable<List<Girl>> girls(@Query("offset") int offset, @Query("limit") int limit,
                                 @HeaderMap Map<String, String> headers);
}

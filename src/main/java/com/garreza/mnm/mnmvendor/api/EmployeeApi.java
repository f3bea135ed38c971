/*
 * Retrofit interface declaring POST endpoints, each returning a Call<JsonObject>, which
 * RestApi.createService turns into a service. All but getHubLocator send a JsonObject as the
 * request body; callers enqueue the call and read the "status" and "data" fields of the reply.
 */
package com.garreza.mnm.mnmvendor.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface EmployeeApi {

    @POST("emp/checkemployee")
    Call<JsonObject> check(@Body JsonObject requestObject);

    @POST("emp/login")
    Call<JsonObject> login(@Body JsonObject requestObject);

    @POST("emp/getnotifications")
    Call<JsonObject> getNotification(@Body JsonObject requestObject);

    @POST("emp/updateprofile")
    Call<JsonObject> updateprofile(@Body JsonObject requestObject);

    @POST("emp/getreviews")
    Call<JsonObject> getReviews(@Body JsonObject requestObject);

    @POST("emp/getprofile")
    Call<JsonObject> getprofile(@Body JsonObject requestObject);

    @POST("emp/getorders")
    Call<JsonObject> getorders(@Body JsonObject requestObject);

    @POST("emp/getpassbook")
    Call<JsonObject> getPassbook(@Body JsonObject requestObject);

    /**
     * Sends no body and uses the usr/ path instead of emp/.
     */
    @POST("usr/gethub")
    Call<JsonObject> getHubLocator();

    @POST("emp/gettask")
    Call<JsonObject> gettask(@Body JsonObject requestObject);

    /**
     * Posts to emp/getorder (singular), a different endpoint from emp/getorders used for the order
     * list.
     */
    @POST("emp/getorder")
    Call<JsonObject> getPackages(@Body JsonObject requestObject);

    @POST("emp/updateorder")
    Call<JsonObject> updateorder(@Body JsonObject requestObject);

    @POST("emp/updatestatus")
    Call<JsonObject> updatestatus(@Body JsonObject requestObject);
}

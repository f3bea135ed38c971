package com.garreza.mnm.mnmvendor.api;

import android.content.Context;

import com.garreza.mnm.mnmvendor.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services on the API's base URL. The system property mnm.base_url, when set,
 * points the app at another server instead of Constants.BASE_URL.
 */
public class RestApi {

    /**
     * A new Retrofit is built on each call, so mnm.base_url is read again every time. Retrofit
     * rejects a base URL whose path does not end in '/', so the property value needs that too.
     */
    public static <S> S createService(Class<S> serviceClass, Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("mnm.base_url", Constants.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}

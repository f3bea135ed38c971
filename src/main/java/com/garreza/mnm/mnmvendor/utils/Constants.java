/*
 * Holds app-wide strings: the server base addresses for API calls and images, plus
 * SharedPreferences file and key names.
 */
package com.garreza.mnm.mnmvendor.utils;

public class Constants {


    public static final String BASE_URL = "https://vendor-api.example/mnm/index.php/";
    public static final String BASE_IMAGE_URL = "https://vendor-api.example/mnm/";
    public static final String SHARED_PREFERENCE_NAME = "_shared";
    public static final String USER_PREFERENCE_NAME = "_user";
    public static final String SHARED_CART = "_cart";


}

/*
 * Keeps the signed-in user as one JSON string under a single key in a private SharedPreferences
 * file. updateUser stores whatever string it is given, getUser parses that string back into a
 * JsonObject, and removeUser deletes the key. Nothing is checked when writing, so an invalid value
 * only shows up later as a null from getUser.
 */
package com.garreza.mnm.mnmvendor.api.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garreza.mnm.mnmvendor.utils.Constants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class User {

    public static JsonObject getUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Null here means no user has been saved yet, or the user was removed.
        String mobile = sharedPreferences.getString(Constants.USER_PREFERENCE_NAME, null);
        JsonObject users = null;
        if (null != mobile) {
            try {
                JsonParser parser = new JsonParser(); //from gson
                JsonElement element = parser.parse(mobile);
                // Parse errors and non-object JSON such as an array both end in the catch, so the
                // method returns null.
                users = element.getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    public static boolean updateUser(Context context, String data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.USER_PREFERENCE_NAME, data);
        // commit writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }

    public static boolean removeUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(Constants.USER_PREFERENCE_NAME);
        return editor.commit();
    }
}

/*
 * Keeps each module's forum credentials in the private "forum" SharedPreferences file, keyed by
 * the module id of the account passed in, so accounts of different modules never share a value.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumAccount;

/**
 * The user name and password stored for each forum module; null clears them.
 */
public class Preferences {
    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    public String getForumUserName(ForumAccount account) {
        // For module 1 the key is "user_name_1". The result is null when nothing is stored.
        return preferences.getString("user_name_" + account.moduleId, null);
    }

    public String getForumPassword(ForumAccount account) {
        return preferences.getString("password_" + account.moduleId, null);
    }

    public void setForumUserName(ForumAccount account, String value) {
        // apply() updates memory at once and writes to disk in the background, so a get right
        // after this sees the new value.
        preferences.edit().putString("user_name_" + account.moduleId, value).apply();
    }

    public void setForumPassword(ForumAccount account, String value) {
        preferences.edit().putString("password_" + account.moduleId, value).apply();
    }
}

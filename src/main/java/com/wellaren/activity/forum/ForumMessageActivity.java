package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen that the account screen starts; its title comes from the manifest.
 */
public class ForumMessageActivity extends AppCompatActivity {
}

/*
 * Builds the app-wide services once, at process start, and keeps them in public fields that
 * screens reach by casting getApplicationContext().
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.wellaren.service.ForumManager;

public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public ForumManager forumManager;
    public Preferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        configManager = new ConfigManager(this);
        preferences = new Preferences(this);
        // ForumManager keeps this Config object itself, so configManager must exist first. Later
        // changes to that config are seen by the next forum call.
        forumManager = new ForumManager(configManager.config);
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment()
                .setNativeCodeDisabled(true).build());
    }
}

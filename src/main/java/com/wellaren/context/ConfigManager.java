/*
 * Loads the raw config resource as Java properties once, copies the two colour settings and turns
 * every "module.<id>" key into a Module keyed by its numeric id. A read failure is only logged,
 * which leaves the colours null and no modules.
 */
package com.wellaren.context;

import android.content.Context;

import com.handball.training.and.skills.R;
import com.wellaren.util.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads the app's settings from res/raw/config.properties.
 */
public class ConfigManager {
    public final Config config = new Config();

    public ConfigManager(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getResources().openRawResource(R.raw.config)) {
            properties.load(in);
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
        config.PrimaryBgColor = properties.getProperty("PrimaryBgColor");
        config.ActionBarBgColor = properties.getProperty("ActionBarBgColor");
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("module.")) {
                String[] value = properties.getProperty(key).split(",", 2);
                Module module = new Module();
                // The id is the text after "module.", so "module.1" yields 1.
                module.id = Long.parseLong(key.substring("module.".length()));
                module.title = value[0];
                module.forumUrl = value[1];
                config.modules.put(module.id, module);
            }
        }
    }

    /**
     * The values stay mutable after loading. The tests rewrite a module's forumUrl and the colours
     * before starting screens.
     */
    public static class Config {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        /** The forum modules by id. */
        public final Map<Long, Module> modules = new TreeMap<>();
    }

    public static class Module {
        public long id;
        public String title;
        public String forumUrl;
    }
}

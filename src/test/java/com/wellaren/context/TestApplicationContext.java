/*
 * Robolectric uses a class named Test plus the application's class name, in the same package, in
 * place of the application, so every test runs with this one.
 */
package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's host part: SoLoader finds no native library directory there, so it runs in its
 * test mode before the real onCreate.
 */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}

package com.evrovan.health.testing;

import android.content.Context;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.config.ConfigProviderImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The app keeps its database (AppDatabase) and the loaded config (ConfigProviderImpl.cachedConfig)
 * in statics, which outlive one Robolectric test. This gives each test an empty database file
 * opened the way the app opens it, and forgets the loaded config.
 */
public final class FreshDatabase {
    private FreshDatabase() {
    }

    public static void open() {
        try {
            Context app = RuntimeEnvironment.getApplication();
            app.deleteDatabase("sogouhealth.db");
            Constructor<AppDatabase> ctor = AppDatabase.class.getDeclaredConstructor(Context.class);
            ctor.setAccessible(true);
            Field instance = Class.forName(AppDatabase.class.getName() + "$InstanceHolder")
                    .getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, ctor.newInstance(app));
            ConfigProviderImpl.cachedConfig = null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

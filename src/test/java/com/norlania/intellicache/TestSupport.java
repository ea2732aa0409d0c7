package com.norlania.intellicache;

import static org.junit.Assert.assertFalse;

import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.prefetcher.Loader;
import com.norlania.intellicache.prefetcher.Prefetcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.robolectric.shadows.ShadowLooper;

public final class TestSupport {
    private TestSupport() {
    }

    /** Robolectric gives each test a new application; the singleton must not keep the last one. */
    public static void resetDatabase() throws Exception {
        Field instance = Database.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Waits for the running Loader threads and runs the callbacks they posted to the main thread. */
    public static void joinLoaders(Prefetcher prefetcher) throws Exception {
        Map<String, Loader> tasks = field(prefetcher, "tasks");
        for (Loader loader : new ArrayList<>(tasks.values())) {
            loader.join(20000);
            assertFalse(loader.isAlive());
        }
        ShadowLooper.idleMainLooper();
    }
}

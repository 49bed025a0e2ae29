package it.brivira.rungpstracker;

import java.lang.reflect.Field;

/** Drops the app's process-wide singletons, which outlive a test, so the next use builds them anew. */
final class FreshAppState {

    private FreshAppState() {
    }

    static void clear(Class<?>... singletons) throws Exception {
        for (Class<?> single : singletons) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}

package uk.co.galnorio.thermaq;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Robolectric makes a new Application for each test but keeps the app's singletons, and the
 * previous test's onTerminate has closed its SensorManager: each test starts from new ones.
 */
final class FreshApp {

    static void reset() throws Exception {
        ThermaLib.close();
        clear(TL.class, "INSTANCE");
        clear(SensorManager.class, "INSTANCE");
        clear(AlarmTone.class, "ourInstance");
        // The alert manager keeps the first Application it was given: make it for this one, as
        // the app's start does.
        clear(AlertManager.class, "ourInstance");
        AlertManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}

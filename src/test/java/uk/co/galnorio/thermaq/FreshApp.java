package uk.co.galnorio.thermaq;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.galnorio.thermalib.SimulatedDevice;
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

    /** A simulated device (the simulated transport added) whose sensors read a steady 20 and 30 °C. */
    static SimulatedDevice steadySimulator(Context context) {
        TL.get(context).setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, ThermaLib.Transport.WS_THERMACLOUD, ThermaLib.Transport.SIMULATED));
        SimulatedDevice device = (SimulatedDevice) TL.get(context).createDevice(context, null, ThermaLib.Transport.SIMULATED);
        device.getSensorParameters(0).randomVariation = 0f;
        device.getSensorParameters(1).randomVariation = 0f;
        return device;
    }

    /** The texts of every TextView with this id under the view. */
    static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}

/*
 * Creates one shared ThermaLib on the first request and limits it to the flavour's supported
 * transports. Synchronisation stops two concurrent first calls from creating two instances.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;

import java.util.Arrays;

import uk.co.galnorio.thermalib.ThermaLib;

class TL {

    private static ThermaLib INSTANCE = null;

    static synchronized ThermaLib get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = ThermaLib.instance(context);
            INSTANCE.setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
        }
        return INSTANCE;
    }
}

/*
 * Saves a sensor's chart under the given name, then closes the persistor it obtained.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;

class Persist
{
	static void persistSensorHistory(Context context, SensorInfo sensorInfo, String name)
	{
		DataPersistor dataPersistor = DataPersistor.instance(context);
		dataPersistor.saveSensorChart(sensorInfo, name);
		dataPersistor.close();
	}
}

/*
 * Builds a bit mask of the device settings that differ from a cloud copy of them, one bit per
 * setting, so several changes combine with OR. computeFlags compares units, intervals and the
 * second sensor's enabled state, and checks the name of each sensor the device reports through
 * computeNameFlagForSensor. toString turns a mask into text with a yes or no line per flag.
 */
package uk.co.galnorio.thermaq;

import uk.co.galnorio.thermalib.CloudDeviceSettings;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

/**
 * Values used to notify the cloud subsystem which settings have changed on the Client end.
 */
class SettingsChangeFlags
{
    ////////////////////////////////////////////////////////////////////////////
    //
    // On/Off flags marking which device settings differ from the cloud settings.
    protected static final int CHG_MAXMIN                   = (1 << 1);			// 00000010b 2
    protected static final int CHG_MEASUREMENT_INTERVAL		= (1 << 2);			// 00000100b 4
    protected static final int CHG_TRANSMISSION_INTERVAL    = (1 << 3);			// 00001000b 8
    protected static final int CHG_UNITS                    = (1 << 4);			// 00010000b 16
    protected static final int CHG_SENSOR1_NAME             = (1 << 5);			// 00100000b 32
    protected static final int CHG_SENSOR2_NAME             = (1 << 6);			// 01000000b 64
    protected static final int CHG_SENSOR2_ENABLED          = (1 << 7);			// 10000000b 128

    /**
     * Each bit is set where the cloud value differs from the device. A null cloudDeviceSettings fails
     * the instanceof test, and 0 is returned.
     */
    static int computeFlags( Device device, CloudDeviceSettings cloudDeviceSettings )
    {
        // device must not be null, since it is read without a check. Example: different units and
        // a different first sensor name give 16 | 32 = 48.
        int flags = 0;
        if( cloudDeviceSettings instanceof CloudDeviceSettings )
        {
            if( cloudDeviceSettings.getDisplayUnit() != device.getUnit() )
                flags |= CHG_UNITS;

            if( cloudDeviceSettings.getTransmissionInterval() != device.getTransmissionInterval() )
                flags |= CHG_TRANSMISSION_INTERVAL;

            if( cloudDeviceSettings.getMeasurementInterval() != device.getMeasurementInterval() )
                flags |= CHG_MEASUREMENT_INTERVAL;

            // Sensor indices are zero-based, so index 1 is the second sensor and sets the SENSOR2
            // flag.
            if( cloudDeviceSettings.isSensorEnabled( 1 ) != device.isSensorEnabled( 1 ) )
                flags |= CHG_SENSOR2_ENABLED;

            // Name checks run only for sensors the device has, so a one-sensor device never sets
            // CHG_SENSOR2_NAME.
            int sensorCount = device.getSensors().size();
            if( sensorCount > 0 )
                flags |= computeNameFlagForSensor( device, cloudDeviceSettings, 0, CHG_SENSOR1_NAME );

            if( sensorCount > 1 )
                flags |= computeNameFlagForSensor( device, cloudDeviceSettings, 1, CHG_SENSOR2_NAME );
        }
        return flags;
    }

    private static int computeNameFlagForSensor( Device device, CloudDeviceSettings cloudDeviceSettings, int sensorIndex, int flag )
    {
        int ret = 0;
        String oldSensorName = null;
        String newSensorName = null;

        Sensor sensor = device.getSensor( sensorIndex );
        if( sensor != null )
            newSensorName = sensor.getName();

        if( cloudDeviceSettings != null )
            oldSensorName = cloudDeviceSettings.getSensorName( sensorIndex );

        // The flag is set when exactly one name is null or when both are set and differ; two null
        // names count as equal, so "a" against null sets it but null against null does not.
        if( oldSensorName != null && !oldSensorName.equals( newSensorName ) ||
                newSensorName != null && !newSensorName.equals( oldSensorName ) )
            ret = flag;

        return ret;
    }

    static String toString( int flags )
    {
        // Builds the text as a header line followed by one line per flag, each ending in a
        // newline.
        return new StringBuffer()
                .append( "Settings Change Flags\n" )
                .append( "Units: " ).append( yesNoForBit( flags, CHG_UNITS ) ).append( "\n" )
                .append( "Measurement Interval: " ).append( yesNoForBit( flags, CHG_MEASUREMENT_INTERVAL ) ).append( "\n" )
                .append( "Transmission Interval: " ).append( yesNoForBit( flags, CHG_TRANSMISSION_INTERVAL ) ).append( "\n" )
                .append( "Sen 1 Name: " ).append( yesNoForBit( flags, CHG_SENSOR1_NAME ) ).append( "\n" )
                .append( "Sen 2 Name: " ).append( yesNoForBit( flags, CHG_SENSOR2_NAME ) ).append( "\n" )
                .append( "Sen 2 Enabled: " ).append( yesNoForBit( flags, CHG_SENSOR2_ENABLED ) ).append( "\n" )
                .toString();
    }

    private static String yesNoForBit( int bits, int bit )
    {
        // Tests a single bit: with flags 48, CHG_UNITS (16) gives yes and CHG_SENSOR2_ENABLED
        // (128) gives no.
        return ( (bits & bit) != 0 )
                ? "yes"
                : "no";
    }

    /**
     * Returns NO_VALUE for a disabled alarm, otherwise the value unchanged.
     */
    private static float convertAlarmValue( boolean enabled, float value )
    {
        float ans = Sensor.NO_VALUE;
        if( enabled )
            ans = value;

        return ans;
    }
}

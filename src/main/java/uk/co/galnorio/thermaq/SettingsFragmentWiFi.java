/*
 * Settings page built on the WiFi settings layout that also reports which device settings differ
 * from the device's remote copy.
 */
package uk.co.galnorio.thermaq;

import uk.co.galnorio.thermalib.CloudDeviceSettings;
import uk.co.galnorio.thermalib.Device;

public class SettingsFragmentWiFi extends SettingsFragment
{
    private final static String TAG = "RemoteSettings";
    private CloudDeviceSettings mRemoteSettings;

    public SettingsFragmentWiFi()
    {
        super( R.layout.fragment_settings_wifi );
    }

    static SettingsFragmentWiFi newInstance()
    {
        return new SettingsFragmentWiFi();
    }

    @Override
    protected int computeChangeFlags()
    {
        // Returns 0, meaning no changes, unless a sensor, its device and that device's remote
        // settings all exist; then SettingsChangeFlags builds the mask.
        int flags = 0;
        SensorInfo sensorInfo = getSensorInfo();
        if( sensorInfo != null )
        {
            Device device = sensorInfo.getDevice();
            if( device != null )
            {
                CloudDeviceSettings remoteSettings = device.getRemoteSettings();
                if( remoteSettings != null )
                    flags = SettingsChangeFlags.computeFlags( device, remoteSettings );
            }
        }
        return flags;
    }
}

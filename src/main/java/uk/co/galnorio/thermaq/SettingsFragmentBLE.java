/*
 * Supplies the BLE settings layout to SettingsFragment; newInstance just calls the no-argument
 * constructor.
 */
package uk.co.galnorio.thermaq;

public class SettingsFragmentBLE extends SettingsFragment
{
    public SettingsFragmentBLE()
    {
        super( R.layout.fragment_settings_ble );
    }

    static SettingsFragmentBLE newInstance()
    {
        return new SettingsFragmentBLE();
    }
}

/*
 * Supplies the simulated-device settings layout to SettingsFragment; newInstance just calls the
 * no-argument constructor.
 */
package uk.co.galnorio.thermaq;

public class SettingsFragmentSimulator extends SettingsFragment
{
    public SettingsFragmentSimulator()
    {
        super( R.layout.fragment_settings_simulated );
    }

    static SettingsFragmentSimulator newInstance()
    {
        return new SettingsFragmentSimulator();
    }
}

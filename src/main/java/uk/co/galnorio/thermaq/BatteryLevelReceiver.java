/*
 * Callback that receives a battery level as a percentage.
 */
package uk.co.galnorio.thermaq;

interface BatteryLevelReceiver
{
    void onBatteryLevelReceived(int levelPercent);
}

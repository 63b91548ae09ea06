/*
 * Holds one thermometer reading with the high and low alarm limits that went with it; all fields
 * are final and set by the constructor. copy builds an equal new instance, and toString shows the
 * timestamp and value but not the limits.
 */
package uk.co.galnorio.thermaq;

/**
 * Encapsulates an individual event from a thermometer.
 */
class SensorReading extends SensorEvent
{
    private final float mValue;
    private final float mHighAlarm;
    private final float mLowAlarm;

    SensorReading( long timestampMilliseconds, float readingValue, float highAlarm, float lowAlarm )
    {
        super( timestampMilliseconds, Type.READING );
        mValue = readingValue;
        mHighAlarm = highAlarm;
        mLowAlarm = lowAlarm;
    }

    float getHighAlarm()
    {
        return mHighAlarm;
    }

    float getLowAlarm()
    {
        return mLowAlarm;
    }

    float getValue()
    {
        return mValue;
    }

    @Override
    public String toString()
    {
        return "SensorReading{" +
                "mTimestampMilliseconds=" + getTimestampMillis() + "'" +
                ", mValue=" + mValue +
                '}';
    }

    @Override
    protected SensorEvent copy()
    {
        return new SensorReading( mTimestampMilliseconds, mValue, mHighAlarm, mLowAlarm );
    }
}

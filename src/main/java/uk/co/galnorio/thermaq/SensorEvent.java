/*
 * Base for sensor events that carry a timestamp in milliseconds and a type, either a checkpoint or
 * a reading, both fixed at construction. Subclasses give the data of each kind and supply copy.
 */
package uk.co.galnorio.thermaq;

abstract class SensorEvent {
    SensorEvent(long timestampMilliseconds, Type type) {
        mTimestampMilliseconds = timestampMilliseconds;
        mType = type;
    }

    long getTimestampMillis() {
        return mTimestampMilliseconds;
    }

    final boolean isReading() {
        return mType == Type.READING;
    }

    final Type getType() {
        return mType;
    }

    /**
     * Each subclass returns a new event of its own kind, with the same timestamp and type.
     */
    protected abstract SensorEvent copy();

    enum Type { CHECKPOINT, READING }

    final protected long mTimestampMilliseconds;
    final protected Type mType;
}

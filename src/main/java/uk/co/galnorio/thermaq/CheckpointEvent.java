/*
 * A CHECKPOINT sensor event holding only a timestamp, whose copy is a new event with the same
 * time.
 */
package uk.co.galnorio.thermaq;

class CheckpointEvent extends SensorEvent {

    CheckpointEvent(long timestampMillis) {
        super(timestampMillis, Type.CHECKPOINT);
    }

    @Override
    protected SensorEvent copy() {
        return new CheckpointEvent(mTimestampMilliseconds);
    }

}

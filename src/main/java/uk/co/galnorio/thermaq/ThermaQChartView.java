/*
 * Defines a chart that can draw live sensor events or saved readings in a chosen unit. Its
 * Delegate reports whether drawing is enabled and is told when memory runs out.
 */
package uk.co.galnorio.thermaq;

import java.util.List;

import uk.co.galnorio.thermalib.Device;

interface ThermaQChartView {

    void setShowTimeOfDayOnAxis(boolean hasTimeAttribute);

    void reset();

    void setDelegate(Delegate delegate);

    void draw(List<SensorEvent> readings, boolean animate);

    void drawSaved(List<SavedSensorReading> readings, Device.Unit deviceUnit);

    void setUnit(Device.Unit unit);

    Device.Unit getUnit();

    interface Delegate {

        boolean isChartDrawingEnabled();

        void outOfMemory();
    }
}

/*
 * Text view that shows which transport a device uses, only when the app supports more than one
 * transport. setFromDevice maps Bluetooth LE, cloud and simulated transports to labels. It hides
 * the view (GONE) for a null device, a single supported transport or any other transport value.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermaq.util.FontTextView;

/**
 * Indicates the transport type of a device when multiple transport types are supported
 */
class DeviceTypeIndicator extends FontTextView {
    public DeviceTypeIndicator(Context context) {
        super(context);
        init();
    }

    public DeviceTypeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeviceTypeIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every constructor sets the same id and placeholder text; the placeholder stays until
        // setFromDevice replaces it.
        setId(R.id.deviceTypeIndicator);
        setText("DevType");
    }

    void setFromDevice(Device device) {
        String type = null;

        if (TL.get(getContext()).getSupportedTransports().size() > 1
                && device != null)
        {
            switch (device.getTransportType()) {
                case ThermaLib.Transport.BLUETOOTH_LE:
                    type = "Bluetooth";
                    break;

                case ThermaLib.Transport.WS_THERMACLOUD:
                    // The non-breaking hyphen keeps the label from wrapping at the hyphen.
                    type = "Wi\u2011Fi";
                    break;
                case ThermaLib.Transport.SIMULATED:
                    type = "Simulated";
                    break;

            }
        }

        if (type != null) {
            setText(type);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
}

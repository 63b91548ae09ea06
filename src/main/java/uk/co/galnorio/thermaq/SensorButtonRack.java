/*
 * A horizontal bar that inflates one layout holding every button, then shows and enables only the
 * buttons for the mode given in its rackMode attribute. Every constructor calls init; all but the
 * four-argument one pass the sensor-page button rack style as the default style. Buttons outside
 * the chosen mode keep whatever visibility and enabled state the layout gives them.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A layout containing different sets of buttons for either the sensor page, the current chart
 * page, or the chart page to view saved charts.
 */
public class SensorButtonRack extends LinearLayout {

    public SensorButtonRack(Context context) {
        super(context);
        init(context, null, 0, R.style.SensorPageButtonRack);
    }

    public SensorButtonRack(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, R.style.SensorPageButtonRack);
    }

    public SensorButtonRack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, R.style.SensorPageButtonRack);
    }

    /**
     * Only this constructor, which needs API 21, passes the caller's default style resource
     * instead of the sensor-page style.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SensorButtonRack(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets the orientation, inflates the buttons into this view, then reads the mode, so the
     * buttons exist before they are looked up.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.sensor_page_button_rack, this);
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SensorButtonRack, defStyleAttr, defStyleRes);
        // When the rack mode is missing, the sensor-page mode is used.
        int mode = ta.getInt(R.styleable.SensorButtonRack_rackMode, MODE_SENSOR);
        int[] enabledButtonIds;
        // Any mode value other than 1 or 2 falls to the default and shows the sensor-page buttons;
        // a value of 5 shows the chart and alarm-set buttons.
        switch (mode) {
            case MODE_SENSOR:
            default:
                enabledButtonIds = new int[] { R.id.chartButton, R.id.alarmSetButton };
                break;
            case MODE_CURRENT_CHART:
                enabledButtonIds = new int[] { R.id.sensorButton, R.id.newButton, R.id.saveButton };
                break;
            case MODE_SAVED_CHART:
                enabledButtonIds = new int[] { R.id.deleteButton, R.id.emailButton };
                break;
        }
        // The attribute array is recycled once the mode is read, as TypedArray requires.
        ta.recycle();
        enableButtonsForMode(enabledButtonIds);
    }

    /**
     * The rackMode values handled in init; 0 is also the value used when the attribute is missing.
     */
    private static final int MODE_SENSOR = 0;
    private static final int MODE_CURRENT_CHART = 1;
    private static final int MODE_SAVED_CHART = 2;

    /**
     * Makes each listed button visible and enabled; any id not found in the inflated layout is
     * skipped.
     */
    private void enableButtonsForMode(int[] buttonIds) {
        for (int id : buttonIds) {
            View button = findViewById(id);
            if (button != null) {
                button.setVisibility(VISIBLE);
                button.setEnabled(true);
            }
        }
    }
}

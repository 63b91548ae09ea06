/*
 * Renders one sensor's reading as a square view built from the inflated reading_view layout.
 * update(SensorInfo) works out a Sensor.State from the device's connection and the sensor, then
 * picks one of three visibility presets: the reading, a progress wheel, or a state description. It
 * then sets the background disc from the alert state and re-tests the battery-warning alternator.
 * onMeasure squares the view and derives every text size from its side. mReadingTextLength,
 * written by showReadings, selects a smaller ratio for readings longer than 5 characters. The
 * background drawables are static, so they are created once and shared by every instance.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

/**
 * Displays a sensor reading for a given Sensor object.
 * <p/>
 * The sensor reading can be presented in different ways depending on the
 * following scenarios:
 * <ol>
 * <li>in a connecting state (the sensor object is in a connecting state), in which
 * case the reading value is replaced by a progress animation
 * <li>in an error state (such as a fault or a disconnected device):
 * the reading value is replaced by a description of the state
 * <li>in a normal state: the reading is displayed and the background reflects the alert
 * state of the sensor
 */
public class ReadingView extends RelativeLayout {
    private static final String TAG = "ReadingView";

    /**
     * Resource id of the disc used by getDrawableForState when the alert state matches none of its
     * explicit cases.
     */
    private static int resStatusDrawable = R.drawable.reading_status_disc;
    /**
     * Shared by all instances and filled lazily by getDrawables, which uses HighAlertDrawable
     * being null as the sign that none exist yet.
     */
    private static Drawable NormalDrawable;
    private static Drawable StatusDrawable;
    private static Drawable HighAlertDrawable;
    private static Drawable LowAlertDrawable;
    private static Drawable WarningDrawable;

    private ImageView mBackgroundImageView;
    private View mProgressBar;
    private TextView mReadingTextView;
    private TextView mStateDescription;
    private TextView mUnitsTextView;
    private View mBatteryWarningView;
    private View mHideableViews;
    private Sensor mSensor;
    private Device mDevice;
    /**
     * Character count of the last formatted reading; showReadings and onMeasure both compare it
     * against 5.
     */
    private int mReadingTextLength = 0;
    /**
     * Sizes in pixels; these defaults hold only until onMeasure first computes them from the
     * measured side.
     */
    private float mReadingTextSize = 20;
    private float mUnitTextSize = 10;
    private float mStateDescriptionTextSize = 10;
    /**
     * Auto-scale bounds handed to Util.formatCelsiusInUnits; update overwrites them from the
     * device whenever it has one.
     */
    private float mAutoScaleHigh = 1000.0f;
    private float mAutoScaleLow = -200.0f;
    /**
     * Built once in setupBatteryWarning and re-tested at the end of every update.
     */
    private ViewAlternator mBatteryWarning;


    public ReadingView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ReadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ReadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The order is required: the layout must be inflated before findViews can look up its
     * children. setupBatteryWarning captures mHideableViews and mBatteryWarningView, so it needs
     * findViews first, and setTextSizes needs the text views.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        View.inflate(context, R.layout.reading_view, this);

        findViews();

        // Fill the batteryWarning object
        setupBatteryWarning();

        setTextSizes();
    }

    private void setupBatteryWarning() {
            // The test returns true only for a connected device whose battery level is LOW or
            // CRITICAL. As a side effect it sets the warning icon's image level to 0 for LOW and 1
            // for CRITICAL. Any other level leaves the icon unchanged.
            mBatteryWarning = ViewAlternator.make(1, 4, mHideableViews, mBatteryWarningView, new ViewAlternator.Test() {
                @Override
                public boolean shouldAlternate() {
                    if (mDevice == null) {
                        return false;
                    }

                    // The icon level is updated before the connection check, so it already matches
                    // the battery level when the device reconnects.
                    if (mDevice.getBatteryWarningLevel() == Device.BatteryWarningLevel.LOW) {
                        ((ImageView)mBatteryWarningView.findViewById(R.id.bat_warn_level)).setImageLevel(0);
                    } else if (mDevice.getBatteryWarningLevel() == Device.BatteryWarningLevel.CRITICAL) {
                        ((ImageView)mBatteryWarningView.findViewById(R.id.bat_warn_level)).setImageLevel(1);
                    }

                    return mDevice != null && mDevice.getConnectionState() == Device.ConnectionState.CONNECTED && (
                            mDevice.getBatteryWarningLevel() == Device.BatteryWarningLevel.LOW ||
                                    mDevice.getBatteryWarningLevel() == Device.BatteryWarningLevel.CRITICAL
                    );
                }
            });
    }

    private void testBatteryWarning() {
        if (mBatteryWarning != null) {
            mBatteryWarning.test();
        }
    }

    /**
     * Applies the current pixel sizes; it is called from init with the defaults and from onMeasure
     * after the sizes are recomputed.
     */
    private void setTextSizes() {
        // Set the reading text size
        mReadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mReadingTextSize);
        mUnitsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mUnitTextSize);
        mStateDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStateDescriptionTextSize);

        // Set padding used for centering text
        mReadingTextView.setPadding(0, 0, 0, 0);
        mUnitsTextView.setPadding(0, 0, 0, 0);
    }

    private void findViews() {
        mBackgroundImageView = findViewById(R.id.backgroundImage);
        mReadingTextView = findViewById(R.id.readingValue);
        mUnitsTextView = findViewById(R.id.readingUnits);
        mProgressBar = findViewById(R.id.progressWheel);
        mStateDescription = findViewById(R.id.stateDescription);
        mHideableViews = findViewById(R.id.hideableViews);
        mBatteryWarningView = findViewById(R.id.batteryWarningImage);

        // Ensure the progress bar is hidden by default
        setShowProgressBar(false);
    }

    /**
     * The units text shares the reading value's visibility. The battery-warning and hideable views
     * are not touched here and are left to the alternator.
     */
    private void setVisibilities(VisibilityStates visStates) {
        setVisibility(mBackgroundImageView, visStates.background);
        setVisibility(mProgressBar, visStates.progressBar);
        setVisibility(mReadingTextView, visStates.readingValue);
        setVisibility(mUnitsTextView, visStates.readingValue);
        setVisibility(mStateDescription, visStates.stateDescription);
    }

    /**
     * The constructor arguments follow the order progressBar, stateDescription, readingValue,
     * background. For example, Connecting shows only the progress wheel and uses INVISIBLE for the
     * rest, which keeps their space in the layout, while the other presets use GONE.
     */
    private enum VisibilityStates {
        Connecting(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE),
        ReadingValue(GONE, GONE, VISIBLE, VISIBLE),
        ErrorState(GONE, VISIBLE, GONE, VISIBLE);

        int progressBar;
        int stateDescription;
        int readingValue;
        int background;

        VisibilityStates(int progressBar, int stateDescription, int readingValue, int background) {
            this.progressBar = progressBar;
            this.stateDescription = stateDescription;
            this.readingValue = readingValue;
            this.background = background;
        }
    }

    private void setVisibility(View v, int vis) {
        if (v != null) {
            v.setVisibility(vis);
        }
    }

    /**
     * The state defaults to DISCONNECTED. With a device but no sensor yet, a CONNECTING or
     * CONNECTED device gives CONNECTING. Whenever a sensor exists, its own state wins, with or
     * without a device. So a connected device whose sensor is still null shows the progress wheel.
     */
    void update(SensorInfo sensorInfo) {
        mDevice = sensorInfo.getDevice();
        mSensor = sensorInfo.getSensor();

        Sensor.State state = Sensor.State.DISCONNECTED;
        if (mDevice != null) {
            mAutoScaleHigh = mDevice.getHighAutoScaleValue();
            mAutoScaleLow = mDevice.getLowAutoScaleValue();
            Device.ConnectionState connectionState = mDevice.getConnectionState();

            if (mSensor == null) {
                if (connectionState == Device.ConnectionState.CONNECTING || connectionState == Device.ConnectionState.CONNECTED) {
                    state = Sensor.State.CONNECTING;
                }
            } else {
                state = mSensor.getState();
            }
        } else {
            if (mSensor != null) {
                state = mSensor.getState();
            }
        }

        // OK and LOW_BATTERY can only come from mSensor.getState(), so mSensor is non-null in
        // those two branches.
        switch (state) {
            case OK:
                showReadings(mSensor, mSensor.getDevice());
                break;
            // A low battery still shows the value unless the sensor also reports a fault.
            case LOW_BATTERY:
                // If the sensor is faulty, display the fault indicator instead.
                if (mSensor.isFault()) {
                    showErrorState(Sensor.State.FAULT);
                } else {
                    // Otherwise update as normal
                    showReadings(mSensor, mSensor.getDevice());
                }
                break;
            case CONNECTING:
                showConnecting();
                break;
            // Covers DISCONNECTED, FAULT, DISABLED and any other state; showErrorState maps each
            // one to a string.
            default:
                showErrorState(state);
        }

        // These run after every branch, so the background colour and battery warning follow the
        // alert state even while connecting or in error.
        setBackground(sensorInfo);
        testBatteryWarning();
    }

    /**
     * Shows the error preset with the no-current-reading text in place of the value.
     */
    private void showStale() {
        setVisibilities(VisibilityStates.ErrorState);
        Util.setOptionalTextView(mStateDescription, getResources().getString(R.string.no_current_reading));
    }

    /**
     * A reading is stale when its timestamp plus the transmission interval (seconds times 1000)
     * plus 30 s is before now. For example, a timestamp of 0 ms with a 60 s interval becomes stale
     * once now passes 90000 ms. It returns false without a sensor or device, or when the sensor is
     * at fault; df is used only for the log line.
     */
    private boolean isReadingStale() {
        DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.LONG);

        boolean ret = false;
        if (mSensor != null && mDevice != null && !mSensor.isFault()) {
            float reading = mSensor.getReading();

            boolean isStale;
            long readingTime;

            // Timestamp of the reading
            readingTime = mSensor.getReadingTimestamp();

            // Add on the transmission interval
            readingTime = readingTime + (mDevice.getTransmissionInterval() * 1000L);

            // And compare with now, allowing a further 30 seconds.
            isStale = readingTime < (System.currentTimeMillis() - 30000);

            if (isStale) {
                Log.e(TAG, String.format("Device: %s Sensor %d stale reading: reading: %.2f, Time: %s, Now: %s, transmission interval: %d seconds", mDevice.getSerialNumber(), mSensor.getIndex(), reading, df.format(new Date(mSensor.getReadingTimestamp())), df.format(new Date()), mDevice.getTransmissionInterval()));
                ret = true;
            }
        }

        return ret;
    }

    private void setBackground(SensorInfo sensorInfo) {
        Drawable drawable = getDrawableForState(sensorInfo.getAlertState());
        mBackgroundImageView.setImageDrawable(drawable);
    }

    private void showConnecting() {
        setVisibilities(VisibilityStates.Connecting);
    }

    /**
     * A state with no case here leaves stringId at 0, which selects R.string.unknown_error.
     */
    private void showErrorState(Sensor.State state) {
        setVisibilities(VisibilityStates.ErrorState);

        int stringId = 0;
        switch (state) {
            case LOW_BATTERY:
                stringId = R.string.low_battery;
                break;
            case CONNECTING:
                stringId = R.string.connecting;
                break;
            case FAULT:
                stringId = R.string.fault;
                break;
            case DISABLED:
                stringId = R.string.sensor_not_enabled;
                break;
            case DISCONNECTED:
                stringId = R.string.device_not_connected;
                break;

            default:
                break;
        }

        String s = getResources().getString(stringId == 0 ? R.string.unknown_error : stringId);
        Util.setOptionalTextView(mStateDescription, s);
    }

    /**
     * When the length crosses 5 characters in either direction, for example "23.5" (4) to "1023.5"
     * (6), requestLayout makes onMeasure run again with the other size ratio. The text size and
     * scale are reset before the new text is set.
     */
    private void showReadings(Sensor sensor, Device device) {
        setVisibilities(VisibilityStates.ReadingValue);

        // Format the reading text
        String readingText = formatReading(sensor);

        float scaleX = 1.0f;
        float scaleY = scaleX;
        int previousTextLength = mReadingTextLength;
        mReadingTextLength = readingText.length();
        if (previousTextLength > 5 != mReadingTextLength > 5) {
            // Threshold of scaling passed so re-layout
            requestLayout();
        }

        // Reset the text size and scaling to its defaults.
        mReadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mReadingTextSize);
        mReadingTextView.setScaleX(scaleX);
        mReadingTextView.setScaleY(scaleY);

        // Set the actual reading text
        mReadingTextView.setText(readingText);

        // Set the units text
        String units = "";
        // Any unit other than these two leaves the units text empty.
        switch (device.getUnit()) {
            case CELSIUS:
                units = "\u00B0C";
                break;

            case FAHRENHEIT:
                units = "\u00B0F";

        }
        mUnitsTextView.setText(units);
    }

    // Sets whether the loading progress bar is displayed
    private void setShowProgressBar(boolean shouldShow) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(shouldShow ? VISIBLE : GONE);
        }
    }

    /**
     * The smaller of the two offered sizes becomes an EXACTLY spec for both dimensions, whatever
     * the incoming modes. For example, 300x400 gives a 300 px square. With 4 characters that
     * yields a 105 px reading, 52.5 px units and 42 px description, and with 6 characters a 90 px
     * reading. A size of 0 skips the recalculation and keeps the previous sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Pick the smallest size for width and height, so the view is square
        int finalSize = wSize < hSize ? wSize : hSize;

        // Convert the int size into a size spec
        int finalMeasureSpec = MeasureSpec.makeMeasureSpec(finalSize, MeasureSpec.EXACTLY);

        // This actually triggers the "onMeasure" methods for all views inside this one
        // so that their measured values can be used during the "onLayout" phase later
        super.onMeasure(finalMeasureSpec, finalMeasureSpec);

        // Now that our measurement values have been determined,
        // calculate the font sizes.
        if (finalSize != 0) {
            float ratio = mReadingTextLength > 5 ? 0.3f : 0.35f;
            mReadingTextSize = finalSize * ratio;
            mUnitTextSize = mReadingTextSize * 0.5f;
            mStateDescriptionTextSize = mUnitTextSize * 0.8f;
            setTextSizes();
        }
    }

    /**
     * Returns "-" when there is no sensor or its reading equals Sensor.NO_VALUE. Otherwise it
     * formats in the device's unit using the current auto-scale bounds.
     */
    private String formatReading(Sensor sensor) {
        String ans = "-";
        if (sensor != null) {
            float celsius = sensor.getReading();
            if (celsius != Sensor.NO_VALUE) {
                ans = Util.formatCelsiusInUnits(sensor.getRange(),
                        celsius, sensor.getDevice().getUnit(), mAutoScaleHigh, mAutoScaleLow);
            }
        }
        return ans;
    }

    /**
     * getDrawables runs first so the static fields are filled; any alert state without its own
     * case gets StatusDrawable.
     */
    private Drawable getDrawableForState(SensorInfo.AlertState alertState) {
        getDrawables();

        Drawable ret;
        switch (alertState) {
            case NORMAL:
                ret = NormalDrawable;
                break;

            case HIGH_BREACH:
                ret = HighAlertDrawable;
                break;

            case LOW_BREACH:
                ret = LowAlertDrawable;
                break;

            case WARNING:
                ret = WarningDrawable;
                break;

            default:
                ret = StatusDrawable;
                break;
        }

        return ret;
    }

    /**
     * Since the fields are static, the status drawable is loaded with the first instance's
     * resources and reused by all later instances.
     */
    private void getDrawables() {
        if (HighAlertDrawable == null) {
            Resources res = getContext().getResources();
            HighAlertDrawable = ColoredDisc.RED();
            LowAlertDrawable = ColoredDisc.BLUE();
            NormalDrawable = ColoredDisc.GRAY();
            WarningDrawable = ColoredDisc.YELLOW();
            StatusDrawable = ResourcesCompat.getDrawable(res, resStatusDrawable, null);
        }
    }
}

/*
 * Shows an accent-tinted warning icon that is visible only while enabled; tapping it opens a
 * dialog whose message embeds the time last passed to setTimeString. Callers set the time and then
 * enable the button to reveal it.
 */
package uk.co.galnorio.thermaq;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WiFiOverdueWarningButton extends AppCompatImageButton {

    /**
     * Empty until setTimeString is called, so an early tap formats the alert with an empty time.
     */
    private String mTimeString = "";

    public WiFiOverdueWarningButton(Context context) {
        super(context);
        init(context);
    }

    public WiFiOverdueWarningButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WiFiOverdueWarningButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_warning_white_24dp));
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        // SRC_ATOP paints the colour over the icon's opaque pixels only, giving a single-colour
        // icon of the same shape.
        setColorFilter(new PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_ATOP) );

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.overdue_alert_title)
                        .setMessage(getResources().getString(R.string.overdue_alert_message, mTimeString))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        });

        // Starts invisible.
        setEnabled(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Visibility follows the enabled state; INVISIBLE still reserves the button's space in the
        // layout.
        setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    public void setTimeString(long time) {
        Date d = new Date(time);
        // Formats in the device's default time zone on a 24-hour clock and drops the date; for
        // example, 0 with a UTC zone gives "00:00:00".
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        mTimeString = timeFormat.format(d);
    }
}

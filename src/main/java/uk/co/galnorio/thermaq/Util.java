/*
 * Static helpers for the app's screens. Some pack a sensor address or saved chart id into Bundles
 * and Intents and read it back. Others convert and format temperatures in Celsius or Fahrenheit,
 * treating Sensor.NO_VALUE as a missing reading throughout, or build time-span and elapsed-time
 * strings. The rest are null-tolerant view helpers for text, visibility, enabling and the ®
 * superscript. Each store method pairs with a get method through shared keys, so a value written
 * by one is read back by its partner.
 */
package uk.co.galnorio.thermaq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.DeviceType;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;

class Util {

  /*
  ** Various methods for getting and putting a SensorAddress in a Bundle or Intent
  */

  private static final String EXTRA_SENSOR_ADDRESS_BUNDLE = "uk.co.galnorio.thermaq.xtrasenadr";

  /**
   * The missing-reading value NO_VALUE shows as "-".
   */
  static String formatSensorValue( float reading )
  {
    // "%.1f" follows the default locale, so the decimal separator can differ by device; a whole
    // reading such as 21 still shows its tenths digit as "21.0".
    return reading == Sensor.NO_VALUE ? "-" : String.format("%.1f", reading);
  }

  /**
   * Scales dp by the display density in metrics to get pixels, e.g. 16 dp at density 2.0 gives
   * 32.0.
   */
  static float dpToFloat(DisplayMetrics metrics, int dp) {
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            metrics
    );
  }

  static String makeSensorName( Sensor sensor )
  {
    Device device = sensor.getDevice();
    String ans = device.getDeviceName();
    // Only devices with more than one sensor get a suffix, and it is 1-based: index 0 on a
    // two-sensor device gives "<name> sensor 1", while a single-sensor device gets just its device
    // name.
    if( device.getMaxSensorCount() > 1 )
      ans += " sensor " + String.valueOf(sensor.getIndex() + 1);
    return ans;
  }


  static void storeSensorAddressInBundle( Bundle bundle, SensorAddress sensorAddress )
  {
    // These are the same keys getSensorAddressFromBundle reads, so the two must change together.
    bundle.putString( Defs.ARG_DEVICE_ADDRESS, sensorAddress.getDeviceAddress() );
    bundle.putInt( Defs.ARG_SENSOR_INDEX, sensorAddress.getSensorIndex() );
  }

  static void storeSensorAddressInIntent( Intent intent, SensorAddress sensorAddress )
  {
    Bundle b = new Bundle();
    storeSensorAddressInBundle( b, sensorAddress );
    intent.putExtra( EXTRA_SENSOR_ADDRESS_BUNDLE, b );
  }

  static SensorAddress getSensorAddressFromIntent( Intent intent )
  {
    SensorAddress ans = null;
    Bundle b = intent.getBundleExtra( EXTRA_SENSOR_ADDRESS_BUNDLE );
    // An Intent without the nested Bundle yields null rather than an address.
    if( b != null )
      ans = getSensorAddressFromBundle( b );
    return ans;
  }

  static SensorAddress getSensorAddressFromBundle( Bundle b )
  {
    SensorAddress ans = null;
    // The device address alone decides whether an address exists; a missing sensor index defaults
    // to 0.
    if( b.getString( Defs.ARG_DEVICE_ADDRESS ) != null )
      ans = new SensorAddress(
              b.getString( Defs.ARG_DEVICE_ADDRESS ),
              b.getInt( Defs.ARG_SENSOR_INDEX, 0 )
      );
    return ans;
  }

  static SensorInfo sensorInfoFromBundle( Context context, Bundle b )
  {
    SensorInfo ans = null;
    // A null bundle, or one without a device address, yields null; otherwise the lookup goes
    // through the SensorManager instance for this context.
    if( b != null )
    {
      SensorAddress sa = getSensorAddressFromBundle( b );
      if( sa != null )
      {
        SensorManager sensorManager = SensorManager.instance( context );
        ans = sensorManager.findSensorInfo( sa );
      }
    }
    return ans;
  }

  static void storeSavedChartIdInBundle( Bundle b, long chartID )
  {
    b.putLong( Defs.ARG_SAVED_CHART_ID, chartID );
  }

  static long getSavedChartIdFromBundle( Bundle b )
  {
    // -1 is what callers get when no chart id was stored.
    return b.getLong( Defs.ARG_SAVED_CHART_ID, -1 );
  }

  static void setOptionalTextView( TextView maybeView, CharSequence text )
  {
    if( maybeView != null )
      maybeView.setText( text );
  }

  static void setOptionalTextView( View parentView, int textViewId, CharSequence text )
  {
    if( parentView != null )
    {
      // The view found by id is cast to TextView, so the id must name a TextView or the cast
      // throws.
      View view = parentView.findViewById( textViewId );
      if( view != null )
        ((TextView)view).setText( text );
    }
  }

  static String makeChartDatesString( SavedChart chart, Calendar cal, DateFormat dateFormat, String separator )
  {
    return makeTimeSpanString( chart.getStartMillis(), chart.getEndMillis(), cal, dateFormat, separator );
  }

  static void setOrRemoveTextView( View maybeView, CharSequence text )
  {
    if( maybeView == null )
      return;
    if( text == null )
    {
      // GONE rather than INVISIBLE, so the view gives up its layout space while there is no text.
      maybeView.setVisibility( View.GONE );
    }
    else
    {
      // Visibility is set back here because an earlier null text may have hidden the view; the
      // cast requires a TextView.
      maybeView.setVisibility( View.VISIBLE );
      ((TextView)maybeView).setText( text );
    }
  }

  static String makeTimeSpanString( long startMillis, long endMillis, Calendar cal, DateFormat dateFormat, String separator )
  {
    // Show two date/times in e.g. "ddmmmyy HH:MM to ddmmmyy HH:MM" format, though the separator is parameterized.
    cal.setTimeInMillis( startMillis );
    String ans = dateFormat.format( cal.getTime() );
    ans += separator;
    // The caller's cal is reused for the end time, so on return it is left set to endMillis.
    cal.setTimeInMillis( endMillis );
    ans += dateFormat.format( cal.getTime() );
    return ans;
  }

  /**
   * Hours are not wrapped at 24 while minutes and seconds are taken modulo 60: 3723000 ms gives
   * "01h 02m 03s" and 90000000 ms gives "25h 00m 00s".
   */
  @SuppressLint("DefaultLocale")
  static String makeElapsedTimeHHMMSS( long millis )
  {
    // Current version shows 0pad 2-digit hours, minutes and seconds e.g. "HHh MMm SSs" format
    return String.format(
        "%02dh %02dm %02ds",
        TimeUnit.MILLISECONDS.toHours(millis),
        TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
        TimeUnit.MILLISECONDS.toSeconds(millis) % 60
    );
  }

  static float fahrenheitToCelsius( float f )
  {
    // E.g. 212 °F gives (212 - 32) * 5 / 9 = 100 °C.
    return (f - 32.0f) * 5f / 9f;
  }

  static float celsiusToFahrenheit( float c )
  {
    // Inverse of fahrenheitToCelsius, e.g. 100 °C gives 180 + 32 = 212 °F.
    return (9f * c / 5f) + 32f;
  }

  static String symbolForUnit( Device.Unit unit )
  {
    String ans = "";
    // Any unit other than CELSIUS or FAHRENHEIT gets an empty string.
    switch( unit )
    {
      case CELSIUS: ans = "\u00B0C"; break;
      case FAHRENHEIT: ans = "\u00B0F"; break;
      default: break;
    }
    return ans;
  }

  /**
   * NO_VALUE passes through unchanged so it still reads as missing. Converted, it would become
   * -17966.2 °F, which looks like a real temperature.
   */
  static float convertToUnit( float fromCelsius, Device.Unit unit )
  {
    float ans = fromCelsius;
    if( fromCelsius == Sensor.NO_VALUE )
      return ans;

    // Any unit other than FAHRENHEIT leaves the Celsius value unchanged.
    switch( unit )
    {
      case CELSIUS:               break;
      case FAHRENHEIT: ans = celsiusToFahrenheit( fromCelsius ); break;
      default:         break;
    }
    return ans;
  }

  /**
   * Inverse of convertToUnit with the same NO_VALUE passthrough, e.g. 104 with FAHRENHEIT gives
   * 40.
   */
  static float convertToCelsius(float fromUnit, Device.Unit unit )
  {
    float ans = fromUnit;
    if( fromUnit == Sensor.NO_VALUE )
      return ans;

    switch( unit )
    {
      case CELSIUS:                                   break;
      case FAHRENHEIT: ans = fahrenheitToCelsius( fromUnit ); break;
      default:                                        break;
    }
    return ans;
  }

  static void disableItemAnimations( RecyclerView recyclerView )
  {
    RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
    // Only change animations (the cross-fade when an item is updated in place) are switched off,
    // and only for a SimpleItemAnimator; any other animator, or none, is left as it is.
    if( animator instanceof SimpleItemAnimator )
      ((SimpleItemAnimator)animator).setSupportsChangeAnimations( false );
  }

  static void setVisibility( @Nullable View v, int visibility )
  {
    if( v != null )
      v.setVisibility( visibility );
  }

  static Device.Unit unitFromOrdinal( int unitOrdinal )
  {
    Device.Unit[] units = Device.Unit.values();
    // An ordinal outside the enum, such as -1, falls back to CELSIUS; valid ordinals follow
    // Device.Unit's declaration order.
    if( unitOrdinal < 0 || unitOrdinal >= units.length )
      return Device.Unit.CELSIUS;
    else
      return units[unitOrdinal];
  }

  static Spannable applySuperscriptToRegMark( String inputString, float superscriptSize )
  {
    Spannable ans = new SpannableStringBuilder(inputString);
    if( inputString == null )
      return ans;

    // Only the first ® in the string gets the spans, and each span covers just that one character.
    int regPos = inputString.indexOf( '\u00AE' );
    if( regPos < 0 )
      return ans;

    ans = new SpannableStringBuilder(inputString);
    ans.setSpan( new SuperscriptSpan(), regPos, regPos+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
    // superscriptSize is a fraction of the normal text size, e.g. 0.4 draws the mark at 40%.
    ans.setSpan( new RelativeSizeSpan(superscriptSize), regPos, regPos+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
    return ans;
  }

  static void applySuperscriptToRegMark( View parentView, int id, float superscriptSize )
  {
    if( parentView == null )
      return;
    // Any exception here, such as a ClassCastException when the id names a non-TextView, is
    // swallowed and the text stays as it was.
    try
    {
      TextView tv = (TextView)parentView.findViewById( id );
      if( tv == null )
        return;
      CharSequence chars = tv.getText();
      if( chars == null )
        return;
      tv.setText( Util.applySuperscriptToRegMark(chars.toString(), superscriptSize) );
    }
    catch( Exception e ) {}
  }

  static void fixupNavMenuRegName( NavigationView navView )
  {
    if( navView == null )
      return;

    // Only the header at index 0 is processed, and within it only the R.id.navProdName view, with
    // the mark at 40% size.
    final int navHeaderIndex = 0;
    final View navHeader = navView.getHeaderView( navHeaderIndex );
    if( navHeader != null )
      Util.applySuperscriptToRegMark( navHeader, R.id.navProdName, 0.4f );
  }

  static void showChildView( ViewGroup parent, View child )
  {
    for( int childNum=0; childNum<parent.getChildCount(); ++childNum )
    {
      View v = parent.getChildAt( childNum );
      // Other children become INVISIBLE and keep their layout space; if child is not in parent,
      // every child is hidden.
      v.setVisibility(
              v == child ? View.VISIBLE : View.INVISIBLE
      );
    }
  }

  static void showChildView( ViewGroup parent, int childId )
  {
    for( int childNum=0; childNum<parent.getChildCount(); ++childNum )
    {
      View v = parent.getChildAt( childNum );
      // Every child whose id matches is shown, so two children sharing childId would both be
      // visible.
      v.setVisibility(
        v.getId() == childId ? View.VISIBLE : View.INVISIBLE
      );
    }
  }

  static void hideKeyboardFromActivity( Activity activity )
  {
    // Check whether a view has focus:
    View view = activity.getCurrentFocus();
    if( view != null )
    {
      // hideSoftInputFromWindow needs the window token of the focused view; with no focused view
      // nothing is hidden.
      InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }
  }

  static String formatCelsiusInUnits( Sensor.Range normalRange, float valueInCelsius, Device.Unit unit, float scalePastMax, float scalePastMin )
  {
    String ans;
    // Range checks run on the Celsius value before conversion, with both ends counting as in
    // range, while scalePastMax and scalePastMin are compared after it, in the target unit. E.g.
    // 40 °C in FAHRENHEIT becomes 104.0, and with scalePastMax 100 that prints "104" with no
    // decimal.
    if( valueInCelsius == Sensor.NO_VALUE )
      ans = "-  ";
    else if( valueInCelsius > normalRange.high )
      ans = ">max";
    else if( valueInCelsius < normalRange.low )
      ans = "<min";
    else
    {
      float value = convertToUnit( valueInCelsius, unit );
      String formatString;
      if( value >= scalePastMax || value <= scalePastMin )
        formatString = "%.0f";
      else
        formatString = "%.1f";
      ans = String.format( formatString, value );
    }
    return ans;
  }

  static String formatCelsiusInUnits( float valueInCelsius, Device.Unit unit, float scalePastMax, float scalePastMin )
  {
    String ans;
    // Same as the range version minus the ">max" and "<min" checks, so any real value is converted
    // and printed.
    if( valueInCelsius == Sensor.NO_VALUE )
      ans = "-  ";
    else
    {
      float value = convertToUnit( valueInCelsius, unit );
      String formatString;
      if( value >= scalePastMax || value <= scalePastMin )
        formatString = "%.0f";
      else
        formatString = "%.1f";
      ans = String.format( formatString, value );
    }
    return ans;
  }

  static String formatReading( Sensor.Range normalRange, float value, float scalePastMax, float scalePastMin )
  {
    String ans;
    // No unit conversion here: value, range and scale limits must all share one unit. E.g. with
    // scalePastMin -20 and scalePastMax 100, -25 prints "-25" while -15 prints "-15.0".
    if( value == Sensor.NO_VALUE )
      ans = "-  ";
    else if( value > normalRange.high )
      ans = ">max";
    else if( value < normalRange.low )
      ans = "<min";
    else
    {
      String formatString;
      if( value >= scalePastMax || value <= scalePastMin )
        formatString = "%.0f";
      else
        formatString = "%.1f";
      ans = String.format( formatString, value );
    }
    return ans;
  }

  static String formatReading( float value, float scalePastMax, float scalePastMin )
  {
    String ans;
    // Like the range version, but every real value is printed as a number.
    if( value == Sensor.NO_VALUE )
      ans = "-  ";
    else
    {
      String formatString;
      if( value >= scalePastMax || value <= scalePastMin )
        formatString = "%.0f";
      else
        formatString = "%.1f";
      ans = String.format( formatString, value );
    }
    return ans;
  }

  static String stringFromNotificationType( Context context, int notificationCode )
  {
    String ans = "notification";

    // 0 marks an unmatched code, since Android resource ids are never 0, so unknown codes keep the
    // generic "notification" text.
    int id = 0;
    switch( notificationCode )
    {
      case Device.NotificationType.SHUTDOWN:        id = R.string.ntf_shutdown;        break;
      case Device.NotificationType.INVALID_COMMAND: id = R.string.ntf_invalid_command; break;
      case Device.NotificationType.INVALID_SETTING: id = R.string.ntf_invalid_setting; break;
      case Device.NotificationType.CHECKPOINT:      id = R.string.ntf_checkpoint;      break;
      case Device.NotificationType.BUTTON_PRESSED:  id = R.string.ntf_button_pressed;  break;
    }
    if( id != 0 )
      ans = context.getString( id );
    return ans;
  }

  static int colorFromResource( Context context, int id )
  {
    TypedValue val = new TypedValue();
    // resolveRefs true follows references down to the final value; for a colour resource, data
    // holds the packed ARGB int.
    context.getResources().getValue( id, val, true );
    return val.data;
  }

  /**
   * Ignores any NO_VALUE argument, which these methods treat as "no reading", and returns NO_VALUE
   * only when all four are NO_VALUE, e.g. (NO_VALUE, 3, 7, NO_VALUE) gives 7. The "ans == NO_VALUE"
   * test lets the first real value win even when it is below NO_VALUE.
   */
  static float maxOf4( float f1, float f2, float f3, float f4 )
  {
    float ans = Sensor.NO_VALUE;
    if( f1 != Sensor.NO_VALUE
     && (ans == Sensor.NO_VALUE || f1 > ans) )
    {
      ans = f1;
    }
    if( f2 != Sensor.NO_VALUE
      && (ans == Sensor.NO_VALUE || f2 > ans) )
    {
      ans = f2;
    }
    if( f3 != Sensor.NO_VALUE
      && (ans == Sensor.NO_VALUE || f3 > ans) )
    {
      ans = f3;
    }
    if( f4 != Sensor.NO_VALUE
      && (ans == Sensor.NO_VALUE || f4 > ans) )
    {
      ans = f4;
    }
    return ans;
  }

  /**
   * Same rules as maxOf4. Here the "ans == NO_VALUE" test is what lets any real value replace the
   * starting NO_VALUE, since no value above NO_VALUE is less than it.
   */
  static float minOf4( float f1, float f2, float f3, float f4 )
  {
    float ans = Sensor.NO_VALUE;
    if( f1 != Sensor.NO_VALUE
     && (ans == Sensor.NO_VALUE || f1 < ans) )
    {
      ans = f1;
    }
    if( f2 != Sensor.NO_VALUE
      && (ans == Sensor.NO_VALUE || f2 < ans) )
    {
      ans = f2;
    }
    if( f3 != Sensor.NO_VALUE
     && (ans == Sensor.NO_VALUE || f3 < ans) )
    {
      ans = f3;
    }
    if( f4 != Sensor.NO_VALUE
      && (ans == Sensor.NO_VALUE || f4 < ans) )
    {
      ans = f4;
    }
    return ans;
  }

  static boolean isSet( String s )
  {
    return s != null && s.length() > 0;
  }

  static float roundAwayFromZeroTo1DecimalPlace( float f )
  {
    // Scales so the tenths digit becomes units, rounds half away from zero, then scales back: 2.25
    // gives 22.5, floor(23.0) = 23, result 2.3; -2.25 gives -22.5, ceil(-23.0) = -23, result -2.3.
    float withTenthDigitAsUnits = f * 10f;
    double d = withTenthDigitAsUnits > 0f
             ? Math.floor( withTenthDigitAsUnits + 0.5 )
             : Math.ceil( withTenthDigitAsUnits - 0.5 );
    return (float)(d / 10.0);
  }

  /**
   * Values outside the range become NO_VALUE. Values equal to high or low are kept.
   */
  static float filterReading( Sensor.Range normalRange, float degreesC )
  {
    float ans = degreesC;
    if( ans != Sensor.NO_VALUE )
    {
      if( degreesC > normalRange.high || degreesC < normalRange.low )
        ans = Sensor.NO_VALUE;
    }
    return ans;
  }

  static String memLevelToString( int level )
  {
    String ans;
    // Maps each ComponentCallbacks2 trim level to its constant name; any other level gives
    // "UNKNOWN LEVEL".
    switch( level )
    {
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: ans = "TRIM_MEMORY_RUNNING_CRITICAL"; break;
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:      ans = "TRIM_MEMORY_RUNNING_LOW";      break;
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: ans = "TRIM_MEMORY_RUNNING_MODERATE"; break;
      case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:       ans = "TRIM_MEMORY_BACKGROUND";       break;
      case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:         ans = "TRIM_MEMORY_COMPLETE";         break;
      case ComponentCallbacks2.TRIM_MEMORY_MODERATE:         ans = "TRIM_MEMORY_MODERATE";         break;
      case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:        ans = "TRIM_MEMORY_UI_HIDDEN";        break;
      default:                                               ans = "UNKNOWN LEVEL";                break;
    }
    return ans;
  }

  /**
   * Returns the non-missing value with the latest timestamp, or NO_VALUE for an empty list. On equal
   * timestamps the earlier entry wins, and timestamps of 0 or less are never picked because the
   * search starts at 0.
   */
  static float getFinalReading( List<SavedSensorReading> readings )
  {
    long finalTimestamp = 0;
    float ans = Sensor.NO_VALUE;
    for( SavedSensorReading ssr : readings )
    {
      float degrees = ssr.getValue();
      long timestamp = ssr.getTimestampMillis();
      if(  degrees != Sensor.NO_VALUE
        && timestamp > finalTimestamp )
      {
        ans = degrees;
        finalTimestamp = timestamp;
      }
    }
    return ans;
  }

  /**
   * Only the Wi-Fi transport has remote settings.
   */
  static boolean hasRemoteSettings( DeviceType deviceType )
  {
    boolean ans = false;
    switch( deviceType.getTransport() )
    {
      case ThermaLib.Transport.WS_THERMACLOUD:  ans = true;  break;
      default: ans = false; break;
    }
    return ans;
  }

  static void setSettingsItem( SettingsTextItem itemView, String text )
  {
    // A null itemView is ignored.
    if( itemView != null )
      itemView.setText( text );
  }

  static void setOptionalVisibility( View v, int visibility )
  {
    if( v != null )
      v.setVisibility( visibility );
  }

  static void setOptionalViewEnabled( @Nullable View v, boolean enabled )
  {
    if( v != null )
    {
      // A ViewGroup is not enabled or disabled itself; the call recurses into its children, so
      // only leaf views change state.
      if( v instanceof ViewGroup )
      {
        ViewGroup viewGroup = (ViewGroup)v;
        for( int childIndex=0; childIndex<viewGroup.getChildCount(); ++childIndex )
        {
          View vc = viewGroup.getChildAt( childIndex );
          setOptionalViewEnabled( vc, enabled );
        }
      }
      else
        v.setEnabled( enabled );
    }
  }

  /**
   * Fetched on the first call from that call's context and reused for every later call.
   */
  private static ConnectivityManager MyConnectivityManager = null;
  synchronized static boolean isInternetConnected( Context context )
  {
    // synchronized on the class makes the lazy fetch and the read happen one thread at a time.
    if( MyConnectivityManager == null )
      MyConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo   activeNetwork   = MyConnectivityManager.getActiveNetworkInfo();
    // A network that is still connecting counts as connected; no active network gives false.
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
  }
}

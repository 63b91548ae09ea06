/*
 * Activity that shows the activity_wifi_device_add layout and adds no behaviour of its own.
 */
package uk.co.galnorio.thermaq;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WiFiDeviceAddActivity extends AppCompatActivity
{
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_wifi_device_add );
  }

}

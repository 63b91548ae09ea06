package uk.co.galnorio.thermaq;

import android.content.Intent;
import android.os.Bundle;

/**
 * Start of the Wi-Fi add path for Brand.ETI units. The setup and pairing steps live in
 * InstructionActivity, which shows the ETI pages for that brand, so this hands over to it.
 */
public class ETIConnectedActivity extends ThermaQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, InstructionActivity.class));
        finish();
    }
}

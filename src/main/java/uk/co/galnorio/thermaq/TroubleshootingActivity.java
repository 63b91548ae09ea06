/*
 * Shows the bundled troubleshooting HTML page from the app's assets in a WebView, with a back
 * button that closes the screen.
 */
package uk.co.galnorio.thermaq;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

public class TroubleshootingActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting);
        WebView webView = (WebView) findViewById(R.id.mwebview);
        webView.loadUrl("file:///android_asset/ThermaWiFiTroubleshooting.html");
        findViewById(R.id.backButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click routed here closes the activity; only the back button is registered.
        finish();
    }
}

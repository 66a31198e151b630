/*
 * Screen with one button that opens this app's store page through a market: URI built from its own
 * package name. The screen is not finished on click, so coming back from the store shows it again.
 */
package in.calsatro.enmeds.enmeds;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shown when the installed version is below the server's minimum; opens the app's store page.
 */
public class Version extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        getSupportActionBar().hide();
        findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
    }
}

/*
 * Shows one screen of text: onCreate puts whatever text() returns into the single TextView, and
 * Terms and privacy change only text(). None of them overrides onBackPressed, so back starts
 * Orderlist and closes the screen for all three.
 */
package in.calsatro.enmeds.enmeds;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * One text from Orderlist's menu; Terms and privacy show theirs the same way. Back: Orderlist.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.text)).setText(text());
    }

    /**
     * Builds the app name, the installed versionName and the about text. If the package lookup
     * fails, the version stays "", so the name is followed by a single space and then the blank
     * line.
     */
    protected String text() {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return getString(R.string.app_name) + " " + versionName + "\n\n" + getString(R.string.about_text);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Orderlist.class));
        finish();
    }
}

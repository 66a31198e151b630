/*
 * Confirms a phone number by SMS code. onCreate asks PhoneSignIn to send a code to the number
 * passed in the "phonenumber" extra. The button checks the entered code and only opens Login when
 * PhoneSignIn.verify accepts it.
 */
package in.calsatro.enmeds.enmeds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.calsatro.enmeds.phoneauth.PhoneSignIn;

/**
 * Checks the SMS code sent to the number that MobileValidate took; the right code opens Login.
 */
public class VerifyPhoneActivity extends AppCompatActivity {
    private EditText editText;
    String phonenumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        getSupportActionBar().hide();

        editText = (EditText) findViewById(R.id.editTextCode);
        phonenumber = getIntent().getStringExtra("phonenumber");
        // Runs each time onCreate runs, so the code is requested as soon as the screen is built.
        PhoneSignIn.sendCode(phonenumber);
        ((TextView) findViewById(R.id.textViewMessage)).setText("Enter the code sent to " + phonenumber);

        findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editText.getText().toString().trim();
                // Codes shorter than six characters are rejected here without calling verify;
                // longer ones are passed on unchanged.
                if (code.length() < 6) {
                    editText.setError("Enter valid code");
                    editText.requestFocus();
                } else if (!PhoneSignIn.verify(phonenumber, code)) {
                    editText.setError("Wrong code");
                    editText.requestFocus();
                } else {
                    // Finishing keeps back from returning to the code screen after a successful
                    // check.
                    startActivity(new Intent(VerifyPhoneActivity.this, Login.class));
                    finish();
                }
            }
        });
    }
}

// Stand-in for FirebaseUI's sign-in screens: a plain form (name, e-mail, sign-in button) that
// signs a local account in and returns RESULT_OK; Back returns RESULT_CANCELED without data.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_LOGO = "logo";
    static final String EXTRA_PRIVACY_URL = "privacy_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        int logo = intent.getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }

        EditText name = new EditText(this);
        name.setId(android.R.id.text1);
        name.setHint("Name");
        layout.addView(name);

        EditText email = new EditText(this);
        email.setId(android.R.id.text2);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn(name, email));
        layout.addView(signIn);

        String privacyUrl = intent.getStringExtra(EXTRA_PRIVACY_URL);
        if (privacyUrl != null) {
            TextView privacy = new TextView(this);
            privacy.setText(privacyUrl);
            Linkify.addLinks(privacy, Linkify.WEB_URLS);
            layout.addView(privacy);
        }

        setContentView(layout);
    }

    private void signIn(EditText nameView, EditText emailView) {
        String name = nameView.getText().toString().trim();
        String email = emailView.getText().toString().trim();
        // Only emptiness is checked, and no password is asked for, unlike FirebaseUI's e-mail
        // sign-in, which checks the address format and requires a password.
        if (name.isEmpty()) {
            nameView.setError("Enter your name");
            return;
        }
        if (email.isEmpty()) {
            emailView.setError("Enter your e-mail");
            return;
        }
        FirebaseAuth.signInLocalAccount(name, email);
        setResult(RESULT_OK, new Intent()
                .putExtra(IdpResponse.EXTRA_EMAIL, email)
                .putExtra(IdpResponse.EXTRA_PROVIDER, AuthUI.EMAIL_PROVIDER));
        finish();
    }
}

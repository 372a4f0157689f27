/*
 * Runs one screen with three cards for login, sign-up and password recovery, and switches between
 * them with slide animations when the text links are tapped. The email and password forms are
 * checked on the device first and then posted as JSON through RestClient. A Facebook access token
 * or a Google ID token is posted the same way once the provider SDK returns it. Every login-style
 * success goes through onLoginResponse, which stores the returned API key, starts
 * RegistrationIntentService and closes the activity. setLoading(true) locks all three cards while
 * a request runs, and each failure path here calls setLoading(false) to unlock them again.
 */
package it.fenbetra.mycars.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;

import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.RestErrorListener;
import it.fenbetra.mycars.GCM.RegistrationIntentService;
import it.fenbetra.mycars.Layout.CropImageView;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.Logger;

import java.net.ConnectException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for every link and button below, so onClick picks the action
 * from the id of the tapped view.
 */
public class Authentication extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the Google sign-in intent, checked in onActivityResult to tell the Google
     * result apart from the Facebook results that arrive through the same callback.
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * Host view for every snackbar, also passed to each RestErrorListener so server errors show in
     * the same place.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Loaded once and shared by all cards. A card switch runs the two objects at the same time,
     * slide-out on the old card and slide-in on the new one.
     */
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    // Card views
    private CardView loginCard;
    private CardView signupCard;
    private CardView recoverCard;

    // Login controls
    private EditText loginEmail;
    private EditText loginPassword;
    private TextView loginSignupLink;
    private TextView loginRecoverLink;
    private Button loginButton;
    private ProgressBar loginProgress;

    // Sign Up controls
    private EditText signupEmail;
    private EditText signupPassword;
    private EditText signupConfirmPassword;
    private TextView signupLoginLink;
    private Button signupButton;
    private ProgressBar signupProgress;

    // Recover password controls
    private EditText recoverEmail;
    private TextView recoverSignupLink;
    private TextView recoverLoginLink;
    private Button recoverButton;
    private ProgressBar recoverProgress;

    // Social login
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    private SignInButton googleSignInButton;
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authentication);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Let the layout extend behind the status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Animations
        slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.auth_slide_in);
        slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.auth_slide_out);
        coordinatorLayout = findViewById(R.id.coordinator);

        // Background image placement
        CropImageView background = findViewById(R.id.background);
        background.focusX = 0.5f;
        background.focusY = 1.0f;

        // Retrieve card views
        loginCard = findViewById(R.id.cardLogin);
        signupCard = findViewById(R.id.cardSignup);
        recoverCard = findViewById(R.id.cardRecoverPassword);

        // Classic login
        loginEmail = findViewById(R.id.login_inputEmail);
        loginPassword = findViewById(R.id.login_inputPassword);
        loginSignupLink = findViewById(R.id.login_tvSignup);
        loginSignupLink.setOnClickListener(this);
        loginRecoverLink = findViewById(R.id.login_tvRecover);
        loginRecoverLink.setOnClickListener(this);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        loginProgress = findViewById(R.id.login_progressBar);

        // Facebook login
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton = findViewById(R.id.login_facebook);
        facebookLoginButton.setOnClickListener(this);
        // Asks Facebook for the public profile and email address of the user.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The outer catch covers JSONException from body.put and any exception thrown
                // while the post is set up. It shows the message and unlocks the form.
                try {
                    setLoading(true);
                    Logger.logDebug("Authentication", "Facebook login successful");

                    RestClient client = RestClient.getInstance();
                    try {
                        // Send access token to server
                        JSONObject body = new JSONObject();
                        // Only the token string goes to the server, which does its own check of
                        // the Facebook login.
                        body.put("access_token", loginResult.getAccessToken().getToken());
                        // A success here is parsed by onLoginResponse, the same way as email
                        // login. A server error only unlocks the form.
                        client.post(Authentication.this, "/users/facebook/login", null, body,
                                Authentication.this::onLoginResponse,
                                new RestErrorListener(Authentication.this, coordinatorLayout) {
                                    @Override
                                    public void commonErrorAction() {
                                        setLoading(false);
                                    }
                                });
                    } finally {
                        // Runs after the post call returns or throws, so the Facebook SDK session
                        // is always cleared and the next tap starts a new login.
                        LoginManager.getInstance().logOut();
                    }
                } catch (Exception e) {
                    showSnackbar(coordinatorLayout, e.getMessage());
                    setLoading(false);
                }
            }

            // The form was locked in onClick when the Facebook button was tapped, so the cancel
            // and error callbacks must unlock it.
            @Override
            public void onCancel() {
                Logger.logDebug("Authentication", "Facebook login cancelled");
                setLoading(false);
            }

            @Override
            public void onError(FacebookException error) {
                Logger.logError("Authentication", "Facebook login error");
                setLoading(false);
            }
        });

        // Google login
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getResources().getString(R.string.GOOGLE_REQUEST_ID_TOKEN))
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        // It sends connection failures to onGoogleConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, Authentication::onGoogleConnectionFailed)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        googleSignInButton = findViewById(R.id.login_google);
        // Replace the label of the Google button
        String googleText = getString(R.string.loginWithGoogle);
        // Relabels the first TextView child of the Google button and leaves 20 px of right
        // padding. If the button has no TextView child, its default label stays.
        for (int i = 0; i < googleSignInButton.getChildCount(); i++) {
            View child = googleSignInButton.getChildAt(i);
            if (child instanceof TextView) {
                TextView label = (TextView) child;
                label.setText(googleText);
                label.setPadding(0, 0, 20, 0);
                break;
            }
        }
        googleSignInButton.setOnClickListener(this);

        // Sign up controls
        signupEmail = findViewById(R.id.signup_inputEmail);
        signupPassword = findViewById(R.id.signup_inputPassword);
        signupConfirmPassword = findViewById(R.id.signup_inputConfirmPassword);
        signupLoginLink = findViewById(R.id.signup_tvLogin);
        signupLoginLink.setOnClickListener(this);
        signupButton = findViewById(R.id.signup_button);
        signupButton.setOnClickListener(this);
        signupProgress = findViewById(R.id.signup_progressBar);

        // Recover password
        recoverLoginLink = findViewById(R.id.recover_tvLogin);
        recoverLoginLink.setOnClickListener(this);
        recoverSignupLink = findViewById(R.id.recover_tvSignup);
        recoverSignupLink.setOnClickListener(this);
        recoverEmail = findViewById(R.id.recover_inputEmail);
        recoverButton = findViewById(R.id.recover_button);
        recoverButton.setOnClickListener(this);
        recoverProgress = findViewById(R.id.recover_progressBar);

        // Display card
        showCard(loginCard);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recover_tvLogin:
                hideCard(recoverCard);
                showCard(loginCard);
                break;
            case R.id.recover_tvSignup:
                hideCard(recoverCard);
                showCard(signupCard);
                break;
            case R.id.recover_button:
                // A failed check throws IllegalArgumentException carrying the localized message.
                // The catch below shows that message and unlocks the form. For example "abc" is
                // not empty but fails isValidEmail, so it shows invalidEmail.
                try {
                    setLoading(true);
                    hideKeyboard();
                    String email = recoverEmail.getText().toString().trim();

                    // Perform input validation
                    if (email.isEmpty()) {
                        throw new IllegalArgumentException(getString(R.string.missingEmail));
                    }
                    if (!isValidEmail(email)) {
                        throw new IllegalArgumentException(getString(R.string.invalidEmail));
                    }

                    // Forward request to server
                    RestClient client = RestClient.getInstance();
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    // Both a bad-request and an unauthorized reply show the same invalid-email
                    // message. commonErrorAction unlocks the form.
                    client.post(this, "/users/recover", null, body, this::onRecoverResponse, new RestErrorListener(this, coordinatorLayout) {
                        @Override
                        public void commonErrorAction() {
                            setLoading(false);
                        }

                        @Override
                        public void badRequest() {
                            showMessage(R.string.invalidEmail);
                        }

                        @Override
                        public void unauthorized() {
                            showMessage(R.string.invalidEmail);
                        }
                    });

                } catch (Exception e) {
                    showSnackbar(coordinatorLayout, e.getMessage());
                    setLoading(false);
                }
                break;
            case R.id.login_tvSignup:
                hideCard(loginCard);
                showCard(signupCard);
                break;
            case R.id.login_tvRecover:
                hideCard(loginCard);
                showCard(recoverCard);
                break;
            case R.id.signup_tvLogin:
                hideCard(signupCard);
                showCard(loginCard);
                break;
            // Only locks the form here. The Facebook callbacks registered in onCreate unlock it.
            case R.id.login_facebook:
                setLoading(true);
                break;
            case R.id.login_google:
                setLoading(true);
                // The chosen account comes back in onActivityResult with RC_SIGN_IN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
                break;
            case R.id.login_button:
                try {
                    setLoading(true);
                    hideKeyboard();
                    String email = loginEmail.getText().toString().trim();
                    // Both fields are trimmed, so leading and trailing spaces are never sent.
                    String password = loginPassword.getText().toString().trim();

                    // Perform input validation
                    if (email.isEmpty()) {
                        throw new IllegalArgumentException(getString(R.string.missingEmail));
                    }
                    if (!isValidEmail(email)) {
                        throw new IllegalArgumentException(getString(R.string.invalidEmail));
                    }
                    if (password.isEmpty()) {
                        throw new IllegalArgumentException(getString(R.string.missingPassword));
                    }

                    // Generate request body
                    RestClient client = RestClient.getInstance();
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("password", password);

                    // Forward request to server
                    client.post(this, "/users/login", null, body, this::onLoginResponse, new RestErrorListener(this, coordinatorLayout) {
                        @Override
                        public void commonErrorAction() {
                            setLoading(false);
                        }
                    });
                } catch (Exception e) {
                    showSnackbar(coordinatorLayout, e.getMessage());
                    setLoading(false);
                }
                break;
            case R.id.signup_button:
                try {
                    setLoading(true);
                    hideKeyboard();
                    String email = signupEmail.getText().toString().trim();
                    String password = signupPassword.getText().toString().trim();
                    String rePassword = signupConfirmPassword.getText().toString().trim();

                    // Perform input validation
                    if (email.isEmpty()) {
                        throw new IllegalArgumentException(getString(R.string.missingEmail));
                    }
                    if (!isValidEmail(email)) {
                        throw new IllegalArgumentException(getString(R.string.invalidEmail));
                    }
                    if (password.isEmpty()) {
                        throw new IllegalArgumentException(getString(R.string.missingPassword));
                    }

                    // The length is checked after trimming. For example " abc1234 " becomes
                    // "abc1234", which has 7 characters, so it is rejected. The match check also
                    // compares the trimmed forms.
                    if (password.length() < 8) {
                        throw new IllegalArgumentException(getString(R.string.passwordMinLength));
                    }
                    if (!password.equals(rePassword)) {
                        throw new IllegalArgumentException(getString(R.string.passwordDoesNotMatch));
                    }

                    // Generate request body
                    RestClient client = RestClient.getInstance();
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("password", password);

                    // Forward request to server
                    client.post(this, "/users/signup", null, body, this::onLoginResponse, new RestErrorListener(this, coordinatorLayout) {
                        @Override
                        public void commonErrorAction() {
                            setLoading(false);
                        }

                        @Override
                        public void badRequest() {
                            showMessage(R.string.invalidEmail);
                        }
                    });
                } catch (Exception e) {
                    showSnackbar(coordinatorLayout, e.getMessage());
                    setLoading(false);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatch event to Facebook callback manager
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Dispatch to google callback
        if (requestCode == RC_SIGN_IN) {
            try {
                setLoading(true);
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                Logger.logDebug("Authentication", "Google sign-in result: " + result.isSuccess());
                // Signs out of the Google client as soon as the result is read, so no Google
                // session is kept. Only the ID token goes on to the server.
                Auth.GoogleSignInApi.signOut(googleApiClient);
                if (result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    // A null account throws with cantGetAccountDetails and a failed result throws
                    // with serverUnavailable. The catch below shows either message and unlocks the
                    // form.
                    if (acct != null) {
                        // Send id_token to server
                        RestClient client = RestClient.getInstance();
                        JSONObject body = new JSONObject();
                        body.put("id_token", acct.getIdToken());
                        client.post(this, "/users/google/login", null, body, this::onLoginResponse,  new RestErrorListener(this, coordinatorLayout) {
                            @Override
                            public void commonErrorAction() {
                                setLoading(false);
                            }
                        });
                    } else {
                        throw new ConnectException(getString(R.string.cantGetAccountDetails));
                    }
                } else {
                    throw new ConnectException(getString(R.string.serverUnavailable));
                }
            } catch (Exception e) {
                showSnackbar(coordinatorLayout, e.getMessage());
                setLoading(false);
            }
        }
    }

    /**
     * Posts the change to the UI thread, so network and SDK callbacks can call this on any thread.
     * runOnUiThread runs it at once when already on the UI thread.
     */
    private void setLoading(boolean loading) {
        runOnUiThread(() -> applyLoadingState(loading));
    }

    /**
     * Toggles every input, button and link on all three cards together, whichever card is showing,
     * and shows or hides all three progress bars as one.
     */
    private void applyLoadingState(boolean loading) {
        // Login page
        loginEmail.setEnabled(!loading);
        loginPassword.setEnabled(!loading);
        loginButton.setEnabled(!loading);
        facebookLoginButton.setEnabled(!loading);
        googleSignInButton.setEnabled(!loading);
        loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginSignupLink.setEnabled(!loading);
        loginRecoverLink.setEnabled(!loading);

        // Sign up page
        signupEmail.setEnabled(!loading);
        signupPassword.setEnabled(!loading);
        signupConfirmPassword.setEnabled(!loading);
        signupButton.setEnabled(!loading);
        signupProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        signupLoginLink.setEnabled(!loading);

        // Recover password page
        recoverEmail.setEnabled(!loading);
        recoverButton.setEnabled(!loading);
        recoverProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        recoverLoginLink.setEnabled(!loading);
        recoverSignupLink.setEnabled(!loading);
    }

    private void onRecoverResponse(String response) {
        // Any response unlocks the form. Only the exact response text "true" shows the check-email
        // message.
        setLoading(false);
        if (response.equals("true")) {
            showSnackbar(coordinatorLayout, getString(R.string.checkEmail));
        }
    }

    private static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private static void onGoogleConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures are ignored
    }

    /**
     * Expects a JSON object with a string "api_key". Text that is not JSON, or has no such key,
     * throws JSONException, and the form is unlocked with no message. On success the form stays
     * locked because finish() closes the screen.
     */
    private void onLoginResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);

            // Extract API key and save it
            String api_key = obj.getString("api_key");
            RestClient.setApiKey(Authentication.this, api_key);
            Logger.logDebug("Authentication", "API key received");
            // Start the GCM registration service
            Intent registrationIntent = new Intent(this, RegistrationIntentService.class);
            startService(registrationIntent);
            // Close this activity
            finish();
        } catch (JSONException e) {
            setLoading(false);
        }
    }

    /**
     * Static and protected, so other code can use it with any layout. A null layout drops the
     * message without error.
     */
    protected static void showSnackbar(CoordinatorLayout coordinatorLayout, String text) {
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The card is made visible first so the slide-in animation is drawn.
     */
    private void showCard(CardView view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slideInAnimation);
    }

    private void hideCard(CardView view) {
        view.startAnimation(slideOutAnimation);
        view.setVisibility(View.GONE);
    }

    /**
     * Uses the window token of the focused view. It does nothing when no view has focus or the
     * input service is unavailable.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}

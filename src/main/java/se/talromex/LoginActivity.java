/*
 * Runs the sign-in screen. It fills the form from saved instance state or default shared
 * preferences, and enables the login button only while the form can be submitted. It then logs in
 * through the shared core service connection, either with a username and password or with a Google
 * ID token. Registration, preferences and Google sign-in run as child activities, and their
 * results return through onActivityResult. When a login is started, the activity sets the
 * LOGGED_IN result and finishes, and saveCredentials writes the credentials back according to the
 * remember-me and Google checkboxes. While the activity is resumed, a Handler message loop runs
 * connectivity checks and shows a banner when one fails.
 */
package se.talromex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.CommonAnimations;
import net.talromex.android.core.ConnectivityChecker;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

import se.talromex.preferences.LoginPreferencesActivity;

/**
 * Serves as the click listener for the login button, the Google checkbox and the connectivity
 * banner, and as the connection-failure listener of the auto-managed Google API client.
 */
public class LoginActivity extends RoboFragmentActivity
    implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Item ids added in onPrepareOptionsMenu and matched in onOptionsItemSelected.
     */
    public final static int MENU_PREFERENCES = Menu.FIRST;
    public final static int MENU_REGISTER_NEW_ACCOUNT = Menu.FIRST +1;
    
    /**
     * Request codes that onActivityResult uses to tell the three child activities' results apart.
     */
    private final static int REQUEST_REGISTER = 1;   
    private final static int REQUEST_PREFERENCES = 2;
    private final static int REQUEST_GOOGLE_SIGN_IN = 3;
    /**
     * Result code passed to setResult just before finish, once a login has been started.
     */
    public final static int LOGGED_IN = 1;
    
    
    
    /**
     * Views injected from the login layout, usable only after setContentView in onCreate has run.
     */
    @InjectView(R.id.UsernameText) private TextView userNameText;
    @InjectView(R.id.PasswordText) private TextView passwordText;
    @InjectView(R.id.LoginButton)  private Button loginButton;
    @InjectView(R.id.RememberMeCheckBox) private CheckBox rememberMeCheckBox;
    @InjectView(R.id.GoogleAccountCheckBox) private CheckBox googleAccountCheckBox;
    @InjectView(R.id.bgimage) private ImageView bgImage;
    @InjectView(R.id.ConnectivityText) private TextView connectivityText;
    
    /**
     * Progress through the SEARCH, MENU, SEARCH sequence checked in onKeyUp; only onCreate resets
     * it.
     */
    private int magicKeyPresses = 0;

    /**
     * Auto-managed client, so enableAutoManage connects and disconnects it with the activity's
     * lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Google identity from a registration result or a successful sign-in. login reuses it only
     * when both email and token are non-null, and saveCredentials stores it.
     */
    private String googleEmail;
    private String googleToken;
    private String googlePhoto;
    /**
     * Service name sent with every Google credential and stored alongside the token.
     */
    private final static String googleServiceName = "cp";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Selects a 32-bit window format with dithering for the full-screen background images.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setTitle(""); // hide the title
        // Makes the action bar fully transparent, with no title or home affordance.
        getActionBar().setBackgroundDrawable(new ColorDrawable(0x00000000));
        
        userNameText.addTextChangedListener(textWatcher);
        passwordText.addTextChangedListener(textWatcher);
        rememberMeCheckBox.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // Starts disabled; the text watcher, the Google checkbox handler and loadCredentials
        // decide when it turns on.
        loginButton.setEnabled(false);
        // LightingColorFilter multiplies each channel by 0x33/0xFF, about one fifth, and then adds
        // 0xC0, 0x54 and 0x00, so the background is tinted strongly toward the added colour.
        loginButton.getBackground().setColorFilter(new LightingColorFilter(0x33333333, 0xFFC05400));

        googleAccountCheckBox.setOnClickListener(this);
        // The banner stays hidden until a check fails. It is clickable so that a tap forces an
        // immediate recheck.
        connectivityText.setVisibility(View.GONE);
        connectivityText.setClickable(true);
        connectivityText.setOnClickListener(this);

        // Declared final so the connection callback below can read it after onCreate has returned.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .build();
        // Stays disabled until the Google client connects; onConnectionFailed disables it again.
        googleAccountCheckBox.setEnabled(false);
        
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    // Unless the activity was started to couple accounts, any cached Google
                    // account is signed out once the client connects.
                    if (!getIntent().hasExtra("couple")) {
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                    }
                    googleAccountCheckBox.setEnabled(true);
                    // Site flag that defaults to true. When it is false, the Google option is
                    // hidden and unchecked, which leaves only the username and password path.
                    if (!prefs.getBoolean("siteInfo_googleAuthentication", true)) {
                        googleAccountCheckBox.setVisibility(View.GONE);
                        googleAccountCheckBox.setChecked(false);
                    }
                }
        
                @Override
                public void onConnectionSuspended(int i) {
                }
            })
            .build();
        
        // The hint shows whether the site expects a username or an email address.
        if (prefs.getBoolean("siteInfo_usernameLogin", false)) {
            userNameText.setHint(R.string.usernameHint);        	
        } else {
            userNameText.setHint(R.string.EmailAddress);        	        	
        }
        
        PackageManager packageManager = getPackageManager();
        try {
            // Shows this package's version name. If the lookup fails, the error is only logged and
            // the text keeps its layout value.
            PackageInfo packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            TextView version = (TextView) findViewById(R.id.VersionText);
            version.setText(packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CDN", "Exception getting package info", e);
        }
        
        magicKeyPresses = 0;

        // After recreation, the form comes from the bundle written by onSaveInstanceState, and
        // only a fresh start reads stored credentials. Here the button needs only Google or a
        // non-empty username, not a password.
        if (savedInstanceState != null) {
        	userNameText.setText(savedInstanceState.getString("username"));        	
        	passwordText.setText(savedInstanceState.getString("password"));        	
        	googleAccountCheckBox.setChecked(savedInstanceState.getBoolean("google"));
        	rememberMeCheckBox.setChecked(savedInstanceState.getBoolean("rememberMe"));
        	findViewById(R.id.UserNamePasswordLayout).setVisibility(googleAccountCheckBox.isChecked() ? View.GONE : View.VISIBLE);        	     
        	loginButton.setEnabled(googleAccountCheckBox.isChecked() || (userNameText.length() > 0));
        } else {
            loadCredentials();
        }
        // A "register" extra opens registration at once and forwards all extras. onActivityResult
        // removes the extra when registration returns.
        if (this.getIntent().hasExtra("register")) {
            Intent registerIntent = new Intent(this, RegisterActivity.class);
            registerIntent.putExtras(this.getIntent().getExtras());
            Log.d("CDN.login", "register ");
            startActivityForResult(registerIntent, REQUEST_REGISTER);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);            
        }
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	outState.putString("username", userNameText.getText().toString());        	
    	outState.putString("password", passwordText.getText().toString());        	
    	outState.putBoolean("google", googleAccountCheckBox.isChecked());
    	outState.putBoolean("rememberMe",  rememberMeCheckBox.isChecked());

    }
    
    
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("CDN.login", "onResume()");
        // Math.random()*5 lies in [0,5); rounding gives 0..5, and adding 1 gives 1..6. For
        // example, 0.93 becomes 4.65, rounds to 5 and picks loginbg6, while 1 falls to the
        // default. The end values 1 and 6 each come from half-width ranges.
        int img = (int)(Math.round(Math.random()*5) + 1);
        switch (img) {
        case 2: bgImage.setImageResource(R.drawable.loginbg2);
            break;
        case 3: bgImage.setImageResource(R.drawable.loginbg3);
            break;
        case 4: bgImage.setImageResource(R.drawable.loginbg4);
            break;
        case 5: bgImage.setImageResource(R.drawable.loginbg5);
            break;
        case 6: bgImage.setImageResource(R.drawable.loginbg6);
            break;
	default: bgImage.setImageResource(R.drawable.loginbg1);
	}
    	
    	// Cleared before the first check is queued, so a finished checker may reschedule; the
    	// first check runs after 3 s.
    	paused = false;
    	handler.sendEmptyMessageDelayed(MESSAGE_CHECK_CONNECTIVITY, CONNECTIVITY_CHECK_INITIAL_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting paused and removing the queued message stop the loop. A checker already running
        // still finishes, sees paused and schedules nothing.
        paused = true;
        handler.removeMessages(MESSAGE_CHECK_CONNECTIVITY);   	
    }

    @Override
    protected void onDestroy()
    {
    	// Persists the form every time the activity is destroyed, including after finish following
    	// a login.
    	saveCredentials();
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.LoginButton)
        {
            tryLogin();
            
        }
        else if (v.getId() == R.id.GoogleAccountCheckBox)
        {
            View usernamePassword = findViewById(R.id.UserNamePasswordLayout);
            usernamePassword.setVisibility(googleAccountCheckBox.isChecked() ? View.GONE : View.VISIBLE);
            // Disabled only when Google is off and either the username is empty or the password is
            // empty without remember-me. For example, a username with an empty password and
            // remember-me checked enables it, because login then falls back to the stored
            // password.
            if (!googleAccountCheckBox.isChecked() && (userNameText.getText().length() <= 0 || (passwordText.getText().length() <= 0 && !rememberMeCheckBox.isChecked()))) {
                loginButton.setEnabled(false);            	
            } else {
                loginButton.setEnabled(true);
            }
        } else if (v.getId() == R.id.ConnectivityText) {
            // A tap runs a check now; handleMessage first drops any delayed check still queued.
            handler.sendEmptyMessage(MESSAGE_CHECK_CONNECTIVITY);
        }
    }

    private void tryLogin() 
    {
        CoreServiceConnection core = Application.getCore();

        // Without a network, it only shows a toast and starts a connectivity check.
        if (!AndroidUtils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.LoginNoNetworkConnectivity, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MESSAGE_CHECK_CONNECTIVITY);
        } else if (core.service() == null || core.service().isLoggingOut()) {
            // Service not ready or still logging out: retry once after a delay
            loginButton.setEnabled(false);
            // The new Handler binds to the main thread's looper, so the single retry runs on the
            // UI thread after 2000 ms. If the service is still not ready, the button is re-enabled
            // for a manual retry.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (core.service() == null || core.service().isLoggingOut()) {
                        Toast.makeText(LoginActivity.this, R.string.LoggingOutPleaseTryAgain, Toast.LENGTH_SHORT).show();
                        loginButton.setEnabled(true);    
                    } else {
                        login();
                    }
                }
            }, 2000);
        } else {
            login();
        }
    }
 
    private void login() 
    {
        final CoreServiceConnection core = Application.getCore();
        // The work runs inside an InitStateRunnable for SERVICE_CONNECTED handed to
        // runOnInitState, so the form is read when it runs, not when login is called.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.SERVICE_CONNECTED) {
            @Override
            public void run() {
                String userName = userNameText.getText().toString();
                // Order matters here. The prefix and suffix shortcuts each need their percent
                // sign, so the catch-all that turns every remaining % into @ has to come last. The
                // expanded name is written back into the field. The patterns are regular
                // expressions but contain no special characters.
                if (userName.contains("%")) { // magic login name shortcuts for internal use
                    userName = userName.replaceAll("a%", "admin%");
                    userName = userName.replaceAll("jd%", "jane.doe%");
                    userName = userName.replaceAll("js%", "john.smith%");
                    userName = userName.replaceAll("rr%", "richard.roe%");
                    userName = userName.replaceAll("mt%", "main+test%");
                    userName = userName.replaceAll("it%", "integrationtest@");
                    userName = userName.replaceAll("%cn", "@corp-net.example");
                    userName = userName.replaceAll("%cs", "@corp-se.example");
                    userName = userName.replaceAll("%", "@"); // must be last
                    userNameText.setText(userName);
                }
                String password;
                // An empty field means the remembered password. It is read from the "password"
                // preference, or is an empty string when none is stored.
                if (passwordText.getText().length() > 0) {
                    password = passwordText.getText().toString();
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    password = prefs.getString("password", "");                        
                }
       
                // Preferences are reloaded and the client is set up again before new credentials
                // go in, and any earlier API token is cleared first.
                core.service().loadPreferences();
                core.service().setupClient();
                core.client().setApiToken(null); 

                // On the password path, the button is disabled and shows the logging-in text, the
                // login starts, and the activity finishes with LOGGED_IN.
                if (!googleAccountCheckBox.isChecked()) {
                    Log.i("CDN.login", "Login " + userName);
                    loginButton.setEnabled(false);
                    loginButton.setText(R.string.LoggingIn);
                    core.client().setCredentials(userName, password);
                    core.service().login();
                    setResult(LOGGED_IN);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    Log.i("CDN.login", "Login with google");
                    // A Google identity already held is reused. Otherwise the Google sign-in
                    // activity starts, and login continues in onActivityResult under
                    // REQUEST_GOOGLE_SIGN_IN.
                    if (googleEmail != null && googleToken != null) {
                        core.client().setGoogleCredentials(googleEmail, googleServiceName, googleToken);
                        core.service().login();
                        setResult(LOGGED_IN);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
                    }
                }
            }
        });
    }

    
    /**
     * Fills the form from default shared preferences and runs again after the preferences screen
     * returns. A stored password is never put in the field; the hint and the checked remember-me
     * box signal it, and login reads it from preferences later.
     */
    private void loadCredentials() {        

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Username
        String username = prefs.getString("username", null);
        userNameText.setText(username);

        // Password, if remembered
        String password = prefs.getString("password", null);

        // The Google checkbox follows whether a "googleLogin" key exists, but only when the site
        // allows Google sign-in (default true).
        if (prefs.getBoolean("siteInfo_googleAuthentication", true)) {
            googleAccountCheckBox.setChecked(prefs.contains("googleLogin"));
        }
        if (password != null) {
            passwordText.setHint(R.string.passwordSavedHint);
            rememberMeCheckBox.setChecked(true);
            
        } else {
            // With no stored password, remember-me is unchecked unless a Google login was saved,
            // in which case it keeps its current state.
            if (!prefs.contains("googleLogin")) {
                rememberMeCheckBox.setChecked(false);
            }
            passwordText.setHint(R.string.passwordHint);
            passwordText.setText(null);
        } 
        // In couple mode the Google box is checked but hidden. The user types a username and
        // password and then goes through Google sign-in, and onActivityResult sends both together.
        if (getIntent().hasExtra("couple")) {
            googleAccountCheckBox.setVisibility(View.GONE);
            googleAccountCheckBox.setChecked(true);
            findViewById(R.id.UserNamePasswordLayout).setVisibility(View.VISIBLE);        	
            findViewById(R.id.CoupleAccountInfoText).setVisibility(View.VISIBLE);        	
        } else {            
            findViewById(R.id.UserNamePasswordLayout).setVisibility(googleAccountCheckBox.isChecked() ? View.GONE : View.VISIBLE);
            findViewById(R.id.CoupleAccountInfoText).setVisibility(View.GONE);
        }
        // Enabled when Google is checked or the stored username is non-empty.
        loginButton.setEnabled(googleAccountCheckBox.isChecked() || (username != null && username.length() > 0));
    }

    
    /**
     * Keeps the two credential kinds exclusive: saving one removes the other's keys. commit writes
     * synchronously before returning.
     */
    private void saveCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();

        // Credentials are only saved when RememberMe is checked.
        if (rememberMeCheckBox.isChecked()) {
            if (googleAccountCheckBox.isChecked()) {
            	Log.d("CDN.login", "Saving google credentials");
                edit.remove("username"); // make sure there's no old password or username
                edit.remove("password");
                edit.putString("googleEmail", googleEmail);
                edit.putString("googleToken", googleToken);
                // Milliseconds since the epoch, recording when the token was saved.
                edit.putLong("googleTimeStamp", System.currentTimeMillis());
                edit.putString("googleServiceName", googleServiceName);
                edit.putString("googlePhoto", googlePhoto);
                edit.putBoolean("googleLogin", true);
            } else {
            	Log.d("CDN.login", "Saving username/password credentials");
                edit.remove("googleToken"); // remove the rest
                edit.remove("googleTimeStamp");
                edit.remove("googleEmail");
                edit.remove("googleLogin");
            	edit.putString("username", userNameText.getText().toString());
                // An empty field leaves any earlier stored password in place, so a remembered
                // password survives logins made with the field blank.
                if (passwordText.getText().length() > 0) {
                	edit.putString("password", passwordText.getText().toString());
                }
            }
        } else {
            // Without remember-me, these six keys are removed, while googleServiceName and
            // googlePhoto stay as they were.
            edit.remove("username");
            edit.remove("password");
            edit.remove("googleToken");
            edit.remove("googleTimeStamp");
            edit.remove("googleEmail");
            edit.remove("googleLogin");
        }
        edit.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Rebuilt on every preparation so the items follow the current site flags; both flags
        // default to showing their item.
        menu.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs.getBoolean("siteInfo_registrationOpen", true)) { 
            menu.add(Menu.NONE, MENU_REGISTER_NEW_ACCOUNT, 0, R.string.NewAccount).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (prefs.getBoolean("preferencesAccessible", true)) {
            menu.add(Menu.NONE, MENU_PREFERENCES, 0, R.string.preferences).setIcon(R.drawable.ic_action_action_settings).setShowAsActionFlags(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        switch (itemId)
        {
        case MENU_PREFERENCES:
        {
            // Saved first because the preferences result calls loadCredentials, which would
            // otherwise replace what was typed with the older stored values.
            saveCredentials();
            Intent intent = new Intent(this, LoginPreferencesActivity.class);
            startActivityForResult(intent, REQUEST_PREFERENCES);
            break;
        }
        case MENU_REGISTER_NEW_ACCOUNT:
        {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivityForResult(intent, REQUEST_REGISTER);
            break;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("CDN.login", "onActivityResult " + requestCode + " " + resultCode);
        if (requestCode == REQUEST_REGISTER)
        {
            // With data, registration's values replace the form and are saved. Login starts on
            // RESULT_OK; otherwise an optional "message" extra is shown in a dialog.
            if (intent != null) {
            	Log.d("CDN.login", "Registered " + intent.getStringExtra("email"));
                userNameText.setText(intent.getStringExtra("email"));
                passwordText.setText(intent.getStringExtra("password"));
                googleAccountCheckBox.setChecked(intent.getBooleanExtra("google", false));
                rememberMeCheckBox.setChecked(intent.getBooleanExtra("rememberMe", false));
                if (intent.hasExtra("googleEmail")) {
                    googleEmail = intent.getStringExtra("googleEmail");                	
                }
                if (intent.hasExtra("googleToken")) {
                    googleToken = intent.getStringExtra("googleToken");                	
                }
                saveCredentials();
                if (resultCode == RESULT_OK) {
                    login();
                } else if (intent.hasExtra("message")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(intent.getStringExtra("message"));
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();    	    	
                }
            }else if (resultCode != RESULT_CANCELED) {
            	Log.d("CDN.login", "Register canceled");
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);            
            }
            // Removes the extra from this activity's intent, so later getIntent() checks no longer
            // see a registration request.
            getIntent().removeExtra("register");
        } else if (requestCode == REQUEST_PREFERENCES) {
            // Preferences may have changed the stored credentials or site flags, so the form is
            // reloaded.
            loadCredentials();
        } else if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            // A null or failed result, or a success without an account, leaves the form open and
            // shows a toast.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result != null && result.isSuccess()) {
                // Google Sign In was successful
                GoogleSignInAccount account = result.getSignInAccount();
                if (account != null) {
                	googleEmail = account.getEmail();
                	// The ID token is the one requested through requestIdToken in onCreate, and it
                	// becomes the Google credential on the core client.
                	googleToken = account.getIdToken();
                	if (account.getPhotoUrl() != null) {
                	    googlePhoto = account.getPhotoUrl().toString();
                	} else {
                	    googlePhoto = null;
                	}
                	String googleName = account.getDisplayName();
                    CoreServiceConnection core = Application.getCore();
                	// In couple mode, the typed username and password are sent together with the
                	// Google identity.
                	if (getIntent().hasExtra("couple")) {
                        Log.d("CDN.login", "Couple account login " + googleName + " " + userNameText.getText());
                	    core.client().setCoupleGoogleCredentials(userNameText.getText().toString(), passwordText.getText().toString(), googleEmail, googleServiceName, googleToken);
                	} else {
                        core.client().setGoogleCredentials(googleEmail, googleServiceName, googleToken);
                	}
                    loginButton.setEnabled(false);
                    loginButton.setText(R.string.LoggingIn);
                    // Saved before login so the new Google identity is stored when remember-me is
                    // checked.
                    saveCredentials();
                    core.service().login();

                    setResult(LOGGED_IN);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    Toast.makeText(this, R.string.GoogleLoginNoAccount, Toast.LENGTH_LONG).show();    	                
                }
            } else {
                Toast.makeText(this, R.string.GoogleLoginNoSuccess, Toast.LENGTH_LONG).show();
        	
            }
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Magic sequence: SEARCH, MENU, SEARCH
        if ((((magicKeyPresses == 0) || (magicKeyPresses == 2)) && (keyCode == KeyEvent.KEYCODE_SEARCH))
                || ((magicKeyPresses == 1) && (keyCode == KeyEvent.KEYCODE_MENU))) {
            magicKeyPresses = magicKeyPresses + 1;
            Log.v("CDN", "Magic key press " + magicKeyPresses);
            if (magicKeyPresses >= 3) {
                Toast.makeText(this, "Simulation mode", Toast.LENGTH_SHORT).show();
            }
            return true;      
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Shared by both text fields. On each change it enables the button when Google is checked, or
     * when the username is non-empty and there is a password or remember-me.
     */
    private TextWatcher textWatcher = new TextWatcher() {

            @Override public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (googleAccountCheckBox.isChecked() || (userNameText.getText().length() > 0 &&
                        (passwordText.getText().length() > 0 || rememberMeCheckBox.isChecked()))) {
                    loginButton.setEnabled(true);                	
                } else {
                    loginButton.setEnabled(false);
                }

            }};

    /**
     * While the client cannot connect to Google Play services, the Google option stays
     * unavailable.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        googleAccountCheckBox.setEnabled(false);
    }


    
    private final static int MESSAGE_CHECK_CONNECTIVITY = 1;
    
    /**
     * Delays in milliseconds: 3 s after resume, 30 s after a good check, and 10 s after a failed
     * check or while a checker is busy.
     */
    private final static int CONNECTIVITY_CHECK_INITIAL_INTERVAL = 3000;
    private final static int CONNECTIVITY_CHECK_OK_INTERVAL = 30 * 1000;
    private final static int CONNECTIVITY_CHECK_FAIL_INTERVAL = 10 * 1000;

    /**
     * Non-null only while a check runs, so it doubles as the busy flag.
     */
    private ConnectivityChecker connectivityChecker;
    /**
     * Stays true until the first onResume, so a check finishing before then or after onPause
     * schedules nothing.
     */
    private boolean paused = true;
    /**
     * The no-argument Handler binds to the thread that creates the activity, so check messages are
     * handled on that looper.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_CHECK_CONNECTIVITY) {
                // Drops any queued duplicates, so at most one delayed check stays pending after a
                // manual or immediate check.
                removeMessages(MESSAGE_CHECK_CONNECTIVITY);

                if (connectivityChecker != null) {
                    Log.d("CDN", "Connectivity checker busy");
                    handler.sendEmptyMessageDelayed(MESSAGE_CHECK_CONNECTIVITY, CONNECTIVITY_CHECK_FAIL_INTERVAL);
                } else {
                    connectivityChecker = new ConnectivityChecker(LoginActivity.this);
                    connectivityChecker.onFinish(new Runnable() {
                        @Override
                        public void run() {
                            // The result is read before the field is cleared, because clearing it
                            // lets the next message start a new checker.
                            ConnectivityChecker.Result result = connectivityChecker.getResult(); 
                            connectivityChecker = null;
                            // When paused, there is no banner update and no reschedule; onResume
                            // restarts the loop.
                            if (paused) return;
                            // The ordinal comparison treats OK and any constant declared after it
                            // as success, and a null result counts as failure.
                            if (result != null && result.ordinal() >= ConnectivityChecker.Result.OK.ordinal()) {
                                connectivityText.setVisibility(View.GONE);
                                handler.sendEmptyMessageDelayed(MESSAGE_CHECK_CONNECTIVITY, CONNECTIVITY_CHECK_OK_INTERVAL);
                            } else {
                                connectivityText.setVisibility(View.VISIBLE);
                                connectivityText.setAnimation(CommonAnimations.fadeIn(300));
                                // Each listed failure maps to a message. OK, unlisted values and
                                // null leave the banner showing its current text.
                                Integer textResource = null;
                                if (result != null) {
                                switch (result) {
                                case AIRPLANE_MODE: textResource = R.string.ConnectivityAirplaneMode;
                                    break;
                                case NO_NETWORK_CONNECTION: textResource = R.string.ConnectivityNoNetworkConnection;
                                    break;
                                case NO_INTERNET_DNS: textResource = R.string.ConnectivityNoInternetDNS;
                                    break;
                                case NO_INTERNET_CONNECT: textResource = R.string.ConnectivityNoInternetConnect;
                                    break;
                                case NO_INTERNET_HTTP: textResource = R.string.ConnectivityNoInternetHttp;
                                    break;
                                case NO_TALROMEX: textResource = R.string.ConnectivityNoTalromex;
                                    break;
                                case NO_BACKEND: textResource = R.string.ConnectivityNoBackend;
                                    break;
                                case OK:
                                    break;
                                default:
                                    break;
                                }
                                }
                                if (textResource != null) {
                                    connectivityText.setText(textResource);
                                }
                                // Failures are rechecked every 10 s until a check succeeds and
                                // hides the banner.
                                handler.sendEmptyMessageDelayed(MESSAGE_CHECK_CONNECTIVITY, CONNECTIVITY_CHECK_FAIL_INTERVAL);
                            }
                        }
                    });
                    // onFinish has already been registered, so the callback is in place before the
                    // check starts.
                    connectivityChecker.execute();
                }
            }
        }
    };
}

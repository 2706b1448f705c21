/*
 * Collects an email plus either a password or a Google sign-in, posts them as a registration
 * request and hands the outcome back to the activity that started this one. onCreate wires the
 * injected views and builds a GoogleApiClient whose connection callback enables the Google
 * checkbox. The Register button and the action-bar item both run validate and then register.
 * register either builds the parameter map at once or first opens the Google sign-in screen and
 * carries on in onActivityResult. Every path ends in a RegisterTask that posts the map off the UI
 * thread; on success saveAndContinue sets a result intent and finishes.
 */
package se.talromex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.dto.RegisterResponse;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

@ContentView(R.layout.register)
public class RegisterActivity extends RoboFragmentActivity 
	implements View.OnClickListener, android.view.View.OnFocusChangeListener, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Added in group Menu.FIRST, so onPrepareOptionsMenu can remove the whole group and add the
	 * item again without duplicates.
	 */
	private static final int MENU_REGISTER = 1001;
	/**
	 * Matched against the request code in onActivityResult to recognise the return from the Google
	 * sign-in screen.
	 */
	private static final int REQUEST_GOOGLE_SIGN_IN = 3;
	/**
	 * Has the same value as Activity.RESULT_FIRST_USER, so callers can tell it apart from
	 * RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_OK_BLOCKED = 1;
	@InjectView(R.id.EmailText) private EditText emailText;
	@InjectView(R.id.RememberMeCheckBox) private CheckBox rememberMeCheckBox;
	@InjectView(R.id.GoogleAccountCheckBox) private CheckBox googleAccountCheckBox;
	@InjectView(R.id.Password1Text) private EditText password1Text;
	@InjectView(R.id.Password2Text) private EditText password2Text;
	@InjectView(R.id.RegisterButton) private Button registerButton;
	@InjectView(R.id.LoginButton) private Button loginButton;
    /**
     * Auto-managed through enableAutoManage, so it connects and disconnects with this activity's
     * lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;

	/**
	 * Created in onCreate and read later by RegisterTask on its background thread.
	 */
	private CoreClient coreClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFormat(PixelFormat.RGBA_8888) ;	  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER) ;
        // Declared final so the anonymous connection callback below can read the site settings.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        coreClient = CoreService.createCoreClient(this);
		emailText.setOnFocusChangeListener(this);
		googleAccountCheckBox.setOnClickListener(this);
		// The ID token requested here is what gets sent as googleToken once the sign-in screen
		// succeeds.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.requestIdToken("YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com")
				.build();
		googleAccountCheckBox.setEnabled(false); // Enabled when we get Google Play Services connected
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						// When the caller passes "couple", the current sign-in is kept. Without it
						// the cached account is dropped, so the sign-in screen offers the account
						// choice again.
						if(!getIntent().hasExtra("couple")) {
							// Forget connection to google for this request
							Auth.GoogleSignInApi.signOut(mGoogleApiClient);
						}
						googleAccountCheckBox.setEnabled(true);
						// The site setting defaults to true. When it is false, the Google option
						// is hidden and unchecked and the password fields are shown, which leaves
						// the password path as the only one.
						if(!prefs.getBoolean("siteInfo_googleAuthentication", true)) {
							googleAccountCheckBox.setVisibility(View.GONE);
							googleAccountCheckBox.setChecked(false);
							findViewById(R.id.PasswordLayout).setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onConnectionSuspended(int arg0) {
					}
				})
				.build();
		// A caller-supplied email is filled in and focus moves to the password, since the email
		// step is already done.
		if(getIntent().hasExtra("email")) {
			emailText.setText(getIntent().getStringExtra("email"));
			password1Text.requestFocus();
		}
		// A caller-supplied token starts the form in Google mode; the next line then hides or
		// shows the password fields from the checkbox state.
		if(getIntent().hasExtra("googleToken"))
			googleAccountCheckBox.setChecked(true);
		findViewById(R.id.PasswordLayout).setVisibility(googleAccountCheckBox.isChecked() ? View.GONE : View.VISIBLE);
		rememberMeCheckBox.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	    registerButton.getBackground().setColorFilter(
	    		new LightingColorFilter(0x44444444, 0xFFE27225));
		loginButton.setOnClickListener(this);
		// Hides the already-registered hint once the key has ever been stored, whatever its value.
		if(prefs.contains("everLoggedIn"))
			findViewById(R.id.AlreadyRegisteredLayout).setVisibility(View.GONE);
	}
	
	// OnClickListener
	@Override
	public void onClick(View v) {
		// The remember-me checkbox also uses this listener but has no case, so its clicks change
		// nothing here; its state is only read in saveAndContinue.
		switch(v.getId()) {
		case R.id.GoogleAccountCheckBox:
			findViewById(R.id.PasswordLayout).setVisibility(googleAccountCheckBox.isChecked() ? View.GONE : View.VISIBLE);
			break;
		case R.id.LoginButton:
			// Finishing without setResult gives the caller RESULT_CANCELED.
			finish();
			break;
		case R.id.RegisterButton:
			if(validate())
				register();
			break;
		}
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is prepared, so the group is removed before the item is
		// added again.
		menu.removeGroup(Menu.FIRST);
		menu.add(Menu.FIRST, MENU_REGISTER, Menu.NONE, R.string.Register).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case MENU_REGISTER:
			if(validate())
				register();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private boolean validate() {
		String email = emailText.getText().toString();
		if(email == null || email.length() == 0 || !email.matches(".+@.+\\..+")) {
			Toast.makeText(this, R.string.RegisterValidationNoEmail, Toast.LENGTH_LONG).show();
			return false;
		}
		if(!googleAccountCheckBox.isChecked()) {
			String password1 = password1Text.getText().toString();
			if(password1 == null || password1.length() < 6) {
				Toast.makeText(this, R.string.RegisterValidationPasswordTrivial, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false only when the password path rejects the input. It returns true both when a
	 * request starts and when only the sign-in screen is opened.
	 */
	private boolean register() {
		if(googleAccountCheckBox.isChecked()) {
			// A token and a Google email from the launching intent skip the sign-in screen and
			// register directly.
			if (getIntent().getStringExtra("googleToken") != null && getIntent().getStringExtra("googleEmail") != null) {
				Log.d("CDN.register", "Register with pre-authorized google account");
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("client", "cdn-android");
				params.put("email", emailText.getText().toString());
				params.put("googleEmail", getIntent().getStringExtra("googleEmail"));
				params.put("googleService", "cp");
				params.put("googleToken", getIntent().getStringExtra("googleToken"));
				// No task is started once the activity is finishing.
				if(!isFinishing())
					new RegisterTask(params).progressDialog(getString(R.string.RegisteringAccount)).cancelable().execute();
			} else {
				// The result comes back to onActivityResult under REQUEST_GOOGLE_SIGN_IN.
				startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient),
						REQUEST_GOOGLE_SIGN_IN);				
			}
		} else {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("client", "cdn-android");
			params.put("email", emailText.getText().toString());
			// Checks that the field is empty before checking that the two fields match. On a
			// mismatch focus goes to the confirmation field.
			if(password1Text.getText().length() == 0) {
				Toast.makeText(this, R.string.PasswordMissing, Toast.LENGTH_LONG).show();
				return false;
			} else if(!password1Text.getText().toString().equals(password2Text.getText().toString())) {
				password2Text.requestFocus();
				Toast.makeText(this, R.string.PasswordsDontMatch, Toast.LENGTH_LONG).show();
				return false;
			} else {
				try {
					params.put("password", password1Text.getText().toString());
				} catch(Exception e) {
					Log.e("CDN.register", null, e);
				}
			}
			new RegisterTask(params).progressDialog(getString(R.string.RegisteringAccount)).cancelable().execute();
		}
		return true;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("CDN.login", "onActivityResult " + requestCode + " " + resultCode);
		switch(requestCode) {
		case REQUEST_GOOGLE_SIGN_IN:
			// A successful result with an account builds the same map as the pre-authorized path,
			// but the Google email and ID token come from the account just signed in.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if(result.isSuccess()) {
				GoogleSignInAccount acct = result.getSignInAccount();
				if(acct != null) {
					Log.d("CDN.register", "Got google account info");
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("client", "cdn-android");
					params.put("email", emailText.getText().toString());
					params.put("googleEmail", acct.getEmail());
					params.put("googleService", "cp");
					params.put("googleToken", acct.getIdToken());
					if(!isFinishing())
						new RegisterTask(params).progressDialog(getString(R.string.RegisteringAccount)).cancelable().execute();
				} else
					Toast.makeText(this, R.string.GoogleLoginNoAccount, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.GoogleLoginNoSuccess, Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Called for connection failures because enableAutoManage was given this activity as its
		// listener; the Google option stays disabled.
		googleAccountCheckBox.setEnabled(false);
	}
	/**
	 * The password extra is whatever the password field holds, which can be empty in Google mode.
	 * googleEmail and googleToken are forwarded only when they came in the launching intent; an
	 * account obtained through the sign-in screen is not added here.
	 */
	private void saveAndContinue(boolean blocked, String message) {
		Intent intent = new Intent();
		intent.putExtra("email", emailText.getText().toString());
		intent.putExtra("google", googleAccountCheckBox.isChecked());
		intent.putExtra("password", password1Text.getText().toString());
		intent.putExtra("rememberMe", rememberMeCheckBox.isChecked());
		intent.putExtra("message", message);
		if(getIntent().hasExtra("googleEmail"))
			intent.putExtra("googleEmail", getIntent().getStringExtra("googleEmail"));
		if(getIntent().hasExtra("googleToken"))
			intent.putExtra("googleToken", getIntent().getStringExtra("googleToken"));
		if(blocked)
			setResult(RESULT_OK_BLOCKED, intent);
		else
			setResult(RESULT_OK, intent);
		finish();
	}

	// ------------- RegisterTask -----------------
	private class RegisterTask extends BackgroundTask {

		/**
		 * Sent as the POST body to /core/user.
		 */
		Map<String,Object> params;
		/**
		 * Stays null when the request fails; onPostExecute reads it only when errorMessage is
		 * null.
		 */
		RegisterResponse registerResponse = null;
		
		public RegisterTask(Map<String,Object> params) {
			super(RegisterActivity.this);
			this.params = params;
		}

		@Override
		protected Void doInBackground(Void... values) {
			try {
				registerResponse = coreClient.getRestClient().resource("/core/user").post(RegisterResponse.class, params);
			} catch(UnexpectedResponseException e) {
				Log.d("CDN.register", "Register returned status " + e.getStatus());
				// A plain-text error body is shown, trimmed, as the message; any other content
				// type gets the generic Failed string. This handler comes before the
				// RestClientException handler.
				if(e.getContentType().contains("text/plain"))
					this.errorMessage = e.getContent().trim();
				else
					this.errorMessage = RegisterActivity.this.getString(R.string.Failed);
			} catch(RestClientException e) {
				this.errorMessage = ErrorMessages.format(RegisterActivity.this, null, e, true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// On an error the activity stays open, so the user can correct the form and try again.
			if(errorMessage == null) {
				Log.d("CDN.register", "Registered id " + registerResponse.getUserId() + 
						(registerResponse.isBlocked() ? " blocked" : ""));
				saveAndContinue(registerResponse.isBlocked(), registerResponse.getMessage());
			}
		}
	}
}

/*
 * Screen for changing the account password, with old, new and confirm fields. When the intent
 * extra required is true, the old-password field is hidden and null is sent as the old password.
 * Input is checked locally first. A background task then calls the client, and on success the
 * stored password is updated only if one was remembered, after which the screen closes.
 */
package se.talromex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.restclient.RestResponse;

public class ChangePasswordActivity
    extends Activity
{
    /**
     * Id of the Save action that onPrepareOptionsMenu adds and onOptionsItemSelected handles.
     */
    private static final int MENU_DONE = 1001;
    /**
     * Read from the intent in onCreate and used again in the background task to decide whether to
     * send the old password.
     */
    private boolean requiredChange = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.changepassword);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A required change hides the old-password label and field and swaps the new-password
        // label text.
        requiredChange = getIntent().getBooleanExtra("required", false);
        if (requiredChange)
        {
            findViewById(R.id.OldPasswordLabel).setVisibility(View.GONE);
            findViewById(R.id.Password0Text).setVisibility(View.GONE);
            
            TextView label = (TextView)findViewById(R.id.NewPasswordLabel);
            label.setText(R.string.NewPasswordRequired);
        }
        
        Button button = (Button)findViewById(R.id.ChangePasswordButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                changePassword();
            }
        });
        
        button = (Button)findViewById(R.id.CancelButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is prepared again on every invalidation, so the group is removed first to avoid
        // a duplicate Save item.
        menu.removeGroup(Menu.FIRST);
        menu.add(Menu.FIRST, MENU_DONE, 0, R.string.Save)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Save and the home button are handled here and return true; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_DONE:
                changePassword();
                break;
                
            case android.R.id.home:
                finish();
                break;
            
            default:
                return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    private void changePassword()
    {
        final EditText password0Text = (EditText)findViewById(R.id.Password0Text);
        final EditText password1Text = (EditText)findViewById(R.id.Password1Text);
        EditText password2Text = (EditText)findViewById(R.id.Password2Text);
        
        // Checks run in order and the first failure shows a toast and stops. For example, "abc"
        // typed twice passes the empty and match checks but fails the six-character minimum.
        if (password1Text.getText().length() == 0)
        {
            Toast toast = Toast.makeText(this, R.string.PasswordMissing, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        
        if (!password1Text.getText().toString().equals(password2Text.getText().toString()))
        {
            // Focus moves to the confirm field so the user can retype it.
            password2Text.requestFocus();
            
            Toast toast = Toast.makeText(this, R.string.PasswordsDontMatch, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        
        final String password = password1Text.getText().toString();
        if (password == null || password.length() < 6)
        {
            Toast toast = Toast.makeText(this, R.string.RegisterValidationPasswordTrivial, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        
        final CoreServiceConnection core = Application.getCore();
        
        BackgroundTask task = new BackgroundTask(ChangePasswordActivity.this) {
            RestResponse response;
            
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // The old password is null for a required change; otherwise it is read from
                    // the hidden-or-shown old field.
                    response = core.client().changePassword(requiredChange ? null : password0Text.getText().toString(),
                                                            password1Text.getText().toString());
                    // Any HTTP status from 400 upward counts as a failure, and the response body
                    // is appended to the message.
                    if (response.getStatus() >= 400)
                    {
                        errorMessage = getString(R.string.Failed) + ": " + response.getContent();
                    }
                }
                catch (Exception e)
                {
                    // Every exception, not only REST errors, is turned into errorMessage.
                    errorMessage = ErrorMessages.format(ChangePasswordActivity.this, null, e, true);
                }
                
                return (Void)null;
            }

            @Override
            protected void onPostExecute(Void unused)
            {
                super.onPostExecute(unused);

                // On failure the screen stays open and no preference is written.
                if (errorMessage != null)
                    return;

                // The new password replaces a remembered one; none is stored without Remember me
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor prefEditor = pref.edit();

                String password = password1Text.getText().toString();
                if (password != null)
                {
                    if (pref.contains("password"))
                        prefEditor.putString("password", password);
                    // commit writes the preference synchronously before the screen closes.
                    prefEditor.commit();
                    
                    Toast.makeText(ChangePasswordActivity.this, R.string.PasswordChanged, Toast.LENGTH_SHORT).show();
                    
                    finish();
                }
            }
        };
        // The progress dialog is cancelable, so the user can dismiss it while the request is still
        // running.
        task.progressDialog(getString(R.string.PleaseWait)).cancelable();
        task.execute();
    }
}

package se.talromex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.core.client.UrlPaths;

/**
 * Shown by MainActivity when the login needs the license agreement accepted. It shows the
 * agreement page of the front end (for the "serviceUri" extra) with Accept and Cancel. Only Accept
 * accepts: it tells the service, which logs in again with the license version, and returns
 * RESULT_OK. Cancel or Back returns RESULT_CANCELED, which MainActivity treats as declined.
 */
public class LicenseAgreementActivity extends Activity {

	private CoreServiceConnection core;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		core = Application.getCore();

		// No layout resource fits, so the screen is built here: the agreement, then the buttons.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		WebView webView = new WebView(this);
		// Links open inside the view instead of in a browser.
		webView.setWebViewClient(new WebViewClient());
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button declineButton = new Button(this);
		declineButton.setText(R.string.Cancel);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(declineButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button acceptButton = new Button(this);
		acceptButton.setText(R.string.Accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		buttons.addView(acceptButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);

		// The front end address comes from the client (it maps the service address to the web
		// one); without a client the service address from the intent is used as is.
		String base = core.client() != null ? core.client().getFrontendUri() : getIntent().getStringExtra("serviceUri");
		if (base != null)
			webView.loadUrl(base + UrlPaths.eula);
	}

	/**
	 * The user's explicit accept: records the current license version in the service, which then
	 * retries the login.
	 */
	private void accept() {
		core.service().acceptLicenseAgreement();
		setResult(RESULT_OK);
		finish();
	}
}

/*
 * Shows a web page in a full-screen WebView that exposes a JavaScript bridge named "bridge" and
 * can append credentials. onCreate builds the URL from the intent: "#" values are appended to the
 * frontend URI, "/" values to the service URI, and anything else is used as given. Without a url
 * or a core client the activity finishes. setupWebView wires progress, title, logging and link
 * handling, and replaceParameter masks api_key and api_token before anything is logged. onStop
 * refetches, on a background task, each cache whose tag the bridge marked dirty.
 */
package se.talromex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.JavaScriptBridge;
import net.talromex.android.core.R;

import se.talromex.restclient.RestClientException;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

	private static final int MENU_RETURN =  0;
	private static final int MENU_REFRESH = 1;
	
	@SuppressWarnings("deprecation")
	private ProgressDialog pd = null;
	private CoreServiceConnection core;

	/**
	 * Result code set when the page invokes the bridge's home action, just before the activity
	 * finishes.
	 */
	public final static int RESULT_BRIDGE_HOME = 1;

	public static void start(Context context, String url) {
		context.startActivity(createIntent(context, url));
	}

	public static Intent createIntent(Context context, String url) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("url", url);
		// Because api is always set here, onCreate appends credentials to "#" URLs and to URLs on
		// the service origin.
		intent.putExtra("api", true);
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must precede setContentView, which setupUI calls at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();				
		if (intent.getStringExtra("title") != null) {
			getActionBar().setTitle(intent.getStringExtra("title"));
		}
		
		core = Application.getCore();
		
		// webview is an instance field, so on a new instance it is null here and the view is
		// built.
		if (webview == null) {
			setupWebView();			
			
			if (core.service() != null && core.client() != null) {
				String url = intent.getStringExtra("url");
				if (url == null) {
					// finish() does not return early, so execution still reaches setupUI.
					finish();
				}
				else if (url.startsWith("#")) {
					// Example: "#jobs" with the api extra becomes frontendUri +
					// "#jobs?api_key=K&api_token=T&os=android&noheader=1", with K and T
					// URI-encoded and the query placed after the "#".
					String frontendUrl = core.client().getFrontendUri() + url;
					if (intent.hasExtra("api")) {
						frontendUrl += "?api_key=" + Uri.encode(core.client().getApiKey());
						frontendUrl += "&api_token=" + Uri.encode(core.client().getApiToken());
						frontendUrl += "&os=android&noheader=1";						
					}
					webview.loadUrl(frontendUrl);
				}
				else {
					// A leading "/" resolves against the service URI, so "/help" becomes
					// serviceUri + "/help".
					Uri target = Uri.parse((url.startsWith("/") ? core.client().getServiceUri() + url : url));
					// On neither known origin, the bridge interface is removed and bridgeEnabled
					// is cleared. From then on shouldOverrideUrlLoading returns false, so every
					// link loads in this WebView.
					if (!isTrustedUrl(target)) {
						webview.removeJavascriptInterface("bridge");
						bridgeEnabled = false;
					}
					Uri.Builder uri = target.buildUpon();
					// Credentials are appended only when scheme, host and port equal those of the
					// service URI, not for the frontend origin.
					if (intent.hasExtra("api") && isServiceUrl(target)) {
						uri.appendQueryParameter("api_key", core.client().getApiKey());
						uri.appendQueryParameter("api_token", core.client().getApiToken());
						uri.appendQueryParameter("os", "android");
						uri.appendQueryParameter("noheader", "1");
					}
					webview.loadUrl(uri.build().toString());
				}
			}
			else {
				finish();
			}
		}
		
		setupUI();
	}
	
	LinearLayout placeHolder;
	
	/**
	 * Scheme and host compare case-insensitively and ports compare exactly. Uri.getPort returns -1
	 * when no port is written, so an explicit 443 does not match an omitted port.
	 */
	private boolean isServiceUrl(Uri target) {
		Uri service = Uri.parse(String.valueOf(core.client().getServiceUri()));
		return service.getScheme() != null && service.getScheme().equalsIgnoreCase(target.getScheme())
				&& service.getHost() != null && service.getHost().equalsIgnoreCase(target.getHost())
				&& service.getPort() == target.getPort();
	}
	
	/**
	 * Accepts the service origin or the frontend origin, each compared in the same way as in
	 * isServiceUrl.
	 */
	private boolean isTrustedUrl(Uri target) {
		Uri frontend = Uri.parse(String.valueOf(core.client().getFrontendUri()));
		return isServiceUrl(target)
				|| (frontend.getScheme() != null && frontend.getScheme().equalsIgnoreCase(target.getScheme())
				&& frontend.getHost() != null && frontend.getHost().equalsIgnoreCase(target.getHost())
				&& frontend.getPort() == target.getPort());
	}
	
	/**
	 * Needs webview to have been created by setupWebView earlier in onCreate.
	 */
	private void setupUI() {
		placeHolder = new LinearLayout(this);
		placeHolder.addView(webview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		setContentView(placeHolder);
		setProgressBarVisibility(true);
	}
	
	WebView webview;
	private JavaScriptBridge bridge;
	/**
	 * While true, shouldOverrideUrlLoading sends links to other origins to an external activity.
	 */
	private boolean bridgeEnabled = true;
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupWebView() {
		final Activity activity = this;
		
		Log.d("CDN.web", "Setting up web view");
		
		// Let's display the progress in the activity title bar, like the
		// browser app does

		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		webview.setWebChromeClient(new WebChromeClient() {
			  // WebView reports 0 to 100 and Activity progress runs 0 to 10000, so 50 becomes
			  // 5000.
			  @Override
			  public void onProgressChanged(WebView view, int progress) {
			    // Activities and WebViews measure progress with different scales.
			    // The progress meter will automatically disappear when we reach 100%
			    activity.setProgress(progress * 100);
			  }
			  
			  @Override
			  public void onReceivedTitle(WebView view, String title) {
				  Log.d("CDN.web", "Title " + title);
				  WebActivity.this.getActionBar().setTitle(title);
				  invalidateOptionsMenu();
				  super.onReceivedTitle(view, title);
			  }
			  
			  @Override
			  public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				  // Masks credentials in the script source before logging;
				  // x?api_key=abc&api_token=def is logged as
				  // x?api_key={api_key}&api_token={api_token}.
				  String loggedSource = replaceParameter(replaceParameter(sourceID, "api_key", "{api_key}"), "api_token", "{api_token}");
				  Log.d("CDN.web", loggedSource + ":" + lineNumber + " " + message);
				  super.onConsoleMessage(message, lineNumber, sourceID);
			  }
			  
			});
		
		// The activity will automatically handle some messages from the
		// webview. For example, if the user clicks a link, that URL will
		// be loaded inside the same webview. Overriding onPageFinished()
		// allows us to perform some extra actions when the page is finished
		// such as hiding a progress dialog
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(activity, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
				String loggedUrl = replaceParameter(replaceParameter(failingUrl, "api_key", "{api_key}"), "api_token", "{api_token}");
				Log.e("CDN.web", "Error " + errorCode + " " + description + " " + loggedUrl);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the link. Service and frontend
				// links return false and load in place.
				if (bridgeEnabled && !isTrustedUrl(Uri.parse(url))) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						Log.e("CDN.web", "No handler for external link");
					}
					return true;
				}
				return false;
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				String loggedUrl = replaceParameter(url, "api_key", "{api_key}");
				loggedUrl = replaceParameter(loggedUrl, "api_token", "{api_token}");
				Log.d("CDN.web", "Loading " + loggedUrl);
				super.onLoadResource(view, url);
			}
			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// A reload requested through the bridge runs once, after the page finishes. The
				// flag is cleared first so the reload does not trigger another.
				if (bridge != null && bridge.reloadWhenLoaded) {
					bridge.reloadWhenLoaded = false;
					view.reload();
				}
			}
		});
		
		bridge = new JavaScriptBridge(this, webview, new JavaScriptBridge.ActionListener() {
			@Override
			public void home() {
	             setResult(RESULT_BRIDGE_HOME);
				finish();
			}
		});
		webview.addJavascriptInterface(bridge, "bridge");
		
		// The blocking dialog is shown only before Honeycomb and is dismissed in onPageFinished.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			pd = ProgressDialog.show(activity, "",
				getString(R.string.PleaseWait), true);
		}
	}
	
	// Replaces the value of a query parameter, e.g. to keep credentials out of the log
	private static String replaceParameter(String url, String parameter, String newValue) {
		if (url == null) {
			return null;
		}
		// The value matched is one or more characters up to the next & or =, so an empty value
		// such as api_key=& is left as it is.
		Pattern p = Pattern.compile(parameter + "=([^&=]+)");
		Matcher m = p.matcher(url);
		return m.replaceAll(parameter + "=" + newValue);
	}
	
	@Override
	protected void onStop() {
		// Runs on every stop, but only when the bridge recorded dirty tags. The refetches run on a
		// background task rather than on the calling thread.
		if (bridge != null && !bridge.getDirtyTags().isEmpty()) {
			new BackgroundTask(this) {
				@Override
				protected Void doInBackground(Void... params) {
					// Each tag maps to a refetch; a REST failure on one tag is printed and the
					// loop moves on to the next.
					for (String tag : bridge.getDirtyTags()) {
						try {
							Log.d("CDN.web", "Dirty update " + tag);
							if ("me".equals(tag)) {
								core.client().fetchMe();
							} else if ("users".equals(tag)) {
								core.client().getUserCache().fetchList();
							} else if ("groups".equals(tag)) {
								// The groups tag refreshes both the group cache and the group
								// permissions.
								core.client().getGroupCache().fetch();
								core.client().fetchGroupPermissions();
							} else if ("customers".equals(tag)) {
								core.client().getCustomerCache().fetch();
							} else if ("activities".equals(tag)) {
								core.client().getActivityCache().fetch();
							} else if ("categories".equals(tag)) {
								core.client().getCategoryCache().fetch();
							} else if ("achievement/todo".equals(tag)) {
								core.client().getAchievementCache().fetchTodoAchievementNames();
							} else {
								Log.e("CDN.web", "Unknown dirty tag '" + tag + "'");							
							}
						} catch (RestClientException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			}.execute();
		}
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("CDN.web", "Configuration changed " + webview);
		super.onConfigurationChanged(newConfig);
		Log.d("CDN.web", "... hmm " + webview);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history, and only an empty history lets the activity handle
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.Update)
				.setIcon(R.drawable.ic_action_refresh)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_RETURN:
			finish();
			break;
		// The Up arrow enabled in onCreate finishes the activity, just as MENU_RETURN does.
		case android.R.id.home:
			finish();
			break;
		case MENU_REFRESH:
			// Reloads the current page. Handled items return true, and others fall through to the
			// superclass.
			webview.reload();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}	
}

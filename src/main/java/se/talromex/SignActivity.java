/*
 * Shows a signature pad in a WebView loaded from a bundled HTML page, optionally preloaded with an
 * existing signature, and returns the drawn signature as the activity result. onCreate reads the
 * job, jobs list and signature from the intent extras, builds a Bridge and exposes it to the page
 * as "bridge". Done asks the page to call processOutput, then after a fixed delay reads the bridge
 * fields back on the UI thread. It fills a Signature and, when supplied, a custom field and form,
 * and finishes with RESULT_OK. Clear resets the canvas through JavaScript.
 */
package se.talromex;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import flexjson.JSONSerializer;

import java.util.Date;
import java.util.List;

import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Signature;

@ContentView(R.layout.sign)
public class SignActivity extends RoboActivity {
	/**
	 * Container that the WebView is added to in code; the view is not part of the layout itself.
	 */
	@InjectView(R.id.PlaceHolder) LinearLayout placeHolder;
	private CoreServiceConnection core;
	private Job job;
	private List<Job> jobs;
	private Signature signature;
	private Bridge bridge;
	WebView webview;
	private String name;
	private String comment;

	/**
	 * Temporary holder for receiving data from JavaScript.
	 */
	public static class Bridge {
		/**
		 * Written by processOutput on the WebView's JavaScript thread and read by a runnable on
		 * the UI thread, hence volatile.
		 */
		public volatile String signatureData;
		public volatile int signatureAreaWidth;
		public volatile int signatureAreaHeight;
		public Signature signature;
		/**
		 * Decides whether hasSignature reports a stored signature for the page to redraw.
		 */
		public boolean load;
		public boolean displayOnly;

		public Bridge(Signature signature, boolean load, boolean displayOnly) {
			this.signature = signature;
			this.load = load;
			this.displayOnly = displayOnly;
		}

		@JavascriptInterface public void processOutput(String signatureData, int signatureAreaWidth,
				int signatureAreaHeight) {
			this.signatureAreaWidth = signatureAreaWidth;
			this.signatureAreaHeight = signatureAreaHeight;
			this.signatureData = signatureData;
		}

		@JavascriptInterface
		public boolean hasSignature() {
			// getData, getWidth and getHeight dereference signature without a check, so they are
			// usable once this returns true.
			return load && signature != null && signature.getData() != null;
		}

		@JavascriptInterface
		public String getData() {
			return signature.getData();
		}

		@JavascriptInterface
		public int getWidth() {
			return signature.getWidth();
		}

		@JavascriptInterface
		public int getHeight() {
			return signature.getHeight();
		}

		@JavascriptInterface
		public boolean isDisplayOnly() {
			return displayOnly;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		name = getIntent().getStringExtra("name");
		comment = getIntent().getStringExtra("comment");
		core = Application.getCore();
		// Each extra is optional; a missing one leaves the field null.
		if (getIntent().hasExtra("job")) job = (Job)getIntent().getSerializableExtra("job");
		if (getIntent().hasExtra("jobs")) jobs = (List<Job>)getIntent().getSerializableExtra("jobs");
		if (getIntent().hasExtra("signature")) signature = (Signature)getIntent().getSerializableExtra("signature");
		// finish() does not return early, so the rest of onCreate still runs after it.
		if (!core.isBound()) finish();
		// The first entry of a non-empty jobs list replaces any single job extra.
		if (jobs!=null && jobs.size()>0) job = jobs.get(0);
		// A signature extra takes priority over the job's own signature.
		if (job!=null && signature==null) signature = job.getSignature();
		if (webview == null) {
			// The load flag repeats the non-null data checks, so hasSignature cannot report a
			// signature that has no data; displayOnly is always false here.
			bridge = new Bridge(signature, getIntent().getBooleanExtra("load", false) && signature!=null && signature.getData()!=null, false);
			setupWebView(webview = new WebView(this), bridge, this);
			webview.loadUrl("file:///android_asset/html/sign.html");
		}
		placeHolder.addView(webview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Configure a web view before using it.
	 * 
	 * @param webview
	 *            The web view.
	 * @param bridge
	 *            The shared object to map to JavaScript.
	 * @param context
	 *            A context.
	 */
	public static void setupWebView(WebView webview, Bridge bridge, Context context) {
		Log.d("CDN.web", "Setting up web view");
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.setWebChromeClient(new WebChromeClient() {
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.d("CDN.web", sourceID + ":" + lineNumber + " " + message);
				super.onConsoleMessage(message, lineNumber, sourceID);
			};

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d("CDN.web", "console message");
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public boolean onJsTimeout() {
				Log.e("CDN.web", "JS Timeout");
				return super.onJsTimeout();
			}
		});

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(context, "Oh no! " + description, Toast.LENGTH_SHORT).show();
				Log.e("CDN.web", "Error " + errorCode + " " + description + " " + failingUrl);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				Log.d("CDN.web", "Loading " + url);
				super.onLoadResource(view, url);
			}
		});
		// The page reaches this object through the global name "bridge".
		webview.addJavascriptInterface(bridge, "bridge");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs; the activity keeps its WebView because it does not recreate anything here.
		Log.d("CDN.web", "Configuration changed " + webview);
		super.onConfigurationChanged(newConfig);
		Log.d("CDN.web", "... hmm " + webview);
	}

	@Override
	protected void onDestroy() {
		if (webview != null) {
			// The view is detached from its parent before being destroyed and dropped.
			placeHolder.removeView(webview);
			webview.destroy();
			webview = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is prepared, so the group is removed first to keep Done and
		// Clear from being added twice.
		menu.removeGroup(1);
		menu.add(1, MENU_DONE, 10, R.string.Done).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, MENU_CLEAR, 5, R.string.Clear).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onPrepareOptionsMenu(menu);
	}

	final static public int MENU_DONE = 1001;
	final static public int MENU_CLEAR = 1002;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DONE:
			// The page is expected to call bridge.processOutput asynchronously; the 500 ms delay
			// is all the time it gets. If it has not answered, signatureData may be null (giving
			// the toast) or left over from an earlier press.
			webview.loadUrl("javascript:processOutput();");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Null or empty data keeps the activity open and shows a toast instead of
					// returning.
					if (bridge.signatureData != null && bridge.signatureData.length() != 0) {
						if (signature == null)
							signature = new Signature();
						signature.setData(bridge.signatureData);
						signature.setWidth(bridge.signatureAreaWidth);
						signature.setHeight(bridge.signatureAreaHeight);
						signature.setFullName(name);
						signature.setComment(comment);
						signature.setSignatureTimeStamp(new Date());
						Intent data = new Intent();
						data.putExtra("signature", signature);
						
						if (getIntent().hasExtra("customField")) {
							CustomField field = (CustomField)getIntent().getSerializableExtra("customField");
							// Data of two characters or fewer clears the field value, even though
							// the signature itself is still returned with that data.
							if (bridge.signatureData != null && bridge.signatureData.length() > 2) {
								// The whole Signature is stored as JSON with the class properties
								// left out.
								field.setValue(new JSONSerializer().exclude("*.class").serialize(signature));
							} else {
								field.setValue(null);
							}
							data.putExtra("customField", field);

							if (getIntent().hasExtra("form")) {
								CustomForm form = (CustomForm)getIntent().getSerializableExtra("form");
								// Matches by name, so every form field sharing the custom field's
								// name gets the new value.
								for (CustomField formField : form.getFields()) {
									if (formField.getName()!=null && formField.getName().equals(field.getName())) {
										Log.d("CDN.form", "Gonna update this bitch " + formField.getName());
										formField.setValue(field.getValue());
									}
								}
								data.putExtra("form", form);
							}
						}
						
						// The result carries the signature and, when given, the updated field and
						// form.
						setResult(RESULT_OK, data);
						finish();
					} else {
						Toast.makeText(SignActivity.this, R.string.NoSignatureDrawn, Toast.LENGTH_SHORT).show();
					}
				}
			}, 500);
			break;
		case MENU_CLEAR:
			// Clears the canvas through the signaturePad plugin on the page's .signature element;
			// the bridge keeps any earlier data.
			webview.loadUrl("javascript: $('.signature').signaturePad().clearCanvas();");
			break;
		case android.R.id.home:
			// Leaves without calling setResult, so the caller sees RESULT_CANCELED.
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}

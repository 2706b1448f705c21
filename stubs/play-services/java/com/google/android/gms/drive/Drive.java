// Stand-in for Play services Drive (com.google.android.gms:play-services-drive), which no registry
// serves. Drive cannot be reached here: a client with Drive.API never connects, it reports
// API_UNAVAILABLE to the app's OnConnectionFailedListener, so no file is ever picked.
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Drive {

	private static final Api.ClientKey<UnavailableClient> CLIENT_KEY = new Api.ClientKey<>();

	private static final Api.AbstractClientBuilder<UnavailableClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
			new Api.AbstractClientBuilder<UnavailableClient, Api.ApiOptions.NoOptions>() {
				@Override
				public UnavailableClient buildClient(Context context, Looper looper, ClientSettings settings,
						Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
						GoogleApiClient.OnConnectionFailedListener failedListener) {
					// Ignores settings, options and both listeners, unlike the real Drive client,
					// which is built with them. Here the app's OnConnectionFailedListener hears of
					// the failure only through the GoogleApiClient, from what connect reports on
					// the looper.
					return new UnavailableClient(looper);
				}
			};

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API", CLIENT_BUILDER, CLIENT_KEY);

	public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}

	/** Client whose every connection attempt fails with API_UNAVAILABLE (no resolution). */
	private static final class UnavailableClient implements Api.Client {
		private final Looper looper;

		UnavailableClient(Looper looper) {
			this.looper = looper;
		}

		@Override
		public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
			// Reported later on the client's looper, the thread the GoogleApiClient expects it on.
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
				}
			});
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean isConnected() {
			return false;
		}

		@Override
		public boolean isConnecting() {
			return false;
		}

		@Override
		public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
		}

		@Override
		public boolean requiresSignIn() {
			return false;
		}

		@Override
		public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
			callbacks.onSignOutComplete();
		}

		@Override
		public boolean requiresAccount() {
			return false;
		}

		@Override
		public boolean requiresGooglePlayServices() {
			return false;
		}

		@Override
		public boolean providesSignIn() {
			return false;
		}

		@Override
		public Intent getSignInIntent() {
			return null;
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		}

		@Override
		public IBinder getServiceBrokerBinder() {
			return null;
		}

		@Override
		public Feature[] getRequiredFeatures() {
			return new Feature[0];
		}

		@Override
		public String getEndpointPackageName() {
			return null;
		}

		@Override
		public int getMinApkVersion() {
			return 0;
		}

		@Override
		public Feature[] getAvailableFeatures() {
			return new Feature[0];
		}
	}
}

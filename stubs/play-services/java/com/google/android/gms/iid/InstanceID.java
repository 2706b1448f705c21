// Stand-in for Play services' InstanceID (com.google.android.gms:play-services-iid), which no
// registry serves: a plain local token per app install, with only the members the app calls.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("stand-in-iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		String key = authorizedEntity + "/" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(key, token).apply();
		}
		return token;
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		prefs.edit().remove(authorizedEntity + "/" + scope).apply();
	}
}

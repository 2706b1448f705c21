package se.talromex;

/**
 * App-level constants. serviceUriNames and serviceUris are parallel: the login preferences offer
 * the names (to testers) and store the URI at the same index.
 */
public class Constants {

	public static final String[] serviceUriNames = {
		"Production",
		"Stand-in server on this machine",
	};

	public static final String[] serviceUris = {
		"https://app.service.example",
		"http://127.0.0.1:8080",
	};
}

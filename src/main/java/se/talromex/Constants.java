package se.talromex;

/**
 * App-level constants. serviceUriNames and serviceUris are parallel: the login preferences offer
 * the names (to testers) and store the URI at the same index.
 */
public class Constants {

	public static final String[] serviceUriNames = {
		"Production",
	};

	public static final String[] serviceUris = {
		"https://app.service.example",
	};
}

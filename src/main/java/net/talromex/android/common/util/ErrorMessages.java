/*
 * Turns an optional string resource and a Throwable into one user-facing message, such as the
 * resource text, " - ", then the network-error text for an IOException.
 */
package net.talromex.android.common.util;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;

import net.talromex.android.lib.common.R;

import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

public class ErrorMessages {
	
	public static String format(Context context, Integer messageId, Throwable throwable, boolean hideDetails) {
		// Without a context no resources can be read, so it falls back to the exception's simple
		// class name and message; throwable must be non-null on this path.
		if (context==null) return throwable.getClass().getSimpleName()+((throwable.getMessage()!=null)?": "+throwable.getMessage():"");
		String text = "";
		if (messageId!=null) text += context.getString(messageId);
		if (throwable!=null) {
			if (text.length()>0) text += " - ";
			if (throwable instanceof UnexpectedResponseException) {
				UnexpectedResponseException e = (UnexpectedResponseException) throwable;
				// Only a text/plain body is shown verbatim, trimmed, and hideDetails drops the
				// generic prefix so only the server text remains; other bodies give the generic
				// text plus the status.
				if (e.getContent()!=null && e.getContentType()!=null && e.getContentType().startsWith("text/plain")) {
					text += ((!hideDetails)?context.getString(R.string.UnexpectedResponseError)+": ":"")+e.getContent().trim();
				}
				else {
					text += context.getString(R.string.UnexpectedResponseError)+" ("+e.getStatus()+").";
				}
			}
			else if (throwable instanceof RestClientException) {
				text += context.getString(R.string.RestClientError);
			}
			else if (throwable.getClass().getName().contains("JSONException")) {
				text += context.getString(R.string.JsonError);
			}
			else if (throwable instanceof EOFException) {
				text += context.getString(R.string.CorruptFileError);
			}
			else if (throwable instanceof IOException) {
				text += context.getString(R.string.NetworkError);
			}
			else {
				text += context.getString(R.string.UnexpectedError)+": "+throwable.getClass().getSimpleName();
			}
		}
		return text;
	}
	
}

package se.talromex;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.comlog.CommunicationsLog;

/**
 * Lists the service's communications log, newest first: time, event type and status on the first
 * line, the description below. The list is a copy taken on each resume.
 */
public class CommunicationsLogActivity extends ListActivity {

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CoreServiceConnection core = Application.getCore();
		if (core.service() == null || core.service().getCommunicationsLog() == null) {
			finish();
			return;
		}
		// The log's list is synchronized and still growing, so it is copied under its lock.
		List<CommunicationsLog.Entry> source = core.service().getCommunicationsLog().getEntries();
		final List<CommunicationsLog.Entry> entries;
		synchronized (source) {
			entries = new ArrayList<CommunicationsLog.Entry>(source);
		}
		setListAdapter(new ArrayAdapter<CommunicationsLog.Entry>(this, android.R.layout.simple_list_item_2, android.R.id.text1, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				CommunicationsLog.Entry entry = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(timeFormat.format(new Date(entry.timestamp))
						+ " " + entry.type + (entry.status != 0 ? " " + entry.status : ""));
				((TextView) view.findViewById(android.R.id.text2)).setText(entry.description);
				return view;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Shows and edits one work-report line, a WorkReportItem, belonging to a report or a job: its
 * article or unit, description, amount, invoiced amount and unit price. The constructors store the
 * item and display flags, then call updateViews, which fills the widgets from the item and
 * enables, hides or greys them by unit, invoice and lock state. Some edits go straight into the
 * item: the duration pickers, the article choice and removal. Typed fields stay in the widgets
 * until commitChanges parses them back, and the dirty flag records that any edit happened. The
 * static helpers build the article chooser, the search and the barcode scan, and format amounts
 * and unit names without needing a view instance.
 */
package se.talromex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonAnimations;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.barcodescanner.MultiTrackerActivity;
import se.talromex.common.Formatting;
import se.talromex.common.ItemUnit;
import se.talromex.core.client.cache.ArticleCache;
import se.talromex.core.client.entities.Article;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.restclient.RestClientException;
import se.talromex.util.PriceUtil;

@ContentView(R.layout.workreport_item)
public class WorkReportItemView extends CustomCompositeView implements View.OnClickListener,
		TextWatcher {

	/**
	 * Request code for the scanner activity; the scan result reaches the hosting Activity's
	 * onActivityResult under this code, not this view.
	 */
	public static final int REQUEST_CAPTURE_BARCODE = 42;

	@InjectView(R.id.articleButton)
	Button articleButton;

	@InjectView(R.id.descriptionEdit)
	EditText descriptionEdit;

	@InjectView(R.id.amountEdit)
	EditText amountEdit;

	/**
	 * Declared as an EditText but used only as a tappable field: for HOURS items a click opens a
	 * duration picker instead of taking typed text.
	 */
	@InjectView(R.id.amountButton)
	EditText amountButton;

	@InjectView(R.id.amountLabel)
	TextView amountLabel;

	@InjectView(R.id.invoicedAmountEdit)
	EditText invoicedAmountEdit;

	@InjectView(R.id.invoicedAmountButton)
	EditText invoicedAmountButton;

	@InjectView(R.id.invoicedAmountLabel)
	TextView invoicedAmountLabel;
	
	@InjectView(R.id.unitPriceEdit)
	EditText unitPriceEdit;

	@InjectView(R.id.unitPriceLabel)
	TextView unitPriceLabel;

	@InjectView(R.id.unitLabel)
	TextView unitLabel;

	@InjectView(R.id.removeButton)
	ImageButton removeButton;

	/**
	 * Edited in place by pickers, article choice and commitChanges.
	 */
	private WorkReportItem item;
	/**
	 * Job or report owning the item; each public constructor sets only one of them, and removal
	 * and group lookup depend on which one is set.
	 */
	private Job job;
	private WorkReport report;

	/**
	 * Shows the invoiced-amount column; set once by the constructor.
	 */
	private boolean invoiced;
	/**
	 * Allows the unit-price field; updateViews also checks unit, article and permission.
	 */
	private boolean pricing;
	private boolean removable;
	/**
	 * Set by any text change, a picker OK or removal; cleared once, 500 ms after construction.
	 */
	private boolean dirty;
	/**
	 * Chooses whether the article chooser filters by isSelectableForJobs or
	 * isSelectableForReports.
	 */
	private boolean forJob = false;
	/**
	 * Read only by updateViews, so a change takes effect on the next redraw.
	 */
	private boolean locked = false;

	private Context context;
	private CoreServiceConnection core;

	private OnItemDeletedListener onItemDeletedListener;

	/**
	 * Called after the remove button has already taken the item out of its report or job list.
	 */
	public interface OnItemDeletedListener {
		public void onItemDeleted(WorkReportItem item);
	}

	public WorkReportItemView(Context context, CoreServiceConnection core,
			WorkReport report, WorkReportItem item, boolean invoiced,
			boolean pricing, boolean removable) {
		// The delegated constructor already ran updateViews while report was still null, which hid
		// the remove button; this second call redraws with the owner known.
		this(context, core, item, invoiced, pricing, removable);
		this.report = report;
		updateViews();
	}

	public WorkReportItemView(Context context, CoreServiceConnection core,
			Job job, WorkReportItem item, boolean invoiced, boolean pricing,
			boolean removable) {
		// Same two-step setup as the report constructor; forJob makes the chooser offer job
		// articles.
		this(context, core, item, invoiced, pricing, removable);
		this.job = job;
		forJob = true;
		updateViews();
	}

	public WorkReportItemView(Context context, CoreServiceConnection core,
			WorkReportItem item, boolean invoiced, boolean pricing,
			boolean removable) {
		super(context);
		this.context = context;
		this.core = core;
		this.item = item;
		this.invoiced = invoiced;
		this.pricing = pricing;
		this.removable = removable;
		// This one object handles every click, dispatched by view id in onClick, and watches all
		// four edits, so typing in any of them marks the view dirty.
		articleButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		amountButton.setOnClickListener(this);
		amountEdit.setSelectAllOnFocus(true);
		invoicedAmountButton.setOnClickListener(this);
		invoicedAmountEdit.setSelectAllOnFocus(true);
		descriptionEdit.addTextChangedListener(this);
		amountEdit.addTextChangedListener(this);
		invoicedAmountEdit.addTextChangedListener(this);
		unitPriceEdit.addTextChangedListener(this);
		// A null unit would make the HOURS checks in updateViews fail and send the formatting
		// helpers to their fallback branches.
		if (item.getUnit() == null)
			item.setUnit(ItemUnit.HOURS.name()); // Default

		updateViews();

		// Text set during initial layout should not count as a user edit
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dirty = false;
			}
		}, 500);
	}

	/**
	 * Redraws every widget from item and the flags and may be called again at any time; the
	 * article choice callback calls it so unit and article changes show.
	 */
	public void updateViews() {
		articleButton.setText(getArticleText(item, context, core));
		descriptionEdit.setText(item.getDescription());
		descriptionEdit.setSelection(descriptionEdit.getText().length());
		// A locked item, an invoiced item (invoice id or timestamp) or a locked view cannot change
		// article or description or be removed; in this branch only invoiced items also freeze
		// amount and price.
		if (item.isLocked() || item.getInvoiceId() != null
				|| item.getInvoicedTimeStamp() != null || locked) {
			articleButton.setEnabled(false);
			articleButton.setBackgroundDrawable(null);
			descriptionEdit.setEnabled(false);
			descriptionEdit.setFocusable(false);
			removeButton.setVisibility(View.INVISIBLE);
			if (item.getInvoiceId() != null
					|| item.getInvoicedTimeStamp() != null) {
				amountEdit.setEnabled(false);
				amountEdit.setFocusable(false);
				invoicedAmountEdit.setEnabled(false);
				invoicedAmountEdit.setFocusable(false);
				amountButton.setEnabled(false);
				invoicedAmountButton.setEnabled(false);
				unitPriceEdit.setEnabled(false);
				unitPriceEdit.setFocusable(false);
			}
		} else {
			articleButton.setEnabled(true);
			unitLabel.setVisibility(View.VISIBLE);
			descriptionEdit.setEnabled(true);
			// The button appears only when an owner list exists to remove the item from.
			removeButton.setVisibility(report == null && job == null ? View.INVISIBLE : View.VISIBLE);
		}

		// HOURS amounts are edited through amountButton and a duration picker, every other unit
		// through the typed amountEdit, so exactly one of the two is visible.
		amountEdit.setVisibility(ItemUnit.HOURS.name().equals(item.getUnit()) ? View.GONE : View.VISIBLE);
		// No amount leaves the edit empty behind a "0" hint, while the button shows "0" as text.
		amountEdit.setText(item.getAmount() != null ? getAmountText(item, item.getAmount()) : null);
		amountEdit.setHint("0");

		amountButton.setVisibility(ItemUnit.HOURS.name().equals(item.getUnit()) ? View.VISIBLE : View.GONE);
		amountButton.setText(item.getAmount() != null ? getAmountText(item, item.getAmount()) : "0");
		
		amountLabel.setText(getLabelText(item, context));
		amountLabel.setVisibility(View.VISIBLE);
		invoicedAmountLabel.setVisibility(View.VISIBLE);

		// The invoiced column appears only with invoicing on and either no article or an
		// invoiceable one; without an invoiced amount the plain amount shows as hint or grey
		// button text.
		if (invoiced && (item.getArticleId() == null || item.isArticleInvoiced())) {
			invoicedAmountEdit.setVisibility(ItemUnit.HOURS.name().equals(item.getUnit()) 
					? View.GONE : View.VISIBLE);
			invoicedAmountButton.setVisibility(ItemUnit.HOURS.name().equals(item.getUnit()) 
					? View.VISIBLE : View.GONE);
			invoicedAmountEdit.setText(item.getInvoicedAmount() != null ? getAmountText(item,
					item.getInvoicedAmount()) : null);
			invoicedAmountEdit.setHint(amountEdit.getText());
			invoicedAmountButton.setText(item.getInvoicedAmount() != null ? getAmountText(item,
					item.getInvoicedAmount()) : amountButton.getText());
			invoicedAmountButton.setTextColor(item.getInvoicedAmount() != null ? Color.BLACK
					: Color.GRAY);
		} else {
			invoicedAmountLabel.setVisibility(View.GONE);
			invoicedAmountEdit.setVisibility(View.GONE);
			invoicedAmountButton.setVisibility(View.GONE);
		}

		// The unit price needs pricing on, no article or an invoiceable one, a non-MONEY unit and
		// the "view_articles" permission on a connected service; the hint shows the article price
		// and the text shows the item's own price.
		if (pricing && (item.getArticleId() == null || item.isArticleInvoiced())
				&& !ItemUnit.MONEY.name().equals(item.getUnit())
				&& core != null && core.service() != null
				&& core.service().hasPermission("view_articles")) {
			unitPriceLabel.setVisibility(View.VISIBLE);
			unitPriceEdit.setVisibility(View.VISIBLE);
			unitPriceEdit.setHint(item.getArticleUnitPrice() != null ? Formatting
					.price(item.getArticleUnitPrice()) : null);
			unitPriceEdit.setText(item.getUnitPrice() != null ? Formatting
					.price(item.getUnitPrice())
					: null);
		} else {
			unitPriceLabel.setVisibility(View.GONE);
			unitPriceEdit.setVisibility(View.GONE);
		}
		
		unitLabel.setText(getUnitText(item, context));

		// A locked view also disables amount and price fields of items that are not invoiced,
		// which the earlier branch leaves enabled.
		if (locked) {
			amountButton.setEnabled(false);
			amountEdit.setEnabled(false);
			invoicedAmountButton.setEnabled(false);
			invoicedAmountEdit.setEnabled(false);
			unitPriceEdit.setEnabled(false);
		}

		// Overrides any remove-button visibility chosen above.
		if (!removable) {
			removeButton.setVisibility(View.INVISIBLE);
		}

		// Invoiced items grey their text; other items hide the invoiced bars, and invoicedBar2 is
		// hidden only when the layout contains it.
		if (item.getInvoiceId() != null
				|| item.getInvoicedTimeStamp() != null) {
			articleButton.setTextColor(Color.GRAY);
			descriptionEdit.setTextColor(Color.GRAY);
			amountEdit.setTextColor(Color.GRAY);
			invoicedAmountEdit.setTextColor(Color.GRAY);
			unitPriceEdit.setTextColor(Color.GRAY);
		} else {
			findViewById(R.id.invoicedBar).setVisibility(View.INVISIBLE);
			View v2 = this.findViewById(R.id.invoicedBar2);
			if (v2 != null) {
				v2.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * This method will make sure all view editables
	 * have been commited to the workReportItem
	 */
	public void commitChanges() {
		// The description is copied back only while the item itself is unlocked.
		if (!item.isLocked()) {
			item.setDescription(descriptionEdit.getText().toString());
		}
		// Typed amounts are parsed only when amountButton is hidden, that is for non-HOURS units;
		// HOURS amounts were already written by the picker. A comma decimal works: "2,5" becomes
		// "2.5", parsed as 2.5.
		if (amountButton.getVisibility() != View.VISIBLE) {
			try {
				if (amountEdit.getText() != null
						&& amountEdit.getText().length() > 0)
					item.setAmount(Double.parseDouble(amountEdit.getText()
							.toString().replaceAll(",", ".")));
				else
					item.setAmount(null);
				// The invoiced field is read only while the column is on; empty text stores null,
				// which updateViews shows as the plain amount.
				if (invoiced) {
					if (invoicedAmountEdit.getText() != null
							&& invoicedAmountEdit.getText().length() > 0)
						item.setInvoicedAmount(Double
								.parseDouble(invoicedAmountEdit.getText()
										.toString().replaceAll(",", ".")));
					else
						item.setInvoicedAmount(null);
				}
			} catch (NumberFormatException pe) {
				// A bad number shows the parser message and keeps the values set before the
				// failure; if the amount fails, the invoiced amount is not read at all.
				Log.e("CDN.workReportItem", "Parse amount error", pe);
				Toast.makeText(context, pe.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
		// The typed price is stored times 100, so "12,50" becomes 1250.0; unparsable text clears
		// the price with no message.
		if (pricing && unitPriceEdit.getVisibility() == View.VISIBLE) {
			if (unitPriceEdit.getText() != null && unitPriceEdit.getText().length() > 0) {
				try {
					item.setUnitPrice(Double.parseDouble(unitPriceEdit.getText()
						.toString().replaceAll(",", ".")) * 100);
				}				
				catch (NumberFormatException pe) {
					item.setUnitPrice(null);
				}
			}
			else {
				item.setUnitPrice(null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Focus is cleared and the keyboard hidden before any dialog opens.
		UiUtils.clearCurrentFocusAndHideKeyboard(context);
		switch (v.getId()) {
		case R.id.articleButton:
			selectArticle();
			break;

		case R.id.amountButton:
			// The picker works in minutes while the item stores hours: 1.5 opens it at 90, and
			// picking 45 stores 0.75. The rounding step comes from the group's
			// "work_duration_rounding" setting, 30 when no group is found.
			if (ItemUnit.HOURS.name().equals(item.getUnit())) {
				unitPriceEdit.requestFocus();
				Group group = this.getGroup();
				int rounding = group != null ? group.configurationAsInteger("work_duration_rounding", 30) : 30;
				CoreDialogs.showDurationPickDialog(context, R.string.WorkDuration, item.getAmount() != null
						? (int)(item.getAmount() * 60) : 0, 
						rounding,
						new CoreDialogs.DurationDialogListener() {
					@Override
					public void onOK(int len) {
						// A zero duration clears the amount; while no separate invoiced amount
						// exists, the invoiced button copies the new amount text.
						if (len > 0) {
							item.setAmount((double)len / 60.0);
							amountButton.setText(getAmountText(item, item.getAmount()));
						} else {
							item.setAmount(null);
							amountButton.setText("0");
						}
						if (item.getInvoicedAmount() == null)
							invoicedAmountButton.setText(amountButton.getText());
						dirty = true;
					}
				});
			}
			break;

		case R.id.invoicedAmountButton:
			if (ItemUnit.HOURS.name().equals(item.getUnit())) {
				// The picker starts at the invoiced amount, else the amount, else 0, in minutes;
				// unlike the amount, zero is stored as 0.0, and black text marks an explicit
				// value.
				int val = 0;
				if (item.getInvoicedAmount() != null)
					val = (int) (item.getInvoicedAmount() * 60.0);
				else if (item.getAmount() != null)
					val = (int) (item.getAmount() * 60.0);			
				Group group = this.getGroup();
				int rounding = group != null ? group.configurationAsInteger("work_duration_rounding", 30) : 30;
				CoreDialogs.showDurationPickDialog(context, R.string.InvoicedWorkDuration, val,
						rounding,
						new CoreDialogs.DurationDialogListener() {
							@Override
							public void onOK(int len) {
								item.setInvoicedAmount((double)len / 60.0);
								invoicedAmountButton.setText(getAmountText(item, item.getInvoicedAmount()));
								invoicedAmountButton.setTextColor(Color.BLACK);
								dirty = true;
							}
						});
			}
			break;

		case R.id.removeButton:
			// The owner list changes at once; the view fades for 200 ms, turns INVISIBLE, then
			// GONE after 250 ms so the layout collapses only after the fade.
			if (report != null)
				report.getItems().remove(item);
			else if (job != null && job.getItems() != null)
				job.getItems().remove(item);
			setAnimation(CommonAnimations.fadeOut(200));
			setVisibility(View.INVISIBLE);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.GONE);
				}
			}, 250);
			dirty = true;
			if (this.onItemDeletedListener != null)
				this.onItemDeletedListener.onItemDeleted(item);
			break;
		}
	}

	public void selectArticle() {
		// Typed edits are committed first because the choice callback calls updateViews, which
		// rewrites every field from item and would drop them.
		if (dirty)
			commitChanges();
		// The group comes from the report first, else the job; the price list is looked up for the
		// job.
		Long groupId = this.report != null ? this.report.getGroupId() : null;
		if (groupId == null && this.job != null)
			groupId = this.job.getGroupId();
		Long priceListId = PriceUtil.getPriceListId(core, job);
		selectArticleDialog(context, core, item, groupId, forJob, false,
				priceListId, new CoreDialogs.ChoiceListener() {
					
					@Override
					public void onSelected(int choiceId) {
						updateViews();
						focus();						
					}
				}).show();
	}
	
	/**
	 * Builds an ordered label-to-code map: search as -1, scan as -2, each matching cached article
	 * by its id, then each unit. An article matches when it belongs to the group (or no group is
	 * given), is selectable for jobs or reports per forJob, and, when addOn is true, is an add-on.
	 * The builder is returned unshown.
	 */
	public static AlertDialog.Builder selectArticleDialog(final Context context, final CoreServiceConnection core, 
			final WorkReportItem item, final Long groupId, final boolean forJob, final boolean addOn,
			final Long priceListId, final CoreDialogs.ChoiceListener onSelectedListener) {	
		LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
		map.put("(" + context.getString(R.string.Search) + ")", -1);
		map.put(context.getString(R.string.scan_barcode), -2);
		if (core != null && core.client() != null && core.client().getArticleCache() != null) {
			for (Article a : core.client().getArticleCache().getArticles()) {
				if ((groupId == null
						|| core.client()
								.getGroupCache()
								.isEntityGroupValidForGroup(a.getGroupId(),
										groupId))
						&& (!forJob && a.isSelectableForReports()
								|| forJob && a.isSelectableForJobs())
						&& (!addOn || addOn && a.isAddOn())) {
					// Two articles with the same label share one map entry, which keeps its first
					// position but the later id.
					map.put((a.getArticleNo() != null ? a.getArticleNo() + " " : "") + a.getDescription(), 
							a.getId().intValue());
				}
			}
		}
		// Add option for measuring e.g. time
		map.put(getUnitText(ItemUnit.HOURS, context), -ItemUnit.HOURS.ordinal() - 10);
		// Unit codes start at -10 so they never meet -1 or -2: ordinal 0 maps to -10, ordinal 5 to
		// -15, and onSelected turns -which - 10 back into the ordinal.
		map.put(getUnitText(ItemUnit.KM, context), -ItemUnit.KM.ordinal() - 10);
		map.put(getUnitText(ItemUnit.ITEMS, context), -ItemUnit.ITEMS.ordinal() - 10);
		map.put(getUnitText(ItemUnit.MONEY, context), -ItemUnit.MONEY.ordinal() - 10);
		map.put(getUnitText(ItemUnit.DAY, context), -ItemUnit.DAY.ordinal() - 10);
		map.put(getUnitText(ItemUnit.MONTH, context), -ItemUnit.MONTH.ordinal() - 10);
		map.put(getUnitText(ItemUnit.KG, context), -ItemUnit.KG.ordinal() - 10);
		map.put(getUnitText(ItemUnit.GRAM, context), -ItemUnit.GRAM.ordinal() - 10);
		map.put(getUnitText(ItemUnit.TON, context), -ItemUnit.TON.ordinal() - 10);
		map.put(getUnitText(ItemUnit.METER, context), -ItemUnit.METER.ordinal() - 10);
		map.put(getUnitText(ItemUnit.MM, context), -ItemUnit.MM.ordinal() - 10);
		map.put(getUnitText(ItemUnit.M2, context), -ItemUnit.M2.ordinal() - 10);
		map.put(getUnitText(ItemUnit.M3, context), -ItemUnit.M3.ordinal() - 10);
		map.put(getUnitText(ItemUnit.LITRE, context), -ItemUnit.LITRE.ordinal() - 10);
		map.put(getUnitText(ItemUnit.ROLL, context), -ItemUnit.ROLL.ordinal() - 10);
		map.put(getUnitText(ItemUnit.LOAD, context), -ItemUnit.LOAD.ordinal() - 10);
		map.put(getUnitText(ItemUnit.PKT, context), -ItemUnit.PKT.ordinal() - 10);
		map.put(getUnitText(ItemUnit.HA, context), -ItemUnit.HA.ordinal() - 10);
		map.put(getUnitText(ItemUnit.BBL, context), -ItemUnit.BBL.ordinal() - 10);

		return CoreDialogs.choiceDialog(context, context.getString(R.string.SelectArticle), map,
				new CoreDialogs.ChoiceListener() {
			@Override
			public void onSelected(int which) {
				// Without a client nothing is applied and the listener is not called.
				if (core == null || core.client() == null)
					return;
				// A unit choice turns the item into a plain unit line: article id, price and
				// description are cleared, and the article's text is cut from the description,
				// e.g. "Pipe fitting" with article "Pipe" becomes " fitting".
				if (which <= -10) {
					ItemUnit unit = ItemUnit.values()[-which - 10];
					item.setUnit(unit.name());
					item.setArticleId(null);
					item.setArticleUnitPrice(null);
					if (item.getDescription() != null && item.getArticleDescription() != null) {
						item.setDescription(item.getDescription().replace(item.getArticleDescription(), ""));
					}
					item.setArticleDescription(null);
					if (onSelectedListener != null)
						onSelectedListener.onSelected(which);
					return;
				}
				// Search and scan do not call the listener here; search calls it with -1 once it
				// applies an article, and the scan result arrives through the activity.
				if (which == -1) {
					showSearchArticleDialog(context, core, item, priceListId, onSelectedListener);
				}
				else if (which == -2) {
					showScanBarcodeDialog(context, priceListId);
				}
				else {
					// A cached article copies its data through applyToItem with the price list; an
					// uncached id is kept with price and number cleared, so getArticleText falls
					// back to unit text.
					ArticleCache cache = core.client().getArticleCache();
					Article article = cache.getById((long) which);
					if (article != null) {
						article.applyToItem(item, priceListId);
					} else {
						item.setArticleId((long) which);
						item.setArticleUnitPrice(null);
						item.setArticleNo(null);
					}					
					if (onSelectedListener != null)
						onSelectedListener.onSelected(which);
				}
			}
		});
	}
	
	public static void showScanBarcodeDialog(Context context, Long priceListId) {
		// The context is cast to Activity to start the scanner; the price list travels as a long
		// extra only when present.
		Intent i = new Intent(context, MultiTrackerActivity.class);
		if (priceListId != null)
			i.putExtra("priceListId", priceListId.longValue());
        ((Activity)context).startActivityForResult(i, REQUEST_CAPTURE_BARCODE);
	}
	
	public static void showSearchArticleDialog(final Context context, final CoreServiceConnection core,
			final WorkReportItem item, final Long priceListId, final CoreDialogs.ChoiceListener onSelectedListener) {
		CoreDialogs.showInputDialog(context, R.string.SearchArticle, Integer.valueOf(R.string.ArticleNoOrDescription),
				null, null,
                new CoreDialogs.InputDialogListener() {
                    @Override
                    public void onOK(final String query) {
                    	// Blank queries are ignored without a message.
                    	if (query == null || query.trim().length() == 0)
                    		return;
                    	(new BackgroundTask(context) {
                    		List<Article> articles;
								
							@Override
							protected Void doInBackground(Void... voids) {							
								ArticleCache cache = core.client().getArticleCache();
								try {
									articles = cache.searchArticle(query);
								} catch (RestClientException e) {
									this.errorMessage = ErrorMessages.format(
											context, R.string.Failed, e, false);
								}	
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								if (errorMessage != null)
									return;
								// A single hit is applied directly; several go into a chooser
								// keyed by list index; both paths report -1 to the listener.
								if (articles.isEmpty()) {
									Toast.makeText(context, R.string.NoArticleFound, Toast.LENGTH_SHORT).show();
								}
								else if (articles.size() == 1) {
									articles.get(0).applyToItem(item, priceListId);
									if (onSelectedListener != null)
										onSelectedListener.onSelected(-1);
								}
								else {
									LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
									for (int i = 0; i < articles.size(); i++) {
										Article a = articles.get(i);
										map.put((a.getArticleNo() != null ? a.getArticleNo() + " " : "") + a.getDescription(), i);
									}
									CoreDialogs.choiceDialog(context, context.getString(R.string.SelectArticle), 
											map, new CoreDialogs.ChoiceListener() {
										@Override
										public void onSelected(int choiceId) {
	                              		    	// Only non-negative ids index into articles.
	                              		    	if (choiceId >= 0) {
	                              		    	    articles.get(choiceId).applyToItem(item, priceListId);
	                              					if (onSelectedListener != null)
	                              						onSelectedListener.onSelected(-1);
	                              		    	}   									
										}
									}).show();
								}
							}
						}).progressDialog(context.getString(
								R.string.SearchingForArticle)).cancelable().execute();                  	
                    }
                });
	}

	/**
	 * Moves to the first field needing input: an empty description, else a zero or empty HOURS
	 * amount, which opens the duration picker through performClick, else the typed amount,
	 * selected for overwriting.
	 */
	public void focus() {
		if (descriptionEdit.getText() == null
				|| descriptionEdit.getText().length() == 0) {
			descriptionEdit.requestFocus();
			descriptionEdit.setSelection(descriptionEdit.length());
		} else if (amountButton.getVisibility() == View.VISIBLE) {
			if (amountButton.getText() == null
					|| amountButton.getText().length() == 0
					|| amountButton.getText().toString().equals("0"))
				amountButton.performClick();
		} else if (amountEdit.getVisibility() == View.VISIBLE) {
			amountEdit.requestFocus();
			amountEdit.selectAll();
		}
	}

	@Override
	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * HOURS values become minutes for Formatting.durationMinutes: 1.5 gives 90. Other units format
	 * with Locale.US, so the separator is a dot, and the regex strips trailing zeros: KM 2.50
	 * gives "2.5", and 3.0 gives "3.0", then "3". MONEY keeps two decimals before stripping, other
	 * units six; a null or unknown unit takes the catch path with six decimals.
	 */
	protected static String getAmountText(WorkReportItem item, Double value) {
		if (value == null)
			return "";
		try {
			switch (ItemUnit.valueOf(item.getUnit())) {
			case HOURS:
				return (Formatting.durationMinutes((int) (value * 60)));
			case ITEMS:
			case KM:
				return String.format(Locale.US, "%.1f", value).replaceAll(
						"\\.?0+$", "");
			case MONEY:
				return String.format(Locale.US, "%.02f", value).replaceAll(
						"\\.?0+$", "");
			default:
				return String.format(Locale.US, "%f", value).replaceAll(
						"\\.?0+$", "");
			}
		} catch (Exception ex) {
			return String.format(Locale.US, "%f", value).replaceAll("\\.?0+$",
					"");
		}
	}

	protected static String getArticleText(WorkReportItem item, Context context,
			CoreServiceConnection core) {
		// An article number is shown only when the item also has an article id; otherwise the unit
		// text stands in, and an unparsable unit shows its raw string.
		if (item.getArticleId() != null && item.getArticleNo() != null)
			return item.getArticleNo();
		try {
			switch (ItemUnit.valueOf(item.getUnit())) {
			case HOURS:
				return context.getString(R.string.ArticleHours);
			default:
				return getUnitText(item, context);
			}
		} catch (Exception ex) {
			return item.getUnit();
		}
	}

	protected static String getLabelText(WorkReportItem item, Context context) {
		try {
			// Any unit outside HOURS, KM and MONEY, or one that cannot be parsed, gets the generic
			// amount label.
			switch (ItemUnit.valueOf(item.getUnit())) {
			case HOURS:
				return context.getString(R.string.ArticleHours);
			case KM:
				return context.getString(R.string.WorkDistance);
			case MONEY:
				return context.getString(R.string.Price);
			default:
				return context.getString(R.string.Amount);
			}
		} catch (Exception ex) {
			return context.getString(R.string.Amount);
		}
	}

	protected static String getUnitText(WorkReportItem item, Context context) {
		try {
			// Unit names that are not ItemUnit constants are shown as stored.
			return getUnitText(ItemUnit.valueOf(item.getUnit()), context);
		} catch (Exception ex) {
			return item.getUnit();
		}
	}
		
	protected static String getUnitText(ItemUnit unit, Context context) {
		// An enum value not listed here shows "?".
		switch (unit) {
		case HOURS:
			return context.getString(R.string.UnitHours);
		case ITEMS:
			return context.getString(R.string.UnitItems);
		case KM:
			return context.getString(R.string.UnitKm);
		case MONEY:
			return context.getString(R.string.UnitMoney);
		case DAY:
			return context.getString(R.string.UnitDay);
		case MONTH:
			return context.getString(R.string.UnitMonth);
		case KG:
			return context.getString(R.string.UnitKg);
		case GRAM:
			return context.getString(R.string.UnitGram);
		case TON:
			return context.getString(R.string.UnitTon);
		case METER:
			return context.getString(R.string.UnitMeter);
		case MM:
			return context.getString(R.string.UnitMm);
		case M2:
			return context.getString(R.string.UnitM2);
		case M3:
			return context.getString(R.string.UnitM3);
		case LITRE:
			return context.getString(R.string.UnitLitre);							
		case ROLL:
			return context.getString(R.string.UnitRoll);
		case LOAD:
			return context.getString(R.string.UnitLoad);
		case PKT:
			return context.getString(R.string.UnitPkt);
		case HA:
			return context.getString(R.string.UnitHa);
		case BBL:
			return context.getString(R.string.UnitBbl);
		default:
			return "?";
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both insertions and deletions mark the view dirty.
		if (count != 0 || before != 0)
			dirty = true;
		// Each change also copies the amount text into the invoiced hint while the invoiced field
		// is empty, so the hint follows the amount.
		if (invoicedAmountEdit.getText() == null
				|| invoicedAmountEdit.getText().length() == 0)
			invoicedAmountEdit.setHint(amountEdit.getText());
	}

	public void setOnItemDeletedListener(
			OnItemDeletedListener onItemDeletedListener) {
		this.onItemDeletedListener = onItemDeletedListener;
	}

	public void setForJob(boolean forJob) {
		// Read by the next selectArticle only.
		this.forJob = forJob;
	}

	public void setLocked(boolean locked) {
		// Takes effect only when updateViews runs again.
		this.locked = locked;
	}
	
	/**
	 * The job's group is tried before the report's; returns null when there is no client or group
	 * id, which makes the duration pickers round by 30.
	 */
	public Group getGroup() {
		if (this.core != null && this.core.client() != null) {
			if (this.job != null && this.job.getGroupId() != null) {
				return this.core.client().getGroupCache().getGroupById(this.job.getGroupId());
			}
			else if (this.report != null && this.report.getGroupId() != null) {
				return this.core.client().getGroupCache().getGroupById(this.report.getGroupId());
			}	
		}
		return null;
	}
}

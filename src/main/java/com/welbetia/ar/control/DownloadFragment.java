/*
 * Shows a list of offline areas in a RecyclerView, with a status, update and download button on
 * each row, an info dialog and a text filter. User choices become Intents for DownloadService.
 * Rows come from the fragment's SortedList `areas`, whose AreaListCallback passes every insert,
 * remove, move and change on to the adapter; the filter gives the adapter a different list
 * reference. Click handling goes through static helpers that take the fragment: they build an
 * Intent with createIntent, may ask for confirmation in an AlertDialog, check network, storage and
 * free space, and then start the service with an action string. The "FragmentPosition" argument,
 * stored in `position`, selects the sort order and whether filtering runs, and updateItemView
 * refreshes the open info dialog when dialogAreaId matches the area being bound.
 */
package com.welbetia.ar.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.welbetia.ar.R;
import com.welbetia.ar.services.DownloadService;
import com.welbetia.ar.services.MoveAreasService;

import app.util.AppUtils;
import app.ui.Area;
import app.ui.CancelDownloadListener;
import app.ui.FragmentClickListener;
import app.ui.StorageDownloadClickListener;
import app.peaks.DialogDismissClickListener;
import app.peaks.OfflineStorage;
import app.peaks.Preferences;
import app.peaks.StorageUtils;

import mbanje.kurt.fabbutton.FabButton;

public class DownloadFragment extends Fragment {
	/**
	 * areaId of the area whose info dialog showAreaInfo opened most recently. updateItemView
	 * compares each bound area against it to decide whether to refresh that dialog.
	 */
	public String dialogAreaId;
	/**
	 * Tab index read from the "FragmentPosition" argument in onCreateView. A value of 1 switches
	 * AreaListCallback to the download-state order; 0 enables filterAreas and, in onResume, the
	 * fab and footer.
	 */
	public int position;
	/**
	 * Master list, created in onCreateView. The adapter starts with this same reference, and
	 * performFiltering reads its candidates from it.
	 */
	public SortedList<Area> areas;
	public ItemAdapter adapter;
	/**
	 * Cancel confirmation dialog, built once by confirmCancel and then reused. Its positive
	 * listener is replaced on every call.
	 */
	public AlertDialog actionDialog;
	public RecyclerView recyclerView;
	public FabButton fab;
	public TextView emptyView;
	public TextView footerText;
	public Button actionButton;
	/**
	 * Created by showAreaInfo. The listeners that bindActionButton attaches dismiss it, so they
	 * rely on it having been set.
	 */
	public Dialog infoDialog;

	/**
	 * Orders filtered result lists by ascending incrementalId; for ids 3 and 7, compare gives a
	 * negative value, so 3 comes first. The change callbacks are empty because these lists are
	 * built away from the screen in performFiltering, and the adapter is told about the new list
	 * once, through notifyDataSetChanged in publishResults.
	 */
	public class FilterCallback extends SortedList.Callback<Area> {
		@Override
		public int compare(Area o1, Area o2) {
			return Integer.valueOf(o1.incrementalId).compareTo(o2.incrementalId);
		}

		@Override
		public boolean areContentsTheSame(Area oldItem, Area newItem) {
			return oldItem.equals(newItem);
		}

		@Override
		public boolean areItemsTheSame(Area item1, Area item2) {
			// Reference identity: only the same Area instance counts as the same item. A separate
			// object holding equal data is treated as a different entry.
			return item1 == item2;
		}

		@Override
		public void onInserted(int position, int count) {
		}

		@Override
		public void onRemoved(int position, int count) {
		}

		@Override
		public void onMoved(int fromPosition, int toPosition) {
		}

		@Override
		public void onChanged(int position, int count) {
		}
	}

	/**
	 * Orders the fragment's main list and forwards each SortedList change to the matching adapter
	 * notify call, so RecyclerView updates only the affected rows. On any tab other than 1, the
	 * order is ascending incrementalId.
	 */
	public class AreaListCallback extends SortedList.Callback<Area> {
		@Override
		public int compare(Area o1, Area o2) {
			// On tab 1, two downloading areas are ordered by descending progress, with ties broken
			// by incrementalId. Two offline areas are ordered by incrementalId, and a downloading
			// area against an offline one returns -1.
			if (position == 1) {
				if (o1.downloading && o2.downloading) {
					if (o1.downloadProgress == o2.downloadProgress) {
						return Integer.valueOf(o1.incrementalId).compareTo(o2.incrementalId);
					}
					else {
						// Negating the result puts higher progress first. For o1 at 80 and o2 at
						// 30, compareTo gives 1, and times -1 gives -1, so the area at 80 sorts
						// ahead.
						return Integer.valueOf(o1.downloadProgress).compareTo(o2.downloadProgress) * -1;
					}
				}
				else if (o1.isAvailableOffline() && o2.isAvailableOffline()) {
					return Integer.valueOf(o1.incrementalId).compareTo(o2.incrementalId);
				}
				else if (o1.downloading && o2.isAvailableOffline()) {
					return -1;
				}
				else {
					// Every other pairing returns 1 and places o1 after o2, for example an offline
					// o1 against a downloading o2.
					return 1;
				}
			}
			else {
				return Integer.valueOf(o1.incrementalId).compareTo(o2.incrementalId);
			}
		}

		@Override
		public boolean areContentsTheSame(Area oldItem, Area newItem) {
			return oldItem.equals(newItem);
		}

		@Override
		public boolean areItemsTheSame(Area item1, Area item2) {
			return item1 == item2;
		}

		@Override
		public void onInserted(int position, int count) {
			adapter.notifyItemRangeInserted(position, count);
		}

		@Override
		public void onRemoved(int position, int count) {
			adapter.notifyItemRangeRemoved(position, count);
		}

		@Override
		public void onMoved(int fromPosition, int toPosition) {
			adapter.notifyItemMoved(fromPosition, toPosition);
		}

		@Override
		public void onChanged(int position, int count) {
			adapter.notifyItemRangeChanged(position, count);
		}
	}

	/**
	 * Binds rows from its own `areas` reference. That reference starts as the fragment's master
	 * list and is replaced by publishResults, and getItemCount and onBindViewHolder always read
	 * whichever list is current.
	 */
	public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
		public final DownloadFragment fragment = DownloadFragment.this;
		public SortedList<Area> areas;
		/**
		 * The view inflated most recently in onCreateViewHolder. ItemHolder's constructor reads it
		 * for rowView, so a holder must be constructed right after inflation, as
		 * onCreateViewHolder does.
		 */
		public View lastInflatedView;
		public ItemHolder holder;
		public Filter filter;

		/**
		 * Looks up the row widgets once and attaches three click listeners. Each listener reads
		 * the `area` field when clicked, so it acts on whatever area onBindViewHolder last bound
		 * to this holder.
		 */
		public class ItemHolder extends RecyclerView.ViewHolder {
			public final ItemAdapter adapter = ItemAdapter.this;
			public ProgressBar progressBar;
			public TextView nameText;
			public TextView sizeText;
			public View rowView;
			public ImageButton statusButton;
			public ImageButton updateButton;
			public ImageButton downloadButton;
			public TextView progressText;
			public Area area;

			public ItemHolder(View view) {
				super(view);
				// Comes from the adapter's last inflated view rather than from the constructor
				// argument; these are the same object when the holder is built in
				// onCreateViewHolder.
				rowView = lastInflatedView;
				nameText = view.findViewById(R.id.areaName);
				sizeText = view.findViewById(R.id.areaSize);
				progressBar = view.findViewById(R.id.downloadProgressBar);
				statusButton = view.findViewById(R.id.status_button);
				updateButton = view.findViewById(R.id.update_area_button);
				downloadButton = view.findViewById(R.id.download_button);
				progressText = view.findViewById(R.id.percentProgressText);
				statusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Passes the clicked view along. onAreaStatusClick casts it to ImageButton
						// and uses its selected state as a guard.
						onAreaStatusClick(DownloadFragment.this, view, area);
					}
				});
				downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view2) {
						requestDownload(DownloadFragment.this, area);
					}
				});
				updateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onUpdateClicked(DownloadFragment.this, area);
					}
				});
			}
		}

		public ItemAdapter(SortedList<Area> areas) {
			this.areas = areas;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because RecyclerView attaches rows itself. Passing the parent
			// still gives the row layout params suited to it.
			lastInflatedView = LayoutInflater.from(getContext())
					.inflate(R.layout.area_item_view, parent, false);
			holder = new ItemHolder(lastInflatedView);
			// The holder is stored as the row's tag so that showAreaInfo can get back to the bound
			// area from the row view alone.
			lastInflatedView.setTag(holder);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder convertHolder, int position) {
			ItemHolder holder = (ItemHolder) convertHolder;
			final Area area = areas.get(position);
			holder.nameText.setText(area.name);
			holder.sizeText.setText(getString(R.string.download_size_text, area.size));
			// Uses the area passed in, not holder.area, so it does not matter that the field is
			// assigned on the next line.
			updateItemView(DownloadFragment.this, holder, area);
			// The button listeners created in ItemHolder read this field when clicked.
			holder.area = area;
			holder.rowView.setOnClickListener(new FragmentClickListener(holder));
		}

		@Override
		public int getItemCount() {
			return areas.size();
		}

		@Override
		public Filter getFilter() {
			// The Filter is created lazily and reused for every query. android.widget.Filter runs
			// performFiltering on a worker thread and publishResults on the main thread.
			if (filter == null) {
				filter = new Filter() {
					@Override
					public FilterResults performFiltering(CharSequence text) {
						FilterResults results = new FilterResults();
						// A fresh list for each non-empty query, ordered by incrementalId through
						// FilterCallback regardless of the tab's sort mode.
						SortedList<Area> areas = new SortedList<>(Area.class, new FilterCallback());
						// The query is lowercased once. Names, descriptions and metadata are
						// lowercased before the prefix test.
						String lowercaseText = text.toString().toLowerCase();
						// An empty query gives back the fragment's full list, so the adapter is in
						// step with the list its callback notifies about.
						if (!lowercaseText.isEmpty()) {
							for (int i = 0; i < DownloadFragment.this.areas.size(); i++) {
								Area area = DownloadFragment.this.areas.get(i);
								boolean addArea = false;

								// A prefix match on the name or the description is enough. Only
								// when neither matches are the metadata entries checked, stopping
								// at the first hit. The query "riv" matches "River Park" but not
								// "Big River", unless one of its metadata entries starts with
								// "riv". Name, description and metadata must be non-null for every
								// area.
								if (area.name.toLowerCase().startsWith(lowercaseText) ||
										area.description.toLowerCase().startsWith(lowercaseText)) {
									addArea = true;
								}
								else {
									for (String meta : area.metadata) {
										if (meta.toLowerCase().startsWith(lowercaseText)) {
											addArea = true;
											break;
										}
									}
								}
								if (addArea) {
									areas.add(area);
								}
							}
						}
						else {
							// This is the same object the fragment mutates, so later changes to
							// the master list show up in the adapter.
							areas = DownloadFragment.this.areas;
						}
						results.values = areas;
						results.count = areas.size();
						return results;
					}

					@Override
					public void publishResults(CharSequence constraint, FilterResults results) {
						// The cast holds because performFiltering always stores a SortedList<Area>
						// in values. Because the list reference changes, every row is redrawn.
						ItemAdapter.this.areas = (SortedList<Area>) results.values;
						ItemAdapter.this.notifyDataSetChanged();
					}
				};
			}
			return filter;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Parcelable recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
		outState.putParcelable("keyRecyclerState", recyclerState);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// adapter is null until onCreateView has run. When the fragment's menu becomes visible,
		// every row is rebound so it reflects the current state of its area.
		if (menuVisible && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Linear scan comparing areaId with equals; it returns the first matching index, or -1 if none
	 * matches. A null areaId argument returns -1.
	 */
	public final int indexOfArea(SortedList<Area> areas, String areaId) {
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).areaId.equals(areaId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the status icon, the update and download buttons and the progress row from the area.
	 * When the area is not downloading and the info dialog is open for this same area, it repeats
	 * the status section of showAreaInfo so the dialog stays in step with the row.
	 */
	public static void updateItemView(DownloadFragment fragment, final ItemAdapter.ItemHolder holder,
			final Area area) {
		// The progress bar's parent LinearLayout holds the bar and its text, which are shown or
		// hidden together.
		LinearLayout parent = (LinearLayout) holder.progressBar.getParent();
		// The sync icon is shown while downloading. Otherwise the NOT_OFFLINE icon is shown, or
		// the OFFLINE_OK icon when the area is available offline.
		holder.statusButton.setImageResource((area.downloading ?
				R.drawable.ic_sync_grey600_36dp :
				(!area.isAvailableOffline()) ? Area.OfflineStatus.NOT_OFFLINE.iconRes :
				Area.OfflineStatus.OFFLINE_OK.iconRes));
		// The update button appears for deprecated or outdated areas, showing the area's own
		// status icon.
		if (area.isDeprecated() || area.isOutdated()) {
			holder.updateButton.setImageResource( area.status.iconRes);
			holder.updateButton.setVisibility(View.VISIBLE);
		}
		else {
			holder.updateButton.setVisibility(View.GONE);
		}
		// Only corrupted areas get the download button, which leads to requestDownload.
		if (area.isCorrupted()) {
			holder.downloadButton.setImageResource(R.drawable.ic_get_app_grey600_24dp);
			holder.downloadButton.setVisibility(View.VISIBLE);
		}
		else {
			holder.downloadButton.setVisibility(View.GONE);
		}
		// show or hide progress
		if (area.downloading) {
			int progress = area.downloadProgress;
			// A progress of -1 makes the bar indeterminate, and the percent text turns negatives
			// into 0. At 42 the bar is determinate and the text shows 42; at -1 the bar spins and
			// the text shows 0.
			holder.progressBar.setIndeterminate(progress == -1);
			holder.progressBar.setProgress(progress);
			// Visibility is checked before it is set, so an unchanged row makes no redundant
			// visibility call.
			if (parent.getVisibility() != View.VISIBLE) {
				parent.setVisibility(View.VISIBLE);
			}
			// downloading is always true inside this branch, so the choice rests on
			// isAvailableOffline alone: an area that is downloading and already offline shows the
			// extracting text instead of a percentage.
			if (area.downloading && !area.isAvailableOffline()) {
				holder.progressText.setText(fragment.getString(R.string.percent_completed_text,
						(progress < 0) ? 0 : progress));
			}
			else {
				holder.progressText.setText(R.string.extracting_files_text);
			}
		}
		else {
			if (parent.getVisibility() != View.GONE) {
				parent.setVisibility(View.GONE);
			}
			// update info popup if needed
			if (fragment.infoDialog != null && fragment.infoDialog.isShowing()
					&& fragment.dialogAreaId != null && fragment.dialogAreaId.equals(area.areaId)) {
				Button actionButton = fragment.infoDialog.findViewById(R.id.actionButton);
				if (actionButton != null) {
					fragment.bindActionButton(area, actionButton);
				}
				TextView statusText = fragment.infoDialog.findViewById(R.id.offline_status);
				if (statusText != null) {
					statusText.setText(area.status.nameRes);
				}
				LinearLayout placesContainer = fragment.infoDialog.findViewById(R.id.places_size_container);
				// The downloaded-places count is shown only for areas available offline, formatted
				// with "%d".
				if (area.isAvailableOffline()) {
					placesContainer.setVisibility(View.VISIBLE);
					TextView placesText = fragment.infoDialog.findViewById(R.id.areaDownloadedPlaces);
					if (placesText != null) {
						placesText.setText(String.format("%d", area.count));
					}
				}
				else {
					placesContainer.setVisibility(View.GONE);
				}
				LinearLayout descriptionStatusContainer = fragment.infoDialog
						.findViewById(R.id.status_description_container);
				// The status description is hidden only for an area that is offline with status
				// OFFLINE_OK; every other combination shows it.
				if (!area.isAvailableOffline() || !area.status.equals(Area.OfflineStatus.OFFLINE_OK)) {
					descriptionStatusContainer.setVisibility(View.VISIBLE);
					TextView descriptionText = fragment.infoDialog.findViewById(R.id.status_description);
					if (descriptionText != null) {
						descriptionText.setText(area.status.descriptionRes);
					}
				}
				else {
					descriptionStatusContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sets the header and message through AppUtils, then picks the header icon. Only the
	 * enable-wifi message gets the wifi-off icon; every other message gets the help icon.
	 */
	public static void setupDialog(AlertDialog dialog, int header, int message) {
		AppUtils.setDialogTexts(dialog, header, message);
		ImageView dialogIcon = dialog.findViewById(R.id.headerImage);
		if (message == R.string.enable_wifi_description) {
			if (dialogIcon != null) {
				dialogIcon.setImageResource(R.drawable.ic_signal_wifi_off_other_grey_36dp);
			}
		}
		else {
			if (dialogIcon != null) {
				dialogIcon.setImageResource(R.drawable.ic_help_grey600_36dp);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (actionButton != null) {
			actionButton.setVisibility(View.GONE);
		}
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
		if (getArguments().getInt("FragmentPosition") == 0) {
			if (fab != null) {
				fab.setVisibility(View.VISIBLE);
				fab.setIcon(R.drawable.ic_get_app_white_24dp, R.drawable.ic_fab_done_24dp);
				fab.showProgress(true);
			}
			if (footerText != null) {
				footerText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycler_layout, parent, false);
		emptyView = view.findViewById(R.id.emptyView);
		emptyView = view.findViewById(R.id.emptyView);
		fab = view.findViewById(R.id.dldButton);
		footerText = view.findViewById(R.id.recyclerViewFooterText);
		emptyView.setVisibility(View.GONE);
		position = getArguments().getInt("FragmentPosition");
		actionButton = view.findViewById(R.id.fragmentActionButton);
		actionButton.setVisibility(View.GONE);
		areas = new SortedList<>(Area.class, new AreaListCallback());
		recyclerView = view.findViewById(R.id.oList);
		// Adds a divider drawn under each visible row; see DividerDecoration.
		recyclerView.addItemDecoration(new DividerDecoration(getContext()));
		LinearLayoutManager llayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(llayoutManager);
		adapter = new ItemAdapter(areas);
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Restores the state saved by onSaveInstanceState, but only when the key is present and
		// its value is non-null.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("keyRecyclerState")) {
				Parcelable recyclerState = savedInstanceState
						.getParcelable("keyRecyclerState");
				if (recyclerState != null) {
					recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
				}
			}
		}
		return view;
	}

	/**
	 * Maps the area's action ordinal to the info dialog's action button: a cancel label, a
	 * download label, or hidden. A null button returns at once. Both listeners dismiss infoDialog
	 * before acting, so the button is meant only for that dialog.
	 */
	public final void bindActionButton(final Area area, Button button) {
		if (button == null) {
			return;
		}
		// The Intent is built at bind time, so a later click sends the areaId, size and url values
		// the area had at that moment.
		final Intent intent = createIntent(area);
		// action ordinals: 0 cancel, 1 download, 2 none
		switch (area.getAction().ordinal()) {
			case 0: {
				button.setVisibility(View.VISIBLE);
				button.setText(R.string.cancel_action_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						infoDialog.dismiss();
						confirmCancel(intent);
					}
				});
				break;
			}
			case 1: {
				button.setVisibility(View.VISIBLE);
				button.setText(R.string.download_action_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						infoDialog.dismiss();
						startDownload(intent);
					}
				});
				break;
			}
			case 2: {
				button.setVisibility(View.GONE);
				break;
			}
		}
	}

	public final void confirmCancel(final Intent intent) {
		// The caller's Intent is changed in place, so its earlier action is overwritten.
		intent.setAction("actionDownloadCancel");
		// The dialog is built and its negative button wired only once; later calls reuse it.
		if (actionDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
					R.style.AppTheme_GreyDialog);
			builder.setView(R.layout.dialog_view);
			builder.setCancelable(false);
			actionDialog = builder.create();
			setupDialog(actionDialog, R.string.area_action_dialog_header_cancel,
					R.string.area_action_dialog_text_cancel);
			Button negativeButton = actionDialog.findViewById(R.id.negativeButton);
			if (negativeButton != null) {
				negativeButton.setText(R.string.action_dismiss);
				negativeButton.setOnClickListener(new DialogDismissClickListener(actionDialog));
			}
		}
		// The positive listener is replaced on every call so it starts the Intent of the current
		// call, not the one from when the dialog was first built.
		Button positiveButton = actionDialog.findViewById(R.id.positiveButton);
		if (positiveButton != null) {
			positiveButton.setText(R.string.action_yes);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().startService(intent);
					actionDialog.dismiss();
				}
			});
		}
		// Runs on every call, including reuse, so the header text, message text and icon are
		// always reapplied.
		setupDialog(actionDialog, R.string.area_action_dialog_header_cancel,
				R.string.area_action_dialog_text_cancel);
	}

	/**
	 * The button's selected state marks a click in progress: it is set before dispatching and
	 * cleared afterwards, and a click on an already selected button does nothing. While
	 * MoveAreasService.running is true, a toast is shown instead. When external storage is
	 * missing, a dialog is shown instead of starting any action.
	 */
	public static void onAreaStatusClick(final DownloadFragment fragment, View view, final Area area) {
		final ImageButton imageButton = (ImageButton) view;
		if (!imageButton.isSelected()) {
			if (MoveAreasService.running) {
				Toast.makeText(fragment.getActivity(), R.string.error_moving_areas,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (OfflineStorage.getStorageOption(WelbeTia.appContext)
					.equals(OfflineStorage.StorageOption.EXTERNAL_STORAGE_MISSING)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(),
						R.style.AppTheme_GreyDialog);
				builder.setView(R.layout.dialog_view);
				builder.setCancelable(false);
				final AlertDialog dialog = builder.create();
				setupDialog(dialog, R.string.sd_card_preference_title,
						R.string.external_storage_missing_description);
				Button negativeButton = dialog.findViewById(R.id.negativeButton);
				if (negativeButton != null) {
					negativeButton.setOnClickListener(new DialogDismissClickListener(dialog));
					negativeButton.setText(R.string.action_dismiss);
				}
				Button positiveButton = dialog.findViewById(R.id.positiveButton);
				if (positiveButton != null) {
					positiveButton.setOnClickListener(new CancelDownloadListener(fragment, dialog));
					positiveButton.setText(R.string.open_setting);
				}
				return;
			}
			// Set only after both early returns, so a blocked click leaves the button unselected.
			imageButton.setSelected(true);
			final Intent intent = fragment.createIntent(area);
			// action ordinals: 0 cancel, 1 download, 2 force stop
			switch (area.getAction().ordinal()) {
				case 0: {
					fragment.confirmCancel(intent);
					break;
				}
				case 1: {
					fragment.startDownload(intent);
					break;
				}
				case 2: {
					// Force stop is sent straight to the service, without confirmation.
					intent.setAction("actionDownloadForceStop");
					fragment.getActivity().startService(intent);
					break;
				}
			}
			imageButton.setSelected(false);
		}
	}

	/**
	 * Checks free space, chooses the start or update action from newDownload, and then starts the
	 * service: directly on Wi-Fi, otherwise only after the user presses continue in a dialog. On
	 * either path, markMessageShown records the storage preference just before the service starts.
	 * With 100 MB free and an areaSize of 120, only a toast appears.
	 */
	static public void startDownloadService(final Intent intent, final Context context,
			final boolean markMessageShown, boolean newDownload) {
		// When the extra is absent this reads 0, so the free-space test below passes unless free
		// space is negative.
		float areaSize = intent.getFloatExtra("areaSize", 0);
		// When getAreasFreeSpaceMb returns less than the area size, a toast is shown and no service
		// is started.
		if (OfflineStorage.getAreasFreeSpaceMb(context) < areaSize) {
			Toast.makeText(context, R.string.free_space_insufficient_text, Toast.LENGTH_LONG).show();
			return;
		}
		if (newDownload) {
			intent.setAction("actionDownloadStart");
		}
		else {
			intent.setAction("actionDownloadUpdateArea");
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Wi-Fi means an active network that is connected and of type TYPE_WIFI. With no active
		// network at all this is false, so an offline device also gets the dialog.
		boolean wIFiConnected = activeNetwork != null &&
						activeNetwork.isConnected() &&
						activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
		if (!wIFiConnected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_GreyDialog);
			builder.setView(R.layout.dialog_view);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			setupDialog(dialog, R.string.enable_wifi_header, R.string.enable_wifi_description);
			Button negativeButton = dialog.findViewById(R.id.negativeButton);
			if (negativeButton != null) {
				negativeButton.setOnClickListener(new DialogDismissClickListener(dialog));
				negativeButton.setText(R.string.dismiss_dialog);
			}
			Button positiveButton = dialog.findViewById(R.id.positiveButton);
			if (positiveButton != null) {
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						if (markMessageShown) {
							Preferences.setStorageMessageShown(context);
						}
						// The action was set above, before the dialog was built, so the Intent the
						// dialog sends already carries it.
						context.startService(intent);
					}
				});
				positiveButton.setText(R.string.action_continue);
			}
		}
		else {
			if (markMessageShown) {
				Preferences.setStorageMessageShown(context);
			}
			context.startService(intent);
		}
	}

	/**
	 * An outdated area gets an update confirmation dialog whose positive button hands the Intent
	 * to StorageDownloadClickListener. Any other area, such as a deprecated one, goes to
	 * showDownloadPrompt with notOfflineMsg false, whose positive button sends
	 * "actionDownloadCancel".
	 */
	public static void onUpdateClicked(DownloadFragment fragment, final Area area) {
		if (area.isOutdated()) {
			final Intent intent = fragment.createIntent(area);
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(),
					R.style.AppTheme_GreyDialog);
			builder.setView(R.layout.download_dialog_view);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			setupDialog(dialog, R.string.download_offline_not_updated_title,
					R.string.download_offline_not_updated_text);
			Button negativeButton = dialog.findViewById(R.id.negativeButton);
			if (negativeButton != null) {
				negativeButton.setOnClickListener(new DialogDismissClickListener(dialog));
				negativeButton.setText(R.string.action_dismiss);
			}
			Button positiveButton = dialog.findViewById(R.id.positiveButton);
			if (positiveButton != null) {
				positiveButton.setOnClickListener(new StorageDownloadClickListener(fragment, dialog, intent));
				positiveButton.setText(R.string.action_update);
			}
		}
		else {
			fragment.showDownloadPrompt(fragment.createIntent(area), false);
		}
	}

	/**
	 * Casts the activity to DownloadActivity, so the fragment must be hosted there. onStorage
	 * selects which StorageUtils check supplies the first argument, and it is also passed on as
	 * the last argument.
	 */
	public final void startWithStorage(Intent intent, boolean onStorage) {
		if (onStorage) {
			((DownloadActivity) getActivity()).showMoveStorageDialog(StorageUtils.isUsingExternalEmulatedAsInternal(getContext()), intent, true);
		}
		else {
			((DownloadActivity) getActivity()).showMoveStorageDialog(StorageUtils.isUsingInternalDirectory(getContext()), intent, false);
		}

	}

	/**
	 * The extra keys form the contract with the service; startDownloadService reads "areaSize"
	 * back from this Intent. incrementalId travels under "dataMessageId".
	 */
	public final Intent createIntent(Area area) {
		Intent intent = new Intent(getContext(), DownloadService.class);
		intent.putExtra("areaID", area.areaId);
		intent.putExtra("areaSize", area.size);
		intent.putExtra("dataMessageId", area.incrementalId);
		intent.putExtra("areaUrl", area.url);
		return intent;
	}

	/**
	 * Used by the download button shown on corrupted rows; it opens the prompt with notOfflineMsg
	 * true.
	 */
	static public void requestDownload(DownloadFragment fragment, Area area) {
		fragment.showDownloadPrompt(fragment.createIntent(area), true);
	}

	/**
	 * Checks network connectivity first. While the storage-message flag in "preference_file_key"
	 * is false, an external SD card leads to the storage dialog with false, and otherwise an app
	 * installed on external storage leads to it with true. When neither applies, or once the flag
	 * is true, the download starts directly as a new download without marking the message.
	 */
	public final void startDownload(Intent intent) {
		if (!AppUtils.isNetworkConnected(getContext())) {
			Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_LONG).show();
			return;
		}
		if (StorageUtils.hasExternalSdCard(getActivity()) && !getActivity().getSharedPreferences(
				"preference_file_key", Context.MODE_PRIVATE)
				.getBoolean("com.welbetia.ar.storageMessageShowBefore", false)) {
			startWithStorage(intent, false);
		}
		else if (StorageUtils.isAppOnExternalStorage(getContext()) &&
				!getActivity().getSharedPreferences(
						"preference_file_key", Context.MODE_PRIVATE)
						.getBoolean("com.welbetia.ar.storageMessageShowBefore", false)) {
			startWithStorage(intent, true);
		}
		else {
			startDownloadService(intent, getActivity(), false, true);
		}
	}

	/**
	 * Builds one of three prompts. When external storage is missing, it offers settings through
	 * showPendingChangesDialog. When notOfflineMsg is true, it offers a download. Otherwise its
	 * continue button sends "actionDownloadCancel". header, text and positiveButton are assigned
	 * on every branch before use.
	 */
	public final void showDownloadPrompt(final Intent intent, final boolean notOfflineMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.AppTheme_GreyDialog);
		builder.setView(R.layout.download_dialog_view);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		int header;
		int text;
		int positiveButton;
		View.OnClickListener listener;
		if (OfflineStorage.StorageOption.EXTERNAL_STORAGE_MISSING.equals(
				OfflineStorage.getStorageOption(WelbeTia.appContext))) {
			header = R.string.download_storage_text;
			text = R.string.download_storage_missing_text;
			positiveButton = R.string.open_setting;
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((DownloadActivity) getActivity()).showPendingChangesDialog();
					dialog.dismiss();
				}
			};
		}
		else {
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The "Download" prompt of a corrupted area downloads it again; the other
					// prompt deletes the area.
					if (notOfflineMsg) {
						startDownload(intent);
					}
					else {
						// Sets the action on the shared Intent just before sending it.
						intent.setAction("actionDownloadCancel");
						getActivity().startService(intent);
					}
					dialog.dismiss();
				}
			};
			if (notOfflineMsg) {
				header = R.string.download_dialog_header;
				text = R.string.download_dialog_text;
				positiveButton = R.string.action_download;
			}
			else {
				header = R.string.download_dialog_header_cancel;
				text = R.string.download_dialog_text_cancel;
				positiveButton = R.string.action_continue;
			}
		}
		setupDialog(dialog, header, text);
		Button negativeButton = dialog.findViewById(R.id.negativeButton);
		if (negativeButton != null) {
			negativeButton.setOnClickListener(new DialogDismissClickListener(dialog));
			negativeButton.setText(R.string.action_dismiss);
		}
		Button positiveButtonView = dialog.findViewById(R.id.positiveButton);
		if (positiveButtonView != null) {
			positiveButtonView.setOnClickListener(listener);
			positiveButtonView.setText(positiveButton);
		}
	}

	/**
	 * Only tab 0 filters; other tabs ignore the query. Results arrive asynchronously through
	 * publishResults.
	 */
	public void filterAreas(String newText) {
		if (position == 0) {
			adapter.getFilter().filter(newText);
		}
	}

	/**
	 * Gets the area from the holder stored in the row view's tag and creates a new dialog on each
	 * call, replacing infoDialog. dialogAreaId is set last, so updateItemView refreshes only the
	 * dialog opened most recently.
	 */
	public static void showAreaInfo(DownloadFragment fragment, View view) {
		Area area = ((ItemAdapter.ItemHolder) view.getTag()).area;
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(),
				R.style.AppTheme_GreyDialog);
		builder.setView(R.layout.info_dialog_view);
		builder.setCancelable(true);
		fragment.infoDialog = builder.create();
		Window dialogWindow = fragment.infoDialog.getWindow();
		if (dialogWindow != null) {
			// WRAP_CONTENT for both width and height; the window behind is dimmed to 25%.
			dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialogWindow.setDimAmount(0.25f);
		}
		// The lookups below run after show(), once the dialog has created its layout.
		fragment.infoDialog.show();
		TextView areaTitle = fragment.infoDialog.findViewById(R.id.areaTitle);
		areaTitle.setText(area.name);
		TextView sizeText = fragment.infoDialog.findViewById(R.id.areaInfoSize);
		sizeText.setText(fragment.getString(R.string.download_size_text, area.size));
		if (!area.isCorrupted()) {
			area.isAvailableOffline();
		}
		TextView status = fragment.infoDialog.findViewById(R.id.offline_status);
		status.setText(area.status.nameRes);
		LinearLayout placesContainer = fragment.infoDialog.findViewById(R.id.places_size_container);
		if (area.isAvailableOffline()) {
			placesContainer.setVisibility(View.VISIBLE);
			TextView placesText = fragment.infoDialog.findViewById(R.id.areaDownloadedPlaces);
			if (placesText != null) {
				placesText.setText(String.format("%d", area.count));
			}
		}
		else {
			placesContainer.setVisibility(View.GONE);
		}
		LinearLayout descriptionStatusContainer = fragment.infoDialog
				.findViewById(R.id.status_description_container);
		if (!area.isAvailableOffline() || !area.status.equals(Area.OfflineStatus.OFFLINE_OK)) {
			descriptionStatusContainer.setVisibility(View.VISIBLE);
			TextView descriptionText = fragment.infoDialog.findViewById(R.id.status_description);
			if (descriptionText != null) {
				descriptionText.setText(area.status.descriptionRes);
			}
		}
		else {
			descriptionStatusContainer.setVisibility(View.GONE);
		}
		// An empty description hides the whole description container instead of showing a blank
		// text.
		if (area.description.isEmpty()) {
			View descriptionContainer = fragment.infoDialog.findViewById(R.id.areaDescriptionContainer);
			descriptionContainer.setVisibility(View.GONE);
		}
		else {
			TextView descriptionText = fragment.infoDialog.findViewById(R.id.areaDescriptionText);
			descriptionText.setText(area.description);
		}
		fragment.infoDialog.findViewById(R.id.dismiss_dialog)
				.setOnClickListener(new DialogDismissClickListener(fragment.infoDialog));
		Button actionButton = fragment.infoDialog.findViewById(R.id.actionButton);
		if (actionButton != null) {
			fragment.bindActionButton(area, actionButton);
		}
		fragment.dialogAreaId = area.areaId;
	}

	/**
	 * Draws the divider drawable under each attached child, across the list's width minus its left
	 * and right padding.
	 */
	public class DividerDecoration extends RecyclerView.ItemDecoration {
		public Drawable divider;

		public DividerDecoration(Context context) {
			// From API 21 the drawable is loaded with an explicit null theme; older versions use
			// the one-argument overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				divider = context.getResources().getDrawable(R.drawable.line_divider, null);
			}
			else {
				divider = context.getResources().getDrawable(R.drawable.line_divider);
			}
		}
		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				// The divider starts at the child's bottom plus its bottom margin and is as tall
				// as the drawable's intrinsic height. A child ending at 200 with no margin and a
				// 2-pixel divider gives bounds from 200 to 202.
				int top = child.getBottom() + params.bottomMargin;
				int bottom = top + divider.getIntrinsicHeight();
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}
}

/*
 * Binds one row per favourite place in DataModel, filling it with the name, location, coordinates
 * and sun and moon rise and set times that doCalc computes for that place. The moon block shows
 * only in the pro version, and its phase image is delegated to an optional listener. A tap passes
 * the row's adapter position to the click listener. A long press first records the row's layout
 * position for getPosition and then lets the row open its context menu, so whoever handles a menu
 * item can read which place it belongs to.
 */
package com.welbelia.sunfacts;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelia.sunfacts.model.CalcResult;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;

class PlaceEntrySelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
	private final DataModel mData;
	/**
	 * Layout position of the row last long-pressed.
	 */
	private int mPosition;

	private OnViewHolderClickListener mOnViewHolderClickListener;
	private UpdateMoonImageListener mUpdateMoonImageListener;

	interface OnViewHolderClickListener {
		public void onItemClick(int position);
	}

	interface UpdateMoonImageListener {
		public void updateMoonImage(ImageView moonImageView, double moonAge, boolean northernHemisphere);
	}

	/**
	 * Every view lookup here may be null when the layout lacks that id, which setTextViewText
	 * allows for.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView textLine1;
		final TextView textLine2;
		final TextView textLine3;
		final TextView favSunRiseValue;
		final TextView favSunSetValue;
		final RelativeLayout favItemMoonValues;
		final TextView favMoonRiseValue;
		final TextView favMoonSetValue;
		final ImageView favMoonPhaseImage;

		ViewHolder(final View view) {
			super(view);
			view.setClickable(true);
			view.setOnClickListener(this);

			view.setOnCreateContextMenuListener(this);

			textLine1 = (TextView) view.findViewById(R.id.textLine1);
			textLine2 = (TextView) view.findViewById(R.id.textLine2);
			textLine3 = (TextView) view.findViewById(R.id.textLine3);

			favSunRiseValue = (TextView) view.findViewById(R.id.FavItemSunriseValue);
			favSunSetValue = (TextView) view.findViewById(R.id.FavItemSunsetValue);

			favItemMoonValues = (RelativeLayout) view.findViewById(R.id.favItemMoonValues);
			favMoonRiseValue = (TextView) view.findViewById(R.id.FavItemMoonriseValue);
			favMoonSetValue = (TextView) view.findViewById(R.id.FavItemMoonsetValue);
			favMoonPhaseImage = (ImageView) view.findViewById(R.id.favMoonPhaseImage);
		}

		@Override
		public void onClick(final View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION while an update is pending; such a
			// tap is not passed on, as no row of the list belongs to it.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION)
				handleClick(position);
		}

		/**
		 * The places menu is inflated anew each time a row's context menu opens.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			(new MenuInflater(view.getContext())).inflate(R.menu.places_context_menu, menu);
		}
	}

	private void handleClick(int position) {
		if (mOnViewHolderClickListener != null) {
			mOnViewHolderClickListener.onItemClick(position);
		}
	}

	public int getPosition() {
		return mPosition;
	}

	private void setPosition(int position) {
		this.mPosition = position;
	}

	private void setText(final ViewHolder viewHolder, final String header, final String locationInfo, final String coords, final String sunriseInfo, final String sunsetInfo, final String moonriseInfo, final String moonsetInfo) {
		setTextViewText(viewHolder.textLine1, header);
		setTextViewText(viewHolder.textLine2, locationInfo);
		setTextViewText(viewHolder.textLine3, coords);
		setTextViewText(viewHolder.favSunRiseValue, sunriseInfo);
		setTextViewText(viewHolder.favSunSetValue, sunsetInfo);

		setTextViewText(viewHolder.favMoonRiseValue, moonriseInfo);
		setTextViewText(viewHolder.favMoonSetValue, moonsetInfo);

	}

	/**
	 * Skips views the row layout does not contain.
	 */
	private void setTextViewText(final TextView textView, final String text) {
		if (textView != null)
			textView.setText(text);
	}

	PlaceEntrySelectorAdapter(DataModel data) {
		mData = data;
	}

	@Override
	public int getItemCount() {
		// The row count follows the favourites list at each call, so changes to that list need a
		// notify call to show.
		return mData.getFavoritePlaces().size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0L;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
		final ViewHolder vh = (ViewHolder) viewHolder;

		// The listener returns false, so after storing the position the long press goes on to open
		// the context menu.
		vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				setPosition(vh.getLayoutPosition());
				return false;
			}
		});

		Place place = mData.getFavoritePlaces().get(position);
		// Bound on every bind, as recycled rows may have shown either state.
		vh.favItemMoonValues.setVisibility(mData.isProVersion() ? View.VISIBLE : View.GONE);

		CalcResult res = new CalcResult();
		// res is filled in place with the times and moon data used below.
		mData.doCalc(place, res);

		// Arrows mark direction: up for rise, down for set.
		res.sunrise += "\u2191";
		res.sunset += "\u2193";
		res.moonrise += "\u2191";
		res.moonset += "\u2193";

		String moonInfoLine3 = res.moonrise;
		String moonInfoLine4 = res.moonset;
		// When the moon sets before it rises that day, the set time is shown first so the two
		// lines stay in time order.
		if (!res.moonriseBeforeMoonset) {
			moonInfoLine3 = res.moonset;
			moonInfoLine4 = res.moonrise;
		}
		setText(vh,
				place.getName(),
				mData.getFormattedLocation(place),
				mData.getFormattedLatLon(place),
				res.sunrise,
				res.sunset,
				moonInfoLine3,
				moonInfoLine4);
		if (mUpdateMoonImageListener != null)
			mUpdateMoonImageListener.updateMoonImage(vh.favMoonPhaseImage, res.moonAge, place.northernHemisphere());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_favitem_three_lines_rise_set, parent, false);

		return new ViewHolder(view);
	}

	@Override
	public void onViewRecycled(final RecyclerView.ViewHolder holder) {
		// Clears the listener set in onBindViewHolder before the holder is reused.
		holder.itemView.setOnLongClickListener(null);

		super.onViewRecycled(holder);
	}

	void setOnViewHolderClickListener(OnViewHolderClickListener onViewHolderClickListener) {
		mOnViewHolderClickListener = onViewHolderClickListener;
	}

	void setUpdateMoonImageListener(UpdateMoonImageListener updateMoonImageListener) {
		mUpdateMoonImageListener = updateMoonImageListener;
	}

	@Override
	public Filter getFilter() {
		// No filter is provided; callers get null.
		return null;
	}
}

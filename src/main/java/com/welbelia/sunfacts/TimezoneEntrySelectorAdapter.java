package com.welbelia.sunfacts;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.timezones.TimeZones;
import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;

import java.util.TimeZone;

class TimezoneEntrySelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
	private final Context mContext;
	private final DataModel mData;
	private final int mCurrentIdx;
	private final boolean mUpdateCurrentPlace;
	private final Place mPlaceToEdit;

	private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		final TextView textLine1;
		final TextView textLine2;
	    final LinearLayout twoLineItem;

		ViewHolder(View itemView)
	    {
			super(itemView);

			itemView.setClickable(true);
			itemView.setOnClickListener(this);

			textLine1 = (TextView)itemView.findViewById(R.id.textLine1);
			textLine2 = (TextView)itemView.findViewById(R.id.textLine2);
			twoLineItem = (LinearLayout)itemView.findViewById(R.id.twoLineItem);
	    }

		@Override
		public void onClick(View view)
		{
			handleClick(getAdapterPosition());
		}
	}

	// Callback interface to be called, when clicking on an item has finished.
	//
	interface OnViewHolderClickListener
	{
	    void onItemClick();
	}

	private OnViewHolderClickListener mOnViewHolderClickListener;

	// Creates a new TimezoneEntrySelectorAdapter
	//
	// @param context
	//			the application context
	// @param data
	//          the datamodel with the current calculation data
	// @param placeToEdit
	//          the place whose timezone is edited
	// @param updateCurrentPlace
	//          decides, if the values should be applied to the current place
	//
	TimezoneEntrySelectorAdapter(Context context, DataModel data, Place placeToEdit, boolean updateCurrentPlace)
    {
		mContext = context;
		mData = data;
		mPlaceToEdit = placeToEdit;
		mUpdateCurrentPlace = updateCurrentPlace;

		if(mUpdateCurrentPlace)
		{
			Place crntPlc = mData.getPlace();
			mCurrentIdx = TimeZones.getTzIdx(crntPlc.getTimezoneId());
		}
		else
		{
			mCurrentIdx = TimeZones.getTzIdx(placeToEdit.getTimezoneId());
		}
	}

    // Handle a click onto one of the card items.
    //
    // @param pos
    //          the position of the item to be handled
    //
    private void handleClick(int pos)
	{
		String tzId = TimeZones.getTimeZoneId(pos);
		TimeZone timeZone = ZoneInfoDB.getZoneInfoDB().getTimeZone(tzId);
		if(mUpdateCurrentPlace)
		{
			mData.setCurrentPlaceTimeZone(timeZone);
		}
		else
		{
			if(mPlaceToEdit != null)
			{
				mPlaceToEdit.setTimezone(timeZone);
				mPlaceToEdit.setTimezoneSetByUser(true);
			}
		}

		if(mOnViewHolderClickListener != null)
		{
			mOnViewHolderClickListener.onItemClick();
		}
    }

	// Set text into the ViewHolder items.
	//
	// @param holder
	//          the ViewHolder to put data in
	// @param text1
	//			the text for the first line
	// @param text2
	//			the text for the second line
	//
	private void setText(ViewHolder holder, String text1, String text2)
	{
		// Only set the text of existing text views.
		if(holder.textLine1 != null)
		{
			holder.textLine1.setText(text1);
		}
		if(holder.textLine2 != null)
		{
			holder.textLine2.setText(text2);
		}
	}

	@Override
	public Filter getFilter()
	{
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int pos)
	{
	    // called when an item view is bound to a position
		ViewHolder holder = (ViewHolder)h;

		// First line: the city.
		String city = TimeZones.getTimeZoneCity(pos, mContext);

		// Second line: the current UTC offset.
		String tzId = TimeZones.getTimeZoneId(pos);
		TimeZone timeZone = ZoneInfoDB.getZoneInfoDB().getTimeZone(tzId);
		String currentUTCOffset = TimeZones.getOffset(timeZone, mData.getCurrentDate());

		setText(holder, city, currentUTCOffset);

    	// Mark the actually selected timezone.
		int bgColor;
		if(pos == mCurrentIdx)
		{
			if(mData.useDarkTheme())
			{
				bgColor = Color.DKGRAY;
			}
			else
			{
				bgColor = Color.LTGRAY;
			}
		}
		else
		{
			if(mData.useDarkTheme())
			{
				bgColor = Color.BLACK;
			}
			else
			{
				bgColor = Color.WHITE;
			}
		}

		holder.twoLineItem.setBackgroundColor(bgColor);
		holder.textLine1.setBackgroundColor(bgColor);
		holder.textLine2.setBackgroundColor(bgColor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
	{
	    // create a new view
	    View v = LayoutInflater.from(parent.getContext())
	                               .inflate(R.layout.list_tzitem_two_lines, parent, false);

	    ViewHolder vh = new ViewHolder(v);
	    return vh;
	}

	@Override
	public long getItemId(int pos)
	{
		return 0;
	}

	@Override
	public int getItemCount()
	{
		return TimeZones.selectedTimeZones.length;
	}

	// Set the callback interface to be called, when clicking on an item has finished.
	//
	// @param listener
	//			the listener to be called
	//
	void setOnViewHolderClickListener(OnViewHolderClickListener listener)
	{
	    mOnViewHolderClickListener = listener;
	}
}

/*
 * Shows a day-by-day list built from MonthViewData for the data model's current date, with sticky
 * month headers, dividers and a floating button that switches between sun and moon information.
 * onCreateView wires the views and builds the list. updateEntryList rebuilds the adapter and
 * decorations and, after the next layout pass, scrolls to the current date. updateFields refreshes
 * the banner and, when the model's date differs from the one the list was built for, updates the
 * data in place and scrolls again. In the free version a toggle also shows an upgrade overlay that
 * blocks touches, and its cancel button switches back to sun information.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.MonthViewData;

import java.util.Calendar;

/**
 * Calendar screen showing sun or moon data for each day in a scrollable list with sticky
 * month headers.
 * <p>
 * The list is filled by the MonthViewEntrySelectorAdapter. When the current date changes,
 * the list is refreshed and scrolled so that the current date is centered.
 */
public class CalendarFragment extends UpdateableFragment {
   private LocationBanner mLocationBanner;
   private MonthViewData mMonthViewData;
   /**
    * Date the month data was last built or updated for; updateFields compares it with the model to
    * decide whether the list must be refreshed.
    */
   private Calendar mMonthViewCurrentDate;
   private MonthViewEntrySelectorAdapter mMonthViewEntrySelectorAdapter;
   private FloatingActionButton mSunMoonToggleButton;
   private View mFreeVersionOverlay;
   private RecyclerView mEntryList;

   /**
    * Undoes a free-version toggle: it turns sun info back on, rebuilds list, icon and fields to
    * match, then removes the overlay and brings the button back.
    */
   private void hideUpgradeOverlay() {
      mData.setShowSunInfo(true);
      updateEntryList();
      updateToggleButton();
      updateFields();
      mFreeVersionOverlay.setVisibility(View.GONE);
      mSunMoonToggleButton.show();
   }

   // Scroll to current date
   private void selectCurrentDate() {
      if (mEntryList == null)
         return;

      final int listCenter;
      {
         // Adapter index of the current date, counted from the start item of section 12 by the day
         // of month.
         int topIdx =
                 mMonthViewData.getMonthViewSection(12).startItemIdx + mMonthViewData.getCurrentDayOfMonth();
         final LinearLayoutManager layoutManager = ((LinearLayoutManager) mEntryList.getLayoutManager());
         if (layoutManager != null) {
            // Visible rows minus one; with rows 10 to 20 on screen this is 10, so for index 400
            // the target is 400 - 5 = 395.
            int listHeight = layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition();
            listCenter = topIdx - listHeight / 2; // Current date in at the center of the list
         }
         else
            return;
      }
      mEntryList.scrollToPosition(listCenter);
   }

   private void updateEntryList() {
      final Activity activity = getActivity();
      if (activity == null)
         return;

      // Fill the list content
      mEntryList.setLayoutManager(new LinearLayoutManager(activity));
      mMonthViewEntrySelectorAdapter =
              new MonthViewEntrySelectorAdapter(activity, mData, mMonthViewData, mData.showSunInfo());
      mMonthViewEntrySelectorAdapter.setOnViewHolderClickListener(new MonthViewEntrySelectorAdapter.OnViewHolderClickListener() {
         @Override
         public void onItemClick() {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.showOverview();
         }
      });
      mEntryList.setAdapter(mMonthViewEntrySelectorAdapter);
      // Decorations are cleared first because this method runs again on each toggle; otherwise
      // sticky headers and dividers would pile up.
      while (mEntryList.getItemDecorationCount() > 0)
         mEntryList.removeItemDecorationAt(0);
      mEntryList.addItemDecoration(new CalendarStickyHeaderItemDecoration(mMonthViewEntrySelectorAdapter));
      mEntryList.addItemDecoration(new DividerItemDecoration(activity));

      // Scroll to the current date once the layout is complete
      mEntryList.getViewTreeObserver().addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                 @Override
                 public void onGlobalLayout() {
                    selectCurrentDate();
                    mEntryList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                 }
              });
   }

   private void updateToggleButton() {
      // While sun info is shown the button carries the moon icon, and the other way round, which
      // is the mode a tap switches to.
      mSunMoonToggleButton.setImageDrawable(getResources().getDrawable(mData.showSunInfo() ?
              R.drawable.ic_moon_filled_white_24dp :
              R.drawable.ic_sun_filled_white_24dp));
   }

   private void updateUpgradeButton() {
      MainActivity mainActivity = ((MainActivity) getActivity());
      if (mainActivity == null)
         return;
      // A null price leaves the button text as it is.
      String upgradePrice = mainActivity.mIAPHelper.getUpgradePrice();
      if (upgradePrice != null) {
         Button upgradeButton = (Button) mainActivity.findViewById(R.id.upgradeButtonCalendar);
         upgradeButton.setText(String.format(getString(R.string.upgradeNowPrice), upgradePrice));
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View v = inflater.inflate(R.layout.fragment_calendar, container, false);

      // Initialize the location banner
      mLocationBanner = new LocationBanner(v, mData);

      // Build the month view data for the current date
      mMonthViewData = new MonthViewData();
      mMonthViewData.init(mData.getCurrentDate());
      // Cloned so this snapshot stays the same if the model's Calendar object is changed later.
      mMonthViewCurrentDate = (Calendar) mData.getCurrentDate().clone();

      mEntryList = (RecyclerView) v.findViewById(R.id.sunMonthList);
      mEntryList.setHasFixedSize(true);

      mFreeVersionOverlay = v.findViewById(R.id.FreeVersionOverlay);
      mFreeVersionOverlay.setVisibility(View.GONE);
      // Consuming every touch keeps the list under the overlay from reacting while the overlay is
      // visible.
      mFreeVersionOverlay.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            return true;
         }
      });
      TextView LimitText = (TextView) v.findViewById(R.id.LimitText);
      LimitText.setMovementMethod(new ScrollingMovementMethod());
      mSunMoonToggleButton = (FloatingActionButton) v.findViewById(R.id.sunMoonToggleButton);
      mSunMoonToggleButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The mode is flipped first so that the list, icon and fields rebuilt below all read
            // the new value.
            mData.setShowSunInfo(!mData.showSunInfo());
            updateEntryList();
            updateToggleButton();
            updateFields();
            if (!mData.isProVersion()) {
               mSunMoonToggleButton.hide(); // FAB is hidden once free version overlay is shown
               updateUpgradeButton();
               mFreeVersionOverlay.setVisibility(View.VISIBLE);
            }
         }
      });

      Button buttonUpgrade = (Button) v.findViewById(R.id.upgradeButtonCalendar);
      buttonUpgrade.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null)
               mainActivity.mIAPHelper.startPurchase(getActivity());
         }
      });
      Button buttonCancel = (Button) v.findViewById(R.id.cancelButton);
      buttonCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            hideUpgradeOverlay();
            mSunMoonToggleButton.show(); // Show FAB once overlay is hidden
         }
      });
      // This must come before updateEntryList, which passes the current mode to the new adapter.
      if (!mData.isProVersion()) {
         mData.setShowSunInfo(true); // The free version always starts with sun info
      }
      updateEntryList();
      updateToggleButton();

      return v;
   }

   @Override
   public void updateFields() {
      // Skips the update while the fragment has no activity.
      if (!isAdded())
         return;

      // Update the location banner
      mLocationBanner.update(getActivity());

      // Refresh the list if the current date has changed
      if (!mData.isCurrentDate(mMonthViewCurrentDate)) {
         mMonthViewCurrentDate = (Calendar) mData.getCurrentDate().clone();
         mMonthViewData.updateCurrentDay(mMonthViewCurrentDate);
         mMonthViewEntrySelectorAdapter.notifyDataSetChanged();
      }
      // Scrolls on every update, even when the date has not changed.
      selectCurrentDate();
   }
}

package com.welbelia.sunfacts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.welbelia.sunfacts.model.City;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;

import java.util.ArrayList;

/*
    Adapter for the city search result list.
    The ViewHolder has two TextViews to show the name and the country or airport details of a place.
    The adapter gets its list of places from mSearchResults.
    When an item in the list is clicked, the place is set in mData.
    Classes implementing OnViewHolderClickListener can react on this.
 */
class CitySearchSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

   private final Context mContext;
   private final DataModel mData;
   /**
    * Null until setSearchResults is called, and getItemCount treats null as empty. The list is
    * kept by reference.
    */
   private ArrayList<City> mSearchResults;
   private OnViewHolderClickListener mOnViewHolderClickListener;

   CitySearchSelectorAdapter(Context context, DataModel data) {
      this.mContext = context;
      this.mData = data;
   }

   /**
    * Positions beyond the current results are ignored, for example after the results were replaced
    * since the row was bound, and so is NO_POSITION while new results wait for their layout.
    */
   private void handleClick(int adapterPosition) {
      if (adapterPosition != RecyclerView.NO_POSITION && mSearchResults.size() > adapterPosition) {
         City city = mSearchResults.get(adapterPosition);
         String cityName = city.getName();
         String country = city.getCountry(mContext);

         // For airports, a detailed name that splits into exactly two comma parts supplies the
         // city and country, e.g. "A, B" gives city "A", country "B". Any other shape keeps the
         // entry name as city and getCountry as country.
         if (city.getAirportCodes().length() > 0) {
            String airportName = city.getName();
            cityName = airportName;
            String[] tokens = city.getDetailedName().split(",");
            if (tokens.length == 2) {
               cityName = tokens[0].trim();
               country = tokens[1].trim();
            }
         }

         // Build place
         Place place = new Place();
         place.setCountry(country);
         place.setState(city.getState(mContext));
         place.setCity(cityName);
         // The name stays the entry name even for airports, so name and city can differ.
         place.setName(city.getName());
         place.setLatitude(city.getLatitude());
         place.setLongitude(city.getLongitude());
         // The time zone is set before the place is stored.
         mData.updateTimeZone(place);

         // Add it to the data model and make it the current place
         mData.setPlace(place);
         mData.addPlace(place);
         // The listener is optional and runs only after the model holds the new place.
         if (mOnViewHolderClickListener != null)
            mOnViewHolderClickListener.onItemClick();
      }
   }

   @Override
   public int getItemCount() {
      return (mSearchResults != null) ? mSearchResults.size() : 0;
   }

   @Override
   public Filter getFilter() {
      return null;
   }

   @Override
   public long getItemId(int position) {
      return 0;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ViewHolder viewHolder = (ViewHolder) holder;
      if (mSearchResults.size() > position) {
         City city = mSearchResults.get(position);
         String airportCodes = city.getAirportCodes();
         // Airports show their codes on the first line. The second line joins name and detailed
         // name with a comma only when both are non-empty.
         if (airportCodes.length() > 0) {
            viewHolder.textLine1.setText(airportCodes);
            String airportName = city.getName();
            String cityAndCountry = city.getDetailedName();
            if (airportName.length() > 0 && cityAndCountry.length() > 0)
               airportName = airportName + ", " + cityAndCountry;
            viewHolder.textLine2.setText(airportName);
         }
         else {
            viewHolder.textLine1.setText(city.getName());
            viewHolder.textLine2.setText(city.getFormattedCountryCode(mContext));
         }
      }
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
      View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.city_search_result_cell, parent, false);
      return new ViewHolder(v);
   }

   void setOnViewHolderClickListener(OnViewHolderClickListener onViewHolderClickListener) {
      this.mOnViewHolderClickListener = onViewHolderClickListener;
   }

   void setSearchResults(ArrayList<City> searchResults) {
      this.mSearchResults = searchResults;
   }

   interface OnViewHolderClickListener {
      void onItemClick();
   }

   private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      final TextView textLine1;
      final TextView textLine2;

      ViewHolder(View itemView) {
         super(itemView);
         itemView.setClickable(true);
         itemView.setOnClickListener(this);
         textLine1 = (TextView) itemView.findViewById(R.id.textLine1);
         textLine2 = (TextView) itemView.findViewById(R.id.textLine2);
      }

      @Override
      public void onClick(View v) {
         handleClick(getAdapterPosition());
      }
   }
}

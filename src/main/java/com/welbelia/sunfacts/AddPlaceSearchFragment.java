/*
 * Searches a local airport database and a city database as the user types, and shows the merged
 * matches in a RecyclerView. The list's adapter closes the activity when an item is clicked. Each
 * text change runs doSearch off the UI thread. doSearch opens the databases if needed, collects
 * airports first and then sorted, locale-filtered cities, up to 100 entries in all, and posts the
 * list and its count to the UI thread. The last pattern is kept in a static field, so a recreated
 * fragment restores the text and onResume repeats the search. onStop closes the city database
 * while holding the same lock as doSearch.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.AirportDatabase;
import com.welbelia.sunfacts.model.City;
import com.welbelia.sunfacts.model.CityDatabase;
import com.welbelia.sunfacts.model.DataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AddPlaceSearchFragment extends UpdateableFragment implements TextWatcher
{
	private EditText												mSearchString;
	private CitySearchSelectorAdapter				mCitySearchSelectorAdapter;
	private ArrayList<City>									mSearchResults;
	private TextView												mResultCountView;
  /**
   * Size of the last result list; the UI runnable reads it to fill in the count text.
   */
  private int	 														mResultCount;
  private CityDatabase	 									mCityDB;
  private AirportDatabase									mAirportDB;

	/**
	 * Static, so it is shared by every instance in the process and outlives the view; doSearch
	 * sets it even for patterns too short to search.
	 */
	private static String gLastSearchString = "";
	
	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after)
	{
		// Nothing to do
	}

	
	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count)
	{
		// Nothing to do
	}

	
	@Override
	public void afterTextChanged( final Editable s)
	{
	    // Each edit queues a search on AsyncTask's default executor, off the UI thread; the lock
	    // on doSearch keeps searches from overlapping.
	    AsyncTask.execute(new Runnable() {
	        @Override
	        public void run() {
	            doSearch(s.toString());
	        }
	    });			
	}

	
  /**
   * Opens both databases with init(false) and returns false if either fails, showing one toast per
   * failure. The airport database is tried even when the city one fails. The old airport database
   * is closed before being replaced, while mCityDB is overwritten directly.
   */
  private boolean InitDatabases ()
  {
  	boolean success = true;
  	
    mCityDB = new CityDatabase(getActivity());
    if (!mCityDB.init(false))
    {
      showToast("Failed to create cities database");
      success = false;
    }
    
    if (mAirportDB != null)
      mAirportDB.close();
    mAirportDB = new AirportDatabase(getActivity());
    if (!mAirportDB.init(false))
    {
      showToast("Failed to create aiports database");
      success = false;
    }
  	
  	return success;
  }
  
  
  // doSearch calls InitDatabases on a background thread, so the toast is shown on the UI thread.
  private void showToast (final String text)
  {
    final Activity activity = getActivity();
    activity.runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
      }
    });
  }
  
  
  // Decodes a packed DDDMMSSsss coordinate into decimal degrees
  private double IntCoord2Double (int Coord)
  {
  	// Example: Coord 123456789 gives Deg 12, Rest 3456789, Min 34, Rest 56789 and Sec 56, so the
  	// result is 12 + 34/60 + 56/3600 ≈ 12.5822. The last three digits (789) are dropped. For a
  	// negative Coord every part comes out negative, so the sign carries through.
  	int     Deg = (int) (Coord / 1E07);
  	int     Rest = Coord - (Deg * 10000000);
  	int     Min = (int) (Rest / 100000.0);
  	Rest -= (Min * 100000);
  	int     Sec = (int) (Rest / 1000.0);
  	
  	return Deg + Min / 60.0 + Sec / 3600.0;
  }

  
	private synchronized void doSearch( final String searchPattern)
	{
		// Patterns of 0 or 1 characters clear the results and show 0. gLastSearchString takes the
		// pattern in both cases, so onResume reruns what the field shows.
		if( searchPattern.length() > 1)
		{
			boolean success = true;

			// A database is null before the first search or after onStop has closed the city one;
			// either case reopens both.
			if (mCityDB == null || mAirportDB == null)
	  	{
	  		success = InitDatabases();
	  	}

			if (success)
			{
				// A new list is filled here, and the adapter gets it on the UI thread below.
				mSearchResults = new ArrayList<City>(100);

				// Airports go in first, so they head the list, and cities only fill the slots left
				// of the 100.
				searchAirports(searchPattern);
				
				// Sort cities
				ArrayList<City> cityList = new ArrayList<City>();

				if (mCityDB != null)
	      {
	        Cursor searchData = mCityDB.searchCity(searchPattern);
	        if (searchData != null)
	        {
	        	try
	        	{
	            String language = Locale.getDefault().getLanguage();
	
	            searchData.moveToFirst();

	            // Example: with 30 airports found and 500 city matches, only the first 70 city
	            // rows are read.
	            int     maxResults = Math.min(100 - mSearchResults.size(), searchData.getCount());
	
	            for (int iRows = 0; iRows < maxResults; iRows++)
	            {
	              Cursor cityData;

	              // Each search row holds the name (column 0), its language list (1) and a record
	              // id (2), which fetches the position row.
	              int city_record_id = searchData.getInt(2);
	              cityData = mCityDB.getPosition(city_record_id);
	              if (cityData != null && cityData.getCount() > 0)
	              {
	                double  lat, lon;
	                double  imp;
	                String  name;
	                String  cc;

	                cityData.moveToFirst();

	                name = searchData.getString(0);

	                // Look for a language tag of the name that matches the current locale.
	                // If the locale does not contain the language, skip it.
	                String langList = searchData.getString(1);
	                // The -1 limit keeps trailing empty fields, so a list such as "de," yields an
	                // empty tag. A tag passes if it is empty, equals the locale language, or is
	                // "en".
	                String[] languages = langList.split (",", -1);
	                boolean languageFound = false;

	                for(String languageTag : languages)
	                {
	                  if ((languageTag.length() == 0) || languageTag.equals(language) || languageTag.equals("en"))
	                  {
	                    languageFound = true;
	                    break;
	                  }
	                }
	
	                if (!languageFound)
	                {
	                  // None at all, so skip it
	                }
	                else
	                {
	                  cc = cityData.getString(3);

	                  if (cc.equals("GB_BI"))
	                  {
	                    // Skip GB_BI entries.
	                  }
	                  else
	                  {
	                    // Position row columns: 1 latitude, 2 longitude, 3 country code, 4 the
	                    // value stored as the City's last argument.
	                    lat = IntCoord2Double(cityData.getInt(1));
	                    lon = IntCoord2Double(cityData.getInt(2));
	                    imp = cityData.getInt(4);

	                    cityList.add(new City(name, "", cc, "", "", lat, lon, imp));
	                  }
	                }

	                cityData.close();
	              }
	              // Advanced even when the position lookup found nothing, so a missing position
	              // row simply drops that city.
	              searchData.moveToNext();
	            }
	        	}
	        	catch (Exception e)
	        	{
	            // After an error, the cities gathered so far are still sorted and appended below.
	            FileLog.e("SunFacts", String.format(Locale.getDefault(), "Failed to search for city - %s", searchPattern));
                FileLog.e("SunFacts", e.getMessage());
	        	}
	          searchData.close();
	
	          Collections.sort (cityList, new Comparator<City>()
	          {
	            @Override
	            public int compare(City city, City other)
	            {
					      // Names sort ascending. Equal names put the larger getPopulation first:
					      // two entries of the same name with 50000 and 10000 come out in that
					      // order.
					      int result = city.getName().compareTo(other.getName());
				        if (result == 0)
				        	result = Double.compare(other.getPopulation(), city.getPopulation());
				        return result;
	            }
	          });

	          // Add cities to result list
	          mSearchResults.addAll(cityList);
	        }
	      }
			}

	    mResultCount = mSearchResults.size();
			
			gLastSearchString = searchPattern;
		}
		else
		{
			// A short pattern gets a fresh empty list, so the adapter shows nothing and the count
			// reads 0.
			mSearchResults = new ArrayList<City>(100);
			mResultCount = 0;
			gLastSearchString = searchPattern;
		}
		
		final Activity activity = getActivity();
		// Captured in a local so the UI runnable shows this search's list, even if a later search
		// has replaced mSearchResults by the time it runs.
		final ArrayList<City> searchResults = mSearchResults;
		if (activity != null)
		{
			activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					mCitySearchSelectorAdapter.setSearchResults(searchResults);
					mCitySearchSelectorAdapter.notifyDataSetChanged();
					int resultText = R.string.searchResultCount;
				
					// A count of 100 or more picks the limit text instead of the plain count text;
					// the count is formatted into either one.
					if(mResultCount >= 100)
						resultText = R.string.searchResultCountLimit;
				
					mResultCountView.setText( String.format(getString(resultText), mResultCount));
				}
			});
		}
	}

	
  /**
   * Appends matching airports to mSearchResults, reading up to 100 search rows. A row adds nothing
   * when it has no position row, no name row, or no name tagged with the locale language, English
   * or no language.
   */
  private void searchAirports( String searchPattern)
  {
    if (SunFactsApp.DO_LOG)
      Log.i ("AddPlaceSearchFragment", "searchAirports");

    if( mAirportDB != null)
    {
      Cursor searchData;
      Cursor positionData = null;
      Cursor nameData = null;
      Cursor cityData = null;

      searchData = mAirportDB.searchAirport(searchPattern);
      if (searchData != null && searchData.getCount() > 0)
      {
        try
        {
          String language = Locale.getDefault().getLanguage();

          searchData.moveToFirst();

          int     maxResults = Math.min(100, searchData.getCount());

          for (int iRows = 0; iRows < maxResults; iRows++)
          {
            int     airport_record_id = searchData.getInt(1);
            positionData = mAirportDB.getPosition(airport_record_id);
            if (positionData != null && positionData.getCount() > 0)
            {
              positionData.moveToFirst();

              String  code = searchData.getString(0);
              int     type = searchData.getInt(2);

              double  lat = IntCoord2Double(positionData.getInt(1));
              double  lon = IntCoord2Double(positionData.getInt(2));

              // Get the airport name for the best matching locale.
              nameData = mAirportDB.getName(airport_record_id);
              if (nameData != null && nameData.getCount() > 0)
              {
                String  airportName = null;

                /*  Search order:
                    -- Locale language
                    -- English */

                if (nameData.moveToFirst())
                {
                  do
                  {
                    // Get all aliases which match the current locale.
                    // If the locale does not contain the language, use English.
                    String nameList = nameData.getString(2);
                    // Unlike the city search, this split drops trailing empty fields, so "de,"
                    // gives only "de".
                    String[] names = nameList.split (",");

                    for(String name : names)
                    {
                      // An English or untagged alias is taken only while no name is chosen yet. A
                      // locale-language alias always overwrites it and ends that row's loop. Later
                      // name rows are still scanned, so the last locale match wins; without one,
                      // the first English or untagged alias is used.
                      if ((airportName == null) && ((name.length() == 0) || name.equals("en")))
                      {
                        // Get name in English as default
                        airportName = nameData.getString(1);
                      }
                      else if (name.equals(language))
                      {
                        airportName = nameData.getString(1);
                        break;
                      }
                    }
                  } while(nameData.moveToNext());

                  if(airportName != null)
                  {
                    String  state = "";

                    cityData = mAirportDB.getCity(airport_record_id);
                    if (cityData != null)
                    {
                      if (cityData.moveToFirst())
                      {
                        String  city = cityData.getString(1);
                        String  region = cityData.getString(2);
                        // City and region are joined as "city, region", and an empty part is left
                        // out: city "A" with region "B" gives "A, B", and "" with "B" gives "B".
                        if(region.length() > 0)
                        {
                          if(city.length() > 0)
                          {
                            city = city + ", ";
                          }
                          city = city + region;
                        }
                        state = city;
                      }
                      cityData.close();
                    }

                    City newCity;
                    // With type 0 the search code goes in the fourth argument and getIcaoCode in
                    // the fifth; otherwise getIataCode is fourth and the code fifth. The last
                    // argument is always 0 for airports.
                    if (type == 0)
                    {
                      newCity = new City(airportName, state, "",
                          code, mAirportDB.getIcaoCode(airport_record_id), lat, lon, 0);
                    }
                    else
                    {
                      newCity = new City(airportName, state, "",
                          mAirportDB.getIataCode(airport_record_id), code, lat, lon, 0);
                    }
                    mSearchResults.add(newCity);
                  }
                }

                nameData.close();
              }

              positionData.close();
            }
            searchData.moveToNext();
          }
        }
        catch (Exception e)
        {
          FileLog.e("SunFacts", String.format(Locale.getDefault(), "Failed to search for airport - %s", searchPattern));
          FileLog.e("SunFacts", e.getMessage());
          // Closing a cursor again is harmless, so those of earlier rows may be closed here too.
          if (positionData != null) positionData.close();
          if (nameData != null) nameData.close();
          if (cityData != null) cityData.close();
        }

        searchData.close();
      }
    }

    if (SunFactsApp.DO_LOG)
      Log.i ("AddPlaceSearchFragment", "searchAirports - done");
  }


  private void showKeyboard(final EditText editText)
	{
		editText.requestFocus();
		// The keyboard is shown 200 ms later, and the activity is checked again because the
		// fragment may have been detached by then.
		editText.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				Activity activity = getActivity();
				if(activity != null)
				{
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput( editText, 0);
				}
				
			}
		}, 200);
	}
	

	@Override
	public void hideKeyboard()
	{
		// Any failure here is logged with its stack trace instead of being thrown.
		try
		{
			Activity activity = getActivity();
			if(activity != null)
			{
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchString.getWindowToken(), 0);
			}
		}
		catch (Exception e)
		{
			FileLog.e( "SunFacts", "Exception in hideKeyboard: " + e.getMessage());
			FileLog.e( "SunFacts", Log.getStackTraceString(e));
		}
	}

	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_add_place_search, container, false);
	
		mSearchString = (EditText) rootView.findViewById(R.id.searchString);
		// The text is restored before the watcher is attached, so restoring it runs no search;
		// onResume runs that search instead.
		mSearchString.setText(gLastSearchString);
		mSearchString.addTextChangedListener(this);

		mResultCountView = (TextView) rootView.findViewById(R.id.resultCount);

    // Opens both databases up front, so the first search normally finds them ready.
    InitDatabases();

		RecyclerView resultList = (RecyclerView) rootView.findViewById(R.id.resultList);
		resultList.setHasFixedSize(true);
		resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		Activity activity = getActivity();
		if (activity != null)
		{
			DataModel dataModel = ((SunFactsApp) activity.getApplication()).getData();
			mCitySearchSelectorAdapter = new CitySearchSelectorAdapter(getActivity(), dataModel);
	
			mCitySearchSelectorAdapter.setOnViewHolderClickListener(new CitySearchSelectorAdapter.OnViewHolderClickListener()
			{
				@Override
				public void onItemClick()
				{
					Activity activity = getActivity();
					if(activity != null)
						activity.finish();
				}
			});
		}
		resultList.setAdapter(mCitySearchSelectorAdapter);
		
		// Created before any search can run; the adapter shows it until a search hands over a new one.
		mSearchResults = new ArrayList<City>(100);
		mCitySearchSelectorAdapter.setSearchResults(mSearchResults);
		
		
		return rootView;
	}

	
	@Override
	public void onResume()
	{		
		super.onResume();
		
		showKeyboard( mSearchString);
	
		// An empty last pattern skips the rerun; a one-character pattern still runs doSearch,
		// which just clears the results.
		if( gLastSearchString.length() > 0)
		{
		    AsyncTask.execute(new Runnable() {
		        @Override
		        public void run() {
		            doSearch(gLastSearchString);
		        }
		    });			
		}
	}

	
	@Override
	public void onStop()
	{
		super.onStop();
		// Only the city database is closed here; the next search re-creates both databases. The
		// lock of doSearch keeps a running search from losing it midway.
		synchronized (this)
		{
			if(mCityDB != null)
			{
				mCityDB.close();
				mCityDB = null;
			}
		}
	}
	
}

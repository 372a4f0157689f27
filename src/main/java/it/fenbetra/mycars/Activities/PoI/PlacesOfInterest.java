/*
 * Searches for nearby places of a chosen type around the device's location and shows them as map
 * markers and a list. onCreate starts network and GPS updates that keep lastLocation current and
 * reveal the search button once a fix is accurate enough, and adds the map after a delay so that
 * onMapReady can fill map. The button builds a nearby-search URL; UrlFetchTask downloads it off
 * the main thread and hands the text to PlacesResultTask, which parses it and, back on the main
 * thread, rebuilds markers, places and the list adapter. nextPageToken, places, map and
 * lastLocation are shared by these steps, and the load-more card reuses the token to fetch and
 * append the next page.
 */
package it.fenbetra.mycars.Activities.PoI;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.ganfra.materialspinner.MaterialSpinner;

import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Layout.SpinnerItem;
import it.fenbetra.mycars.Layout.recycler.RecyclerClickHelper;
import it.fenbetra.mycars.Utils.LocationUtils;
import it.fenbetra.mycars.adapters.PlaceAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class PlacesOfInterest extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, RecyclerClickHelper.MenuActionListener {

    /**
     * Null until onMapReady runs; searchPlaces starts no download while it is null, and
     * PlacesResultTask draws markers and moves the camera on it.
     */
    private GoogleMap map;
    private PlaceAdapter adapter;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Results in adapter order, so a list position indexes it directly in onItemClick; a fresh
     * search empties it and a next page appends to it.
     */
    private List<Place> places;
    /**
     * Token from the last parsed response; null when that response had none, which hides the
     * load-more card.
     */
    private String nextPageToken;
    private NestedScrollView scrollView;
    private CardView filtersCard;
    private CardView mapCard;
    private CardView resultsCard;
    private CardView loadMoreCard;
    private FloatingActionButton fab;
    private LinearLayout progressRow;
    private RecyclerView resultsList;

    /**
     * Best fix seen so far as judged by LocationUtils.isBetterLocation; it is the search centre,
     * the start of directions, the origin for distances and the camera target.
     */
    private Location lastLocation;
    /**
     * Set only once fine-location permission is granted and updates are requested; searchPlaces
     * shows a toast instead of searching while it is false.
     */
    private boolean locationAvailable = false;

    @SuppressLint("MissingPermission")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_of_interest);

        // region Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        // endregion

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // <== lay the content out behind the status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // set up the map after a short delay
        new Handler().postDelayed(this::initMap, 1500L);

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        //get current location
        locationListener = new LocationListener() {
            @Override
            public final void onLocationChanged(Location location) {
                // Called when a new location is found.
                if(LocationUtils.isBetterLocation(location, lastLocation)) {
                    // Only a fix that isBetterLocation prefers replaces lastLocation, so a worse
                    // later report never moves the search centre.
                    lastLocation = location;
                    float accuracy = lastLocation.getAccuracy();
                    // Two accuracy thresholds in metres: under 250 the fix is good enough to
                    // search, so the progress row hides and the button appears; under 50 updates
                    // also stop. An accuracy of 120 shows the button but keeps listening, while 30
                    // does both.
                    if(accuracy < 250F) {
                        progressRow.setVisibility(View.GONE);
                        fab.show();
                        // this is the anonymous listener itself, the same object onStop later
                        // passes to stopUpdates.
                        if(accuracy < 50F) LocationUtils.stopUpdates(locationManager, this);
                    }
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };
        //noinspection deprecation
        if (ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        else {
            // The network last-known fix is read first and the GPS one replaces it only when
            // isBetterLocation prefers it, so lastLocation stays null when neither provider has a
            // stored fix.
            locationAvailable = true;
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

            // Get last known location and compare it with the one from network
            Location gpsLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLastLocation != null && LocationUtils.isBetterLocation(gpsLastLocation, lastLocation))
                lastLocation = gpsLastLocation;
        }

        scrollView = findViewById(R.id.scroll);
        filtersCard = findViewById(R.id.cardFilters);

        MaterialSpinner spinnerType = findViewById(R.id.spinnerPOIType);
        // searchPlaces sends the selected item's value as the type parameter of the search URL.
        List<SpinnerItem> spinnerArray = new ArrayList<>(4);
        spinnerArray.add(new SpinnerItem("gas_station", getString(R.string.gasStation)));
        spinnerArray.add(new SpinnerItem("car_repair", getString(R.string.mechanic)));
        spinnerArray.add(new SpinnerItem("parking", getString(R.string.parking)));
        spinnerArray.add(new SpinnerItem("car_wash", getString(R.string.wash)));
        ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(spinnerArrayAdapter);
        spinnerType.setHint(getString(R.string.type));
        spinnerType.setFloatingLabelText(getString(R.string.type));

        progressRow = findViewById(R.id.progressBarRow);
        fab = findViewById(R.id.fab);
        mapCard = findViewById(R.id.cardMap);
        resultsCard = findViewById(R.id.cardResults);
        resultsList = findViewById(R.id.listResults);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setNestedScrollingEnabled(false);
        // Row clicks arrive through this activity's MenuActionListener methods, onItemClick and
        // onItemLongClick.
        resultsList.addOnItemTouchListener(new RecyclerClickHelper(resultsList, this));

        loadMoreCard = findViewById(R.id.loadMore);
        loadMoreCard.setOnClickListener(this::loadNextPage);

        // Set FAB click listener
        findViewById(R.id.fab).setOnClickListener(view -> searchPlaces(spinnerType, view));
    }

    private void loadNextPage(View view) {
        // A page request carries only the token and key, no location or type, because the token
        // identifies the earlier query; passing false makes the results append rather than
        // replace.
        String url = placesSearchUrl() + "pagetoken="+nextPageToken+"&key="+getString(R.string.GOOGLE_PLACES_API_KEY);
        // Start downloading next page
        new UrlFetchTask(false).execute(url);
    }

    /**
     * The Places nearby-search address. The "places_server" preference points it at another server
     * (e.g. a replacement on this machine); Google's is the default.
     */
    private String placesSearchUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("places_server", "https://maps.googleapis.com") + "/maps/api/place/nearbysearch/json?";
    }

    private void searchPlaces(MaterialSpinner spinnerType, View view) {
        //Check if we have the ACCESS_FINE_LOCATION permission
        if(locationAvailable) {
            // The query centres on lastLocation, ranks results by distance and filters by type;
            // the type value is appended last, only after the selection is checked.
            StringBuilder googlePlacesUrl = new StringBuilder(placesSearchUrl());
            googlePlacesUrl.append("location=").append(lastLocation.getLatitude()).append(",").append(lastLocation.getLongitude())
                    .append("&rankby=distance")
                    .append("&key=").append(getString(R.string.GOOGLE_PLACES_API_KEY))
                    .append("&type=");
            Object item = spinnerType.getSelectedItem();
            if (item instanceof SpinnerItem) {
                googlePlacesUrl.append(((SpinnerItem) item).value);
                String url = googlePlacesUrl.toString();
                // Without a ready map no download starts, but the map and results cards still
                // appear and the page still scrolls.
                if (map != null)
                    //Start downloading json data from Google Places API
                    new UrlFetchTask(true).execute(url);
                // Animate and scroll to map and results list
                mapCard.setVisibility(View.VISIBLE);
                resultsCard.setVisibility(View.VISIBLE);
                int filtersCardHeight = filtersCard.getBottom();
                // The scroll target is the bottom of the filters card plus 42 scaled by xdpi /
                // DENSITY_DEFAULT (160): with xdpi 320 and the card ending at 600 px, the target
                // is 600 + 84 = 684 px.
                int toAnimate = filtersCardHeight + Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 42F);
                // Scroll after a delay
                new Handler().postDelayed(() -> animateScrollTo(toAnimate), 1500L);
            } else {
                Toast.makeText(this, getString(R.string.enterAllRequiredData), Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(this, getString(R.string.permissionNotGranted), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Stops location updates for this listener once the activity is no longer visible.
        LocationUtils.stopUpdates(locationManager, locationListener);
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // Reached through getMapAsync in initMap; from here on searchPlaces may start downloads.
        map = googleMap;
    }

    @Override
    public final void onItemLongClick(int position) {}

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2 is the request code passed to requestPermissions in onCreate; results for any other
        // code are ignored.
        if (requestCode != 2)
            return;
        // Unlike onCreate, no last-known location is read here, so lastLocation comes only from
        // listener updates after the grant; a SecurityException from either request leaves
        // locationAvailable false.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                locationAvailable = true;
            } catch(@NonNull SecurityException e) {
                Log.e("PlacesOfInterest", getString(R.string.permissionNotGranted));
                locationAvailable = false;
            }
        }
    }

    /**
     * A list position maps straight into places because the adapter is built from that same list.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Get the Place that was clicked
        Place place = places.get(position);

        // Open directions from the current location to the place
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?"
                        + "saddr=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude()
                        + "&daddr=" + place.location.latitude + "," + place.location.longitude));
        // The directions URL runs from lastLocation to the place's stored LatLng, and the system
        // picks an app that handles the view intent.
        startActivity(intent);
    }

    private void initMap() {
        // initMap runs 1.5 s after onCreate, so the fragment is added only if the activity is not
        // already finishing.
        if(!isFinishing()) {
            FragmentManager mapFragmentManager = getSupportFragmentManager();
            TouchableMapFragment mapFragment = TouchableMapFragment.create();
            mapFragmentManager.beginTransaction().add(R.id.map, mapFragment).commit();
            // Touches on the map make the scroll view stop intercepting, so a drag pans the map
            // instead of scrolling the page.
            mapFragment.touchListener = this::disallowScrollIntercept;
            // request the map, or queue the callback until the map is created
            mapFragment.getMapAsync(this);
        }
    }

    private void disallowScrollIntercept() {
        // A ViewGroup clears this flag at the start of each gesture, which is why
        // TouchableMapFragment reports every ACTION_DOWN.
        scrollView.requestDisallowInterceptTouchEvent(true);
    }

    private void animateScrollTo(int to) {
        // Animates the scroll view's scrollY property from its current value to the target over
        // one second.
        ObjectAnimator.ofInt(scrollView, "scrollY", to).setDuration(1000L).start();
    }

    final class UrlFetchTask extends AsyncTask<String, Integer, String> {

        /**
         * True for a new search, which clears old markers and places; false for a next page, which
         * appends.
         */
        private boolean clearResults;

        UrlFetchTask(boolean clear) {
            clearResults = clear;
        }

        @Override
        protected final String doInBackground(String... url) {
            String data = null;
            try {
                // Only the first URL is used; an exception here leaves data null, which the parse
                // step then treats as no results.
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected final void onPostExecute(String data) {
            // Parsing runs in a second task so the JSON work also stays off the main thread; the
            // clear flag is passed along unchanged.
            PlacesResultTask placesTask = new PlacesResultTask(clearResults);
            placesTask.execute(data);
        }
    }

    final class PlacesResultTask extends AsyncTask<String, Integer, List<HashMap<String,String>>> {

        private boolean clearResults;
        private JSONObject json;

        PlacesResultTask(boolean clear) {
            clearResults = clear;
        }

        @Override
        protected final List<HashMap<String, String>> doInBackground(String... jsonData) {
            List<HashMap<String, String>> places = null;
            PlacesJsonParser placeJsonParser = new PlacesJsonParser();
            try{
                // Empty or null text fails here, the task returns null and nextPageToken keeps its
                // previous value.
                json = new JSONObject(jsonData[0]);
                Pair<String, List<HashMap<String, String>>> result = placeJsonParser.parseResponse(json);
                // Written on the worker thread; AsyncTask makes it visible to onPostExecute, which
                // reads it to show or hide the load-more card.
                nextPageToken = result.first;
                places = result.second;
            } catch(Exception e){
                Log.d("Exception",e.toString());
            }
            return places;
        }

        @SuppressLint("MissingPermission")
        @Override
        protected final void onPostExecute(List<HashMap<String,String>> list) {
            // This is the activity's places field, not the local list of doInBackground, whose
            // value arrives here as list.
            if (places == null) {
                places = new ArrayList<>();
            }
            // A fresh search removes every marker, including the old own-position marker, and
            // empties places before the new results are added.
            if (clearResults) {
                // clear the map
                map.clear();
                places.clear();
            }
            // A failed download or parse gives null, which is handled as zero results.
            if (list == null) list = new ArrayList<>();
            for(HashMap<String, String> hMap : list){
                MarkerOptions mOptions = new MarkerOptions();
                // lat and lng are the strings PlacesJsonParser stored; the marker title joins name
                // and vicinity, either of which may be the -NA- placeholder.
                double lat = Double.parseDouble(hMap.get("lat"));
                double lng = Double.parseDouble(hMap.get("lng"));
                String name = hMap.get("place_name");
                String vicinity = hMap.get("vicinity");
                LatLng latLng = new LatLng(lat, lng);
                mOptions.position(latLng).title(name+" : "+vicinity);
                Marker marker = map.addMarker(mOptions);
                // This Location only serves to measure distance; its provider string is the marker
                // id.
                Location location = new Location(marker.getId());
                location.setLatitude(lat);
                location.setLongitude(lng);
                // distanceTo returns metres, so each Place stores its straight-line distance from
                // the current fix.
                Float distance = lastLocation.distanceTo(location);
                Place googlePlace = new Place(marker.getId(), name, vicinity, latLng, distance);
                places.add(googlePlace);
            }

            if (places != null) {
                // check if empty
                TextView emptyView = findViewById(R.id.emptyView);
                // Shows the empty view instead of the list when no places remain, for instance
                // when a fresh search returned nothing.
                if ((places == null) || (places.size() == 0)) {
                    resultsList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    resultsList.setVisibility(View.VISIBLE);
                }
                // A new adapter holding the whole places list is set after every response, so
                // after a next page the old and new rows show together.
                adapter = new PlaceAdapter(places);
                resultsList.setAdapter(adapter);
            }
            if(!clearResults) adapter.notifyDataSetChanged();

            // Check if there is a next page
            if(nextPageToken == null) loadMoreCard.setVisibility(View.GONE);
            else loadMoreCard.setVisibility(View.VISIBLE);

            // The own-position marker is added only on a fresh search, since map.clear() removed
            // the previous one; a next page keeps the existing marker.
            if(clearResults) {
                //Add a marker with you current position in the map
                MarkerOptions yourPositionMarker = new MarkerOptions();
                yourPositionMarker.position(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()))
                        .title(getString(R.string.yourPosition))
                        .icon(BitmapDescriptorFactory.defaultMarker());
                map.addMarker(yourPositionMarker);
            }
            //Move the camera to your current location
            CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
            cameraPositionBuilder.target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            // The camera recentres on lastLocation at zoom 12 after every response, next pages
            // included.
            cameraPositionBuilder.zoom(12F);
            CameraPosition cameraPosition = cameraPositionBuilder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * A method to download json data from url
     */
    private static String downloadUrl(String strUrl) throws IOException {
        // Assigned only after the whole body is read, so a failure while connecting or reading
        // returns an empty string rather than partial text.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so lines are joined directly; JSON does not depend on
            // them.
            while( ( line = br.readLine()) != null){
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        }catch(Exception e){
            Log.d("URL Exception", e.toString());
        }finally{
            // Closing the stream can throw an IOException out of this method, which doInBackground
            // catches and logs.
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }
}

/*
 * Drives the places-of-interest screen under Robolectric against a local HTTP server that each
 * test starts on a JSON list of places, with the app's "places_server" preference pointed at its
 * port. A test builds the activity, feeds a GPS fix through searchFromHere, then polls with
 * waitFor until the map's private marker list, read by reflection through field, map and markers,
 * reaches the expected count. Assertions then check the result list, the empty view, the load-more
 * button and the directions intent. tearDown stops whichever server is current and clears the
 * singletons, so no test inherits another's state.
 */
package it.fenbetra.mycars.PoI;

import it.fenbetra.mycars.TestDb;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Activities.PoI.PlacesOfInterest;
import it.fenbetra.mycars.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import server.PlacesServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Places of interest, against the Places stand-in server (stubs/server) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    /**
     * The user's position; every place shares LNG and differs only in latitude, so 0.001 degrees
     * north is about 111 m away.
     */
    private static final double LAT = 45.0, LNG = 9.0;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced mid-test in errorAnswerToTheNextPageHidesLoadMore; tearDown stops whichever
     * instance is current.
     */
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before startServer ran.
        if (server != null) server.stop(0);
        // DBHelper and the adapters are singletons holding this test's context.
        TestDb.resetSingletons();
    }

    /** Starts the stand-in on the given places and points the app's "places_server" preference at it. */
    private void startServer(JSONArray places) throws Exception {
        // Port 0 lets the OS pick a free port, read back through getAddress().getPort() for the
        // preference.
        server = PlacesServer.start(new ByteArrayInputStream(places.toString().getBytes(StandardCharsets.UTF_8)), 0);
        // commit() writes synchronously, so the value is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("places_server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    /**
     * One type per place; the subtitle assertions expect the "Road of " prefix built here.
     */
    private static JSONObject place(String name, String type, double lat) throws Exception {
        return new JSONObject().put("name", name).put("vicinity", "Road of " + name)
                .put("types", new JSONArray().put(type)).put("lat", lat).put("lng", LNG);
    }

    /** A GPS fix at the user's place, the map made (1.5 s), the type chosen and the FAB pressed. */
    private void searchFromHere(Activity poi, int typeRow) {
        // Accuracy, wall time and elapsed-realtime are all set so the fix reads as fresh and
        // precise.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(20F);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the fix to the location listeners the activity registered.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // 1600 ms covers the 1.5 s the map needs; the FAB check confirms the screen is ready
        // before the type is chosen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, poi.findViewById(R.id.fab).getVisibility());
        ((Spinner) poi.findViewById(R.id.spinnerPOIType)).setSelection(typeRow);
        // The click starts the fetch on background threads, so callers must follow with waitFor.
        poi.findViewById(R.id.fab).performClick();
    }

    /** The fetch and parse run on real background threads: idles the main looper until the map holds the answer's markers. */
    private static void waitFor(Activity poi, int markers) throws Exception {
        // At most 100 rounds of 50 ms real sleep plus 50 ms of looper time, about 5 s; a timeout
        // does not fail here, the caller's assertions do.
        for (int i = 0; i < 100 && markers(poi).size() != markers; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Extra looper time lets the UI updates posted after the markers (list, load more) run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * getDeclaredField only sees fields declared on type itself, so type must be the declaring
     * class, not a subclass.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static GoogleMap map(Activity poi) throws Exception {
        return (GoogleMap) field(poi, PlacesOfInterest.class, "map");
    }

    private static List<?> markers(Activity poi) throws Exception {
        return (List<?>) field(map(poi), GoogleMap.class, "markers");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerOpensPlacesWithProAndSearchShowsNearestPlacesPagesAndDirections() throws Exception {
        // The car wash is nearest, at 0.0005 degrees, but the gas-station search must leave it
        // out; stations are added farthest first, so the nearest-first order is the app's, not the
        // server's.
        JSONArray places = new JSONArray().put(place("Wash", "car_wash", LAT + 0.0005));
        for (int i = 20; i >= 0; i--) places.put(place("Station " + i, "gas_station", LAT + 0.001 * (i + 1)));
        startServer(places);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        NavigationView drawer = home.findViewById(R.id.navigation_view);

        // Without the premium flag the menu action only shows a toast and starts nothing.
        drawer.getMenu().performIdentifierAction(R.id.dr_poi, 0);
        assertEquals(home.getString(R.string.onlyPremiumLicense), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // pro access, as a premium purchase records it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premiumLicense", true).commit();
        // Same menu action once "premiumLicense" is true: now PlacesOfInterest starts.
        drawer.getMenu().performIdentifierAction(R.id.dr_poi, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PlacesOfInterest.class.getName(), started.getComponent().getClassName());

        PlacesOfInterest poi = Robolectric.buildActivity(PlacesOfInterest.class, started).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(poi).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is recorded in the shadow before the callback runs, matching the result it is
        // told.
        poi.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        searchFromHere(poi, 1); // row 0 is the hint: gas stations
        // 21 markers: the first page of 20 stations plus the user's own marker.
        waitFor(poi, 21);

        // 20 nearest gas stations (no car wash), nearest first, and the user's own marker; camera on the user
        assertEquals(21, markers(poi).size());
        CameraPosition camera = (CameraPosition) field(map(poi), GoogleMap.class, "cameraPosition");
        assertEquals(LAT, camera.target.latitude, 1e-9);
        // Zoom must be exactly 12 (tolerance 0).
        assertEquals(12F, camera.zoom, 0F);
        RecyclerView list = poi.findViewById(R.id.listResults);
        assertEquals(20, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Station 0", text(first, R.id.title));
        assertEquals("Road of Station 0", text(first, R.id.subtitle));
        // Station 0 lies 0.001 degrees north, about 111.2 m, shown rounded as "111 m".
        assertEquals("111 m", text(first, R.id.value));
        // 21 stations exceed one page of 20, so load more shows.
        assertEquals(View.VISIBLE, poi.findViewById(R.id.loadMore).getVisibility());

        poi.findViewById(R.id.loadMore).performClick();
        // The next page brings the 21st station: 22 markers, 21 rows, and load more hides as
        // nothing remains.
        waitFor(poi, 22);
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals(View.GONE, poi.findViewById(R.id.loadMore).getVisibility());

        // tapping a row opens the directions from here to the place
        float x = first.getLeft() + first.getWidth() / 2F, y = first.getTop() + first.getHeight() / 2F;
        // The same time for both events and an UP 50 ms after the DOWN make a tap, not a long
        // press.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent directions = shadowOf(poi).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the user's fix and daddr Station 0 at 45.001, so the first row is still the
        // nearest after the next page loaded.
        assertEquals("http://maps.google.com/maps?saddr=45.0,9.0&daddr=45.001,9.0", directions.getDataString());
    }

    @Test
    public void emptyAnswerShowsNoPlacesAndOnlyTheUsersMarker() throws Exception {
        // Only a car wash exists, so the parking search (row 3) matches nothing.
        startServer(new JSONArray().put(place("Wash", "car_wash", LAT + 0.001)));
        // Granted before the activity is built, so no permission callback is needed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlacesOfInterest poi = Robolectric.buildActivity(PlacesOfInterest.class).setup().get();
        searchFromHere(poi, 3); // parking
        // 1 marker: only the user's own.
        waitFor(poi, 1);

        assertEquals(1, markers(poi).size());
        assertEquals(View.VISIBLE, poi.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, poi.findViewById(R.id.listResults).getVisibility());
        assertEquals(View.GONE, poi.findViewById(R.id.loadMore).getVisibility());
    }

    @Test
    public void errorAnswerToTheNextPageHidesLoadMore() throws Exception {
        JSONArray places = new JSONArray();
        // 21 stations already nearest first; the first page shows 20 and leaves one for load more.
        for (int i = 0; i < 21; i++) places.put(place("Station " + i, "gas_station", LAT + 0.001 * (i + 1)));
        startServer(places);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlacesOfInterest poi = Robolectric.buildActivity(PlacesOfInterest.class).setup().get();
        searchFromHere(poi, 1);
        waitFor(poi, 21);
        View loadMore = poi.findViewById(R.id.loadMore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        // The next page gets an error answer without results.
        server.stop(0);
        // A fresh server on a new port whose every path answers HTTP 200 with an error status and
        // no results.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"INVALID_REQUEST\"}".getBytes(StandardCharsets.UTF_8);
            // The content length given equals the body's byte count, so the client reads a
            // complete answer.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The preference is pointed at the new port before load more is pressed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("places_server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        loadMore.performClick();
        // Polls up to about 5 s until load more hides.
        for (int i = 0; i < 100 && loadMore.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.GONE, loadMore.getVisibility());
        // Still 21 markers: the error answer added none and removed none.
        assertEquals(21, markers(poi).size());
    }
}

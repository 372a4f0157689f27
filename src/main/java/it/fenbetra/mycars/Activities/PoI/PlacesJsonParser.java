/*
 * Turns a nearby-search JSON response into a pair of the next-page token and a list of string
 * maps, one map per result, which PlacesResultTask consumes. parseResponse reads the token and the
 * results array, parseResults walks the array, and parsePlace copies name, vicinity, lat, lng and
 * reference into each map under fixed keys. JSON errors are printed and never thrown, so even a
 * malformed response yields a list, possibly empty.
 */
package it.fenbetra.mycars.Activities.PoI;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlacesJsonParser {

    /**
     * A method to parse the Google Places in JSON format
     */

    public static Pair<String, List<HashMap<String, String>>> parseResponse(JSONObject jObject) {
        List<HashMap<String, String>>placesList = null;
        String nextPageToken = null;
        // A response without results, such as an error response, gives an empty list.
        JSONArray jPlaces = new JSONArray();
        try {
            // A missing token throws here and leaves nextPageToken null, which is how the caller
            // learns there is no further page.
            nextPageToken = jObject.getString("next_page_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jPlaces = jObject.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        placesList = parseResults(jPlaces);
        return new Pair<>(nextPageToken, placesList);
    }

    private static List<HashMap<String, String>> parseResults(@NonNull JSONArray jPlaces) {
        int placesCount = jPlaces.length();
        List<HashMap<String, String>> placesList = new ArrayList<>();
        HashMap<String, String> place;

        for (int i = 0; i < placesCount; i++) {
            try {
                // parsePlace catches its own errors, so an entry is still added even when some of
                // its fields failed to parse.
                place = parsePlace((JSONObject)jPlaces.get(i));
                placesList.add(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return placesList;
    }

    /**
     * Parsing the Place JSON object
     */
    @NonNull
    private static HashMap<String, String> parsePlace(@NonNull JSONObject jPlace) {
        HashMap<String, String> place = new HashMap<>();
        // Name and vicinity fall back to -NA- when the key is absent or JSON null; the coordinates
        // and reference have no fallback.
        String placeName = "-NA-";
        String vicinity = "-NA-";
        String latitude;
        String longitude;
        String reference;
        try {
            if (!jPlace.isNull("name"))
                placeName = jPlace.getString("name");
            if (!jPlace.isNull("vicinity"))
                vicinity = jPlace.getString("vicinity");
            latitude = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lat");
            longitude = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lng");
            reference = jPlace.getString("reference");
            // All puts come after all reads, so a result missing geometry or reference yields an
            // empty map rather than a partial one.
            place.put("place_name", placeName);
            place.put("vicinity", vicinity);
            place.put("lat", latitude);
            place.put("lng", longitude);
            place.put("reference", reference);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return place;
    }
}

/*
 * Hosts a Google Maps MapView inside a framework Fragment and forwards each lifecycle callback to
 * it, as MapView requires. The view's saved state lives in a nested bundle under
 * "MapViewBundleKey", written in onSaveInstanceState and handed back to mapView.onCreate when the
 * view is recreated.
 */
package net.ralbero.mchat.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import net.ralbero.mchat.R;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private MapView mapView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps_item, container, false);

        mapView = view.findViewById(R.id.mapview);
        // Stays null on first creation, so the MapView starts with no saved state.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }
        mapView.onCreate(mapViewBundle);

        // The loaded map is delivered to onMapReady on this fragment.
        mapView.getMapAsync(this);

        return view;
    }

    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An existing nested bundle is reused; otherwise a new one is attached under the same key
        // that onCreateView reads, before MapView fills it.
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * Leaves the map with its default settings.
     */
    @Override
    public void onMapReady(GoogleMap map) {

    }
}

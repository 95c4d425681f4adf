// Stand-in for Google Play services' OnMapReadyCallback, which can't be had here: Maven Central
// does not serve play-services-maps.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}

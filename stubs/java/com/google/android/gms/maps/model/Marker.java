// Stand-in for Google Play services' Marker, which can't be had here: Maven Central does not serve
// play-services-maps. Identity equality, as callers use markers as HashMap keys.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;

	/** Made by the stand-in GoogleMap.addMarker, which lives in another package. */
	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}

// Stand-in for Google Play services' Polyline, which can't be had here: Maven Central does not
// serve play-services-maps. remove() takes it off the map that added it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final float width;
	private final int color;
	private final Collection<Polyline> shownOn;

	/** Made by the stand-in GoogleMap.addPolyline, which lives in another package. */
	public Polyline(PolylineOptions options, Collection<Polyline> shownOn) {
		this.points = new ArrayList<LatLng>(options.points);
		this.width = options.width;
		this.color = options.color;
		this.shownOn = shownOn;
	}

	public void remove() {
		shownOn.remove(this);
	}
}

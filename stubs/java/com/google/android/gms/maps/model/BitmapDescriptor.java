// Stand-in for Google Play services' BitmapDescriptor, which can't be had here: Maven Central does
// not serve play-services-maps. It only remembers the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

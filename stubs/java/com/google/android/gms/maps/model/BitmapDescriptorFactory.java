// Stand-in for Google Play services' BitmapDescriptorFactory, which can't be had here: Maven
// Central does not serve play-services-maps.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}

// Stand-in for Google Play services' CameraUpdate, which can't be had here: Maven Central does not
// serve play-services-maps. It only carries the target and zoom to GoogleMap.animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}

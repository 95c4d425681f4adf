package com.valnozo.android.viewtrip;

/**
 * Great-circle distance between two points given in degrees, by the haversine formula on a sphere
 * of the Earth's mean radius (6371 km).
 */
public class DistanceCalculator {

	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final double KM_PER_STATUTE_MILE = 1.609344;
	private static final double KM_PER_NAUTICAL_MILE = 1.852;

	/**
	 * unit "K" gives kilometres, "M" statute miles and "N" nautical miles. Any other unit, null
	 * included, gives kilometres.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double sinDLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double sinDLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double a = sinDLat * sinDLat + Math.cos(phi1) * Math.cos(phi2) * sinDLon * sinDLon;
		// rounding can push a a hair past 1 for antipodal points
		double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
		if ("M".equals(unit)) return km / KM_PER_STATUTE_MILE;
		if ("N".equals(unit)) return km / KM_PER_NAUTICAL_MILE;
		return km;
	}
}

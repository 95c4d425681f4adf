// Replacement for the map web services the app calls (places, place details, photos, reverse
// geocoding, directions), which cannot be reached here. Answers are computed from stubs/data.
package tripserver;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.*;
import javax.imageio.ImageIO;

import static tripserver.Json.o;

/**
 * Answers map service paths from Data's places, reviews and addresses with JSON maps, or with PNG
 * bytes for photos, and returns null for unknown paths. Coordinates must be "lat,lng" strings;
 * unparsable ones give an error status instead of an exception.
 */
final class Maps {

	/** Returns a JSON object, PNG bytes, or null for "not found". */
	static Object handle(String path, Map<String, String> q) throws IOException {
		switch (path) {
			case "place/nearbysearch/json": return nearby(q);
			case "place/details/json": return details(q);
			case "place/photo": return photo(q);
			case "geocode/json": return geocode(q);
			case "directions/json": return directions(q);
			default: return null;
		}
	}

	static double[] latLng(String s) {
		try {
			String[] p = s.split(",");
			return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
		} catch (RuntimeException e) { return null; }
	}

	static Map<String, Object> loc(double lat, double lng) { return o("lat", lat, "lng", lng); }

	static List<Object> types(Data.Place p) {
		List<Object> t = new ArrayList<>(Arrays.asList((Object[]) p.types));
		t.add("point_of_interest"); t.add("establishment");
		return t;
	}

	static List<Object> photos(Data.Place p, int n) {
		List<Object> l = new ArrayList<>();
		for (int i = 1; i <= n; i++) l.add(o("photo_reference", p.id + "-" + i, "width", 800, "height", 600, "html_attributions", List.of()));
		return l;
	}

	/** Places within the radius that have one of the requested types, best rated first. */
	static Map<String, Object> nearby(Map<String, String> q) {
		double[] at = latLng(q.getOrDefault("location", ""));
		if (at == null) return o("status", "INVALID_REQUEST", "results", List.of());
		int radius = Math.min(50000, Math.max(1, intOr(q.get("radius"), 1500)));
		Set<String> want = new HashSet<>();
		for (String t : (q.getOrDefault("types", "") + "|" + q.getOrDefault("type", "")).split("\\|")) if (!t.isBlank()) want.add(t.trim());
		boolean any = want.isEmpty() || want.contains("establishment") || want.contains("point_of_interest");
		List<Data.Place> hits = new ArrayList<>();
		for (Data.Place p : Data.places)
			if (Data.dist(at[0], at[1], p.lat, p.lng) <= radius && (any || !Collections.disjoint(want, Arrays.asList(p.types)))) hits.add(p);
		// Ranks by rating alone, whereas the public nearby search ranks by prominence unless asked
		// to rank by distance.
		hits.sort((a, b) -> Double.compare(b.rating, a.rating));
		List<Object> results = new ArrayList<>();
		// At most 20 hits are returned and no next_page_token is ever given, unlike the public
		// service, so callers cannot page further.
		for (Data.Place p : hits.subList(0, Math.min(20, hits.size())))
			results.add(o("name", p.name, "vicinity", p.address.split(",")[0] + ", " + p.city.name, "place_id", p.id, "id", p.id,
					"geometry", o("location", loc(p.lat, p.lng)), "types", types(p), "photos", photos(p, 1), "rating", p.rating));
		return o("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	static Map<String, Object> details(Map<String, String> q) {
		Data.Place p = Data.place(q.getOrDefault("placeid", ""));
		if (p == null) return o("html_attributions", List.of(), "status", "NOT_FOUND");
		// A single "Daily:" line, where the public service gives one weekday_text line for each
		// day of the week.
		List<Object> week = List.of("Daily: " + (p.hours.equals("00:00-24:00") ? "open 24 hours" : p.hours.replace("-", " - ")));
		return o("html_attributions", List.of(), "status", "OK", "result", o("name", p.name, "formatted_address", p.address + ", " + p.city.country.name,
				"formatted_phone_number", p.phone.isEmpty() ? null : p.phone, "website", p.website.isEmpty() ? null : p.website,
				"opening_hours", o("weekday_text", week), "geometry", o("location", loc(p.lat, p.lng)),
				"types", types(p), "photos", photos(p, 2), "rating", p.rating, "user_ratings_total", p.ratings, "reviews", reviews(p)));
	}

	/** The place's reviews in stubs/data, newest first; one whose reviewer gave no rating has none. */
	static List<Object> reviews(Data.Place p) {
		List<Object> l = new ArrayList<>();
		// Every matching review is returned, while the public details service gives at most five.
		for (String[] r : Data.reviews)
			if (r[0].equals(p.id)) l.add(0, o("author_name", r[1], "rating", r[2].isEmpty() ? null : Integer.valueOf(r[2]),
					"time", java.time.LocalDate.parse(r[3]).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond(), "text", r[4]));
		return l;
	}

	static Map<String, Object> geocode(Map<String, String> q) {
		double[] at = latLng(q.getOrDefault("latlng", ""));
		String a = at == null ? null : Data.address(at[0], at[1]);
		if (a == null) return o("results", List.of(), "status", at == null ? "INVALID_REQUEST" : "ZERO_RESULTS");
		// Only formatted_address is filled, in one result; the public reverse geocoder also gives
		// address components, geometry and place ids, usually in several results.
		return o("results", List.of(o("formatted_address", a)), "status", "OK");
	}

	/** A generated picture for a place photo reference: a gradient in colours taken from the reference. */
	static byte[] photo(Map<String, String> q) throws IOException {
		String ref = q.getOrDefault("photoreference", "");
		Data.Place p = Data.place(ref.replaceAll("-\\d+$", ""));
		if (p == null) return null;
		int w = Math.min(1600, Math.max(16, intOr(q.get("maxwidth"), 400))), h = Math.min(1600, Math.max(16, intOr(q.get("maxheight"), w * 3 / 4)));
		int hash = Data.hash(ref);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor((hash % 360) / 360f, 0.45f, 0.95f), 0, h, Color.getHSBColor((hash / 360 % 360) / 360f, 0.6f, 0.5f)));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * A driving route that first runs north or south along the origin's longitude and then east or
	 * west to the destination, named after the nearest known streets, at 30 km/h in town (80 km/h
	 * when longer than 30 km), with the path as an encoded polyline.
	 */
	static Map<String, Object> directions(Map<String, String> q) {
		double[] a = latLng(q.getOrDefault("origin", "")), b = latLng(q.getOrDefault("destination", ""));
		if (a == null || b == null) return o("routes", List.of(), "status", "NOT_FOUND");
		boolean imperial = "imperial".equalsIgnoreCase(q.get("units"));
		double[] corner = { b[0], a[1] };
		double d1 = Data.dist(a[0], a[1], corner[0], corner[1]), d2 = Data.dist(corner[0], corner[1], b[0], b[1]);
		double speed = (d1 + d2 > 30000 ? 80 : 30) / 3.6;
		String s1 = street(a), s2 = street(b);
		List<Object> steps = new ArrayList<>();
		boolean north = b[0] > a[0], east = b[1] > a[1];
		if (d1 > 5) steps.add(step("Head <b>" + (north ? "north" : "south") + "</b> on <b>" + s1 + "</b>", d1, speed, imperial));
		if (d2 > 5) steps.add(step((steps.isEmpty() ? "Head <b>" + (east ? "east" : "west") + "</b> on <b>" : "Turn <b>" + (north == east ? "right" : "left") + "</b> onto <b>") + s2 + "</b>", d2, speed, imperial));
		Map<String, Object> leg = o("distance", len(d1 + d2, imperial), "duration", time((d1 + d2) / speed), "start_address", addr(a), "end_address", addr(b), "steps", steps);
		return o("routes", List.of(o("legs", List.of(leg), "overview_polyline", o("points", polyline(a, corner, b)))), "status", "OK");
	}

	static Map<String, Object> step(String html, double m, double speed, boolean imperial) {
		return o("html_instructions", html, "distance", len(m, imperial), "duration", time(m / speed));
	}

	static String addr(double[] p) { String s = Data.address(p[0], p[1]); return s != null ? s : p[0] + "," + p[1]; }

	/** The street of the nearest address within 2 km, without its house number. */
	static String street(double[] p) {
		String s = Data.address(p[0], p[1]);
		if (s == null || s.split(",").length < 3) return "the local road";
		return s.split(",")[0].replaceFirst("^\\d+\\w?\\s+", "");
	}

	static Map<String, Object> len(double m, boolean imperial) {
		String t;
		if (imperial) t = m < 160 ? Math.round(m * 3.281 / 10) * 10 + " ft" : String.format(Locale.UK, "%.1f mi", m / 1609.34);
		else t = m < 1000 ? Math.round(m / 10) * 10 + " m" : String.format(Locale.UK, "%.1f km", m / 1000);
		return o("text", t, "value", Math.round(m));
	}

	static Map<String, Object> time(double s) {
		long min = Math.max(1, Math.round(s / 60)), h = min / 60;
		String t = (h > 0 ? h + (h == 1 ? " hour " : " hours ") : "") + (min % 60 > 0 || h == 0 ? min % 60 + (min % 60 == 1 ? " min" : " mins") : "");
		return o("text", t.trim(), "value", Math.round(s));
	}

	/** The encoded polyline format: deltas of coordinates times 1e5, zigzag-signed, in 5-bit chunks plus 63. */
	static String polyline(double[]... pts) {
		StringBuilder b = new StringBuilder();
		long pl = 0, pg = 0;
		for (double[] p : pts) {
			long la = Math.round(p[0] * 1e5), lg = Math.round(p[1] * 1e5);
			enc(b, la - pl); enc(b, lg - pg);
			pl = la; pg = lg;
		}
		return b.toString();
	}

	static void enc(StringBuilder b, long d) {
		long v = d < 0 ? ~(d << 1) : d << 1;
		while (v >= 0x20) { b.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
		b.append((char) (v + 63));
	}

	static int intOr(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
	}
}

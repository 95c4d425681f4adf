// Replacement for the app's backend, which cannot be reached here: the reference data
// (stubs/data, on the classpath under /tripserver/) and the rules computed from it.
package tripserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;

/**
 * Loads tab-separated reference tables from the classpath folder /tripserver/ once, in a static
 * initializer, and holds them for the map and backend code. Rows link to each other by numeric id
 * through linear lookups, so countries load before cities, and cities before airports, places and
 * addresses; an id with no match leaves a null link. Flight schedules, daily weather and nearest
 * addresses are computed on demand from these tables with an FNV-1a hash, so the same inputs
 * always give the same answer; a missing file stops class initialization.
 */
final class Data {
	static final class Country { int id; String code, name; }
	static final class City { int id; String name; Country country; double lat, lng; ZoneId zone; }
	static final class Airport { int id; String iata, name; City city; double lat, lng; String[] terminals; }
	static final class Place { String id, name, address, phone, website, hours; City city; String[] types; double lat, lng, rating; int ratings; }
	static final class Addr { double lat, lng; String text; City city; }
	static final class Flight { String serviceNo, carrier, checkIn, depTerminal, arrTerminal, equipment; LocalTime dep; int minutes; }

	static final List<Country> countries = new ArrayList<>();
	static final List<City> cities = new ArrayList<>();
	static final List<Airport> airports = new ArrayList<>();
	static final List<Place> places = new ArrayList<>();
	static final List<Addr> addresses = new ArrayList<>();
	static final List<String[]> carriers = new ArrayList<>(), currencies = new ArrayList<>();
	static final List<String[]> traffic = rows("traffic.tsv"), offers = rows("offers.tsv"), reviews = rows("reviews.tsv"), bookers = rows("bookers.tsv");
	static final Map<Integer, int[][]> climate = new HashMap<>();
	static String ratesAsOf = "";
	static Map<String, Object> guides;

	static {
		for (String[] r : rows("countries.tsv")) {
			Country c = new Country(); c.id = Integer.parseInt(r[0]); c.code = r[1]; c.name = r[2]; countries.add(c);
		}
		for (String[] r : rows("cities.tsv")) {
			City c = new City(); c.id = Integer.parseInt(r[0]); c.name = r[1]; c.country = country(Integer.parseInt(r[2]));
			c.lat = Double.parseDouble(r[3]); c.lng = Double.parseDouble(r[4]); c.zone = ZoneId.of(r[5]); cities.add(c);
		}
		for (String[] r : rows("airports.tsv")) {
			Airport a = new Airport(); a.id = Integer.parseInt(r[0]); a.iata = r[1]; a.name = r[2]; a.city = city(Integer.parseInt(r[3]));
			a.lat = Double.parseDouble(r[4]); a.lng = Double.parseDouble(r[5]); a.terminals = r[6].split(","); airports.add(a);
		}
		for (String[] r : rows("places.tsv")) {
			Place p = new Place(); p.id = r[0]; p.city = city(Integer.parseInt(r[1])); p.name = r[2]; p.types = r[3].split(",");
			p.lat = Double.parseDouble(r[4]); p.lng = Double.parseDouble(r[5]); p.address = r[6]; p.phone = r[7];
			p.rating = Double.parseDouble(r[8]); p.ratings = Integer.parseInt(r[9]); p.website = r[10]; p.hours = r[11]; places.add(p);
		}
		for (String[] r : rows("addresses.tsv")) {
			Addr a = new Addr(); a.lat = Double.parseDouble(r[0]); a.lng = Double.parseDouble(r[1]); a.text = r[2]; a.city = city(Integer.parseInt(r[3])); addresses.add(a);
		}
		carriers.addAll(rows("carriers.tsv"));
		currencies.addAll(rows("currencies.tsv"));
		for (String l : read("currencies.tsv").split("\n")) if (l.startsWith("#asof")) ratesAsOf = l.split("\t")[1].trim();
		for (String[] r : rows("weather.tsv")) {
			int[][] w = new int[3][12];
			for (int k = 0; k < 3; k++) { String[] v = r[k + 1].split(","); for (int m = 0; m < 12; m++) w[k][m] = Integer.parseInt(v[m]); }
			climate.put(Integer.parseInt(r[0]), w);
		}
		guides = Json.obj(Json.parse(read("guides.json")));
	}

	static String read(String name) {
		try (InputStream in = TripServer.class.getResourceAsStream("/tripserver/" + name)) {
			if (in == null) throw new IllegalStateException("missing data file " + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) { throw new UncheckedIOException(e); }
	}

	static List<String[]> rows(String name) {
		List<String[]> out = new ArrayList<>();
		for (String l : read(name).split("\r?\n")) if (!l.isBlank() && !l.startsWith("#")) out.add(l.split("\t", -1));
		return out;
	}

	static Country country(int id) { for (Country c : countries) if (c.id == id) return c; return null; }
	static City city(long id) { for (City c : cities) if (c.id == id) return c; return null; }
	static Airport airport(String iata) { for (Airport a : airports) if (a.iata.equalsIgnoreCase(iata == null ? "" : iata.trim())) return a; return null; }
	static Airport airport(long id) { for (Airport a : airports) if (a.id == id) return a; return null; }
	static Place place(String id) { for (Place p : places) if (p.id.equals(id)) return p; return null; }

	/** Great-circle distance in metres. */
	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Stable non-negative hash (FNV-1a), so every rule gives the same answer on every run. */
	static int hash(String s) {
		int h = 0x811c9dc5;
		for (char c : s.toCharArray()) { h ^= c; h *= 16777619; }
		return h & 0x7fffffff;
	}

	/**
	 * The flights between two airports on a date. Each route has 2 to 4 daily services whose
	 * numbers, carriers and departure times follow from a hash of the route; a hash of the weekday
	 * drops some services on some days. Block time is the distance at 800 km/h plus 30 minutes.
	 */
	static List<Flight> schedule(Airport from, Airport to, LocalDate date) {
		List<Flight> out = new ArrayList<>();
		if (from == null || to == null || from == to || date == null) return out;
		String route = from.iata + "-" + to.iata;
		int n = 2 + hash(route) % 3;
		double km = dist(from.lat, from.lng, to.lat, to.lng) / 1000;
		int minutes = (int) Math.round((km / 800 * 60 + 30) / 5) * 5;
		for (int i = 0; i < n; i++) {
			int h = hash(route + "#" + i);
			if (hash(route + i + date.getDayOfWeek()) % 7 == 0) continue;
			Flight f = new Flight();
			String[] carrier = carriers.get(h % carriers.size());
			f.serviceNo = carrier[0] + (100 + h % 900);
			f.carrier = carrier[1];
			f.checkIn = carrier[2];
			int start = 6 * 60 + i * (16 * 60 / n) + (h / 7 % 12) * 5;
			f.dep = LocalTime.of(start / 60, start % 60);
			f.minutes = minutes;
			f.depTerminal = from.terminals[h % from.terminals.length];
			f.arrTerminal = to.terminals[h / 3 % to.terminals.length];
			f.equipment = km > 4000 ? "Wide-body jet" : "Narrow-body jet";
			out.add(f);
		}
		return out;
	}

	static Flight flight(Airport from, Airport to, LocalDate date, String serviceNo) {
		for (Flight f : schedule(from, to, date)) if (f.serviceNo.equalsIgnoreCase(serviceNo == null ? "" : serviceNo.trim())) return f;
		return null;
	}

	/**
	 * Daily weather from the monthly climate table: the month's mean maximum and minimum moved by a
	 * hash of city and date by up to 3 degrees; the day is wet when a second hash falls under the
	 * month's number of wet days.
	 */
	static Map<String, Object> weather(City c, LocalDate d) {
		int[][] w = climate.get(c.id);
		if (w == null) return null;
		int m = d.getMonthValue() - 1, h = hash(c.id + "/" + d), shift = h % 7 - 3, roll = h / 7 % 30;
		int max = w[0][m] + shift, min = w[1][m] + shift / 2;
		String desc = roll < w[2][m] ? (min <= 0 ? "Snow" : "Rain") : roll < w[2][m] + 8 ? "Cloudy" : "Sunny";
		return Json.o("day", d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.UK) + " " + d.getDayOfMonth(),
				"displayDesc", desc, "maxC", max, "maxF", max * 9 / 5 + 32, "minC", min, "minF", min * 9 / 5 + 32,
				"image", "weather_" + desc.toLowerCase());
	}

	/** The nearest known address (street addresses and venues), or the nearest city within 50 km. */
	static String address(double lat, double lng) {
		String best = null; double bd = 2000;
		for (Addr a : addresses) { double d = dist(lat, lng, a.lat, a.lng); if (d < bd) { bd = d; best = a.text + ", " + a.city.country.name; } }
		for (Place p : places) { double d = dist(lat, lng, p.lat, p.lng); if (d < bd) { bd = d; best = p.address + ", " + p.city.country.name; } }
		if (best != null) return best;
		City c = nearestCity(lat, lng);
		return c != null && dist(lat, lng, c.lat, c.lng) < 50000 ? c.name + ", " + c.country.name : null;
	}

	static City nearestCity(double lat, double lng) {
		City best = null;
		for (City c : cities) if (best == null || dist(lat, lng, c.lat, c.lng) < dist(lat, lng, best.lat, best.lng)) best = c;
		return best;
	}
}

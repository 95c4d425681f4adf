// Replacement for the app's backend, which cannot be reached here: members, trips, shares and
// the other app actions ("a" codes), with all state held in memory by one instance.
//
// Activation: a new member (a=06) is not activated and cannot sign in (a=01 answers with an
// error containing "activate", which makes the app offer to resend the activation e-mail). This
// server cannot send e-mail, so asking for the activation e-mail again (a=72) stands in for
// following its link and activates the account. Setting a new password through the reset link
// (a=71) also activates it, as it proves the same ownership of the address.
package tripserver;

import java.text.SimpleDateFormat;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

import static tripserver.Json.o;

final class Backend {
	static final class Member {
		long id; boolean active;
		String email, password, uuid = UUID.randomUUID().toString(), givenName = "", familyName = "", mobile = "", gcm, lastAddress;
		final Map<String, Object> extra = new LinkedHashMap<>();
		Double lat, lng;
	}
	static final class Item {
		int id; String type, name, address, telephone, reference, details, from, to;
		Data.City city, cityDest; LocalDateTime start, end; Data.Airport dep, arr; Data.Flight flight;
	}
	static final class Share { int id; String firstName, lastName, email; }
	static final class Trip {
		int id; Member owner; String name; LocalDate created = LocalDate.now();
		final List<Item> items = new ArrayList<>(); final List<Share> shares = new ArrayList<>(); final List<Object> reminders = new ArrayList<>();
	}
	static final class Fail extends RuntimeException { Fail(String m) { super(m); } }

	static final String[] MEMBER_FIELDS = { "middleName", "prefix", "suffix", "yearDOB", "monthDOB", "dayDOB", "title", "gender", "redressNumber", "knownTravellerNumber" };
	static final int UPDATE_VERSION = 1;

	final Map<Long, Member> members = new LinkedHashMap<>();
	final Map<Integer, Trip> trips = new LinkedHashMap<>();
	final Map<String, Long> resetTokens = new HashMap<>();
	final List<Object> feedback = new ArrayList<>();
	long nextMember = 1001;
	int nextId = 1;

	private Map<String, String> q;
	private ZoneId tz;

	/** Runs one app action. q holds the query (and the POST metadata), body the POSTed JSON or null. */
	synchronized Map<String, Object> handle(Map<String, String> query, Map<String, Object> body, String base) {
		q = query;
		try { tz = ZoneId.of(q.getOrDefault("tz", "UTC")); } catch (RuntimeException e) { tz = ZoneOffset.UTC; }
		String a = q.getOrDefault("a", "");
		Map<String, Object> r;
		try {
			r = act(a, body, base);
		} catch (Fail f) {
			r = o("errors", List.of(f.getMessage()));
			if (a.equals("08")) r.put("metadata", o("success", false));
			if (a.equals("86") || a.equals("87")) r.put("message", f.getMessage());
		}
		var out = o("HasReachedMantic", true, "errors", List.of());
		out.putAll(r);
		return out;
	}

	private Map<String, Object> act(String a, Map<String, Object> body, String base) {
		switch (a) {
			case "01": return signIn();
			case "06": return signUp();
			case "72": return resendActivation();
			case "71": return requestPassword(base);
			case "02": { Member m = auth(); return tripJson(trip(m, false), m); }
			case "08": return createTrip(body);
			case "29": return deleteItem();
			case "30": return deleteTrip();
			case "86": return share();
			case "87": return unshare();
			case "10": return ports();
			case "11": return serviceNumbers();
			case "82": return countries();
			case "83": return cities();
			case "26": return altFlights();
			case "20": return parking();
			case "28": return feedback();
			case "85": return changePassword();
			case "32": return updateDetails();
			case "45": { Member m = auth(); m.gcm = blank(q.get("c2dmAK")) ? null : q.get("c2dmAK"); return o("status", true); }
			case "78": return reportLocation();
			case "79": return advisory();
			case "46": return agencyGuide();
			case "17": return airportGuide();
			case "15": return weather();
			case "37": return currencies();
			default: throw new Fail("Unknown action '" + a + "'.");
		}
	}

	// ---- members -------------------------------------------------------------------------

	static boolean blank(String s) { return s == null || s.isBlank(); }
	static void mail(String s) { if (!s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid e-mail address."); }
	String en(String name) { return TripServer.decrypt(q.get(name)); }
	long num(String name) { try { return Long.parseLong(q.get(name).trim()); } catch (RuntimeException e) { return -1; } }

	Member byEmail(String email) {
		for (Member m : members.values()) if (email != null && m.email.equalsIgnoreCase(email.trim())) return m;
		return null;
	}

	Member known(String email) {
		Member m = byEmail(email);
		if (m == null) throw new Fail("No account exists for " + (email == null ? "this address" : email.trim()) + ".");
		return m;
	}

	/** The member identified by m and the session uuid (enuuid, or plain uuid for some actions). */
	Member auth() {
		Member m = members.get(num("m"));
		String uuid = q.containsKey("enuuid") ? en("enuuid") : q.get("uuid");
		if (m == null || uuid == null || !uuid.trim().equals(m.uuid)) throw new Fail("Your session has expired. Please sign in again.");
		return m;
	}

	static Map<String, Object> memberJson(Member m) {
		var j = o("id", m.id, "mUUID", m.uuid, "email", m.email, "givenName", m.givenName, "familyName", m.familyName, "mobile", m.mobile);
		j.put("pushOn", m.gcm != null); // whether a device token from a=45 is held for the member
		j.putAll(m.extra);
		return j;
	}

	Map<String, Object> signIn() {
		String email = en("enme"), pw = en("enpw");
		Member m;
		if (pw != null) {
			m = known(email);
			if (!pw.equals(m.password)) throw new Fail("The e-mail address or password is incorrect.");
		} else m = auth();
		if (!m.active) throw new Fail("Please activate your account first, using the link in the activation e-mail sent to " + m.email + ".");
		return home(m);
	}

	/** The reply of sign-in and of trip deletion: member, trip lists, home tiles and file updates. */
	Map<String, Object> home(Member m) {
		LocalDate today = LocalDate.now(tz);
		List<Trip> mine = new ArrayList<>(), shared = new ArrayList<>(), booked = new ArrayList<>();
		for (Trip t : trips.values()) if (t.owner == m) mine.add(t); else if (sharedWith(t, m)) shared.add(t); else if (booksFor(m, t.owner)) booked.add(t);
		Comparator<Trip> byStart = Comparator.comparing(this::startDate);
		mine.sort(byStart); shared.sort(byStart); booked.sort(byStart);
		List<Object> current = new ArrayList<>(), past = new ArrayList<>(), sharedList = new ArrayList<>(), bookedList = new ArrayList<>();
		for (Trip t : mine) (t.items.isEmpty() || !endDate(t).isBefore(today) ? current : past).add(summary(t, false));
		Collections.reverse(past);
		for (Trip t : shared) sharedList.add(summary(t, true));
		for (Trip t : booked) bookedList.add(summary(t, true));
		List<Object> quadrats = List.of(quadrat("My trips", "TRIP_LIST"), quadrat("Last trip", "LAST_TRIP"), quadrat("Travel desk", "AGENCY_GUIDE"), quadrat("Currency", "CURRENCY"));
		List<Object> updates = num("uv") < UPDATE_VERSION ? List.of(o("path", "Version", "fileType", "json", "isShared", true, "version", UPDATE_VERSION)) : null;
		return o("member", memberJson(m), "tripsCurrent", current, "tripsPast", past, "tripsShared", sharedList, "trips4booker", bookedList, "quadrats", quadrats, "updates", updates);
	}

	static Map<String, Object> quadrat(String title, String action) { return o("title", title, "action", action, "image", "", "imageIsShared", true, "okToTintIcon", true); }

	Map<String, Object> signUp() {
		String email = en("enme"), pw = en("enpw");
		email = email == null ? "" : email.trim();
		mail(email);
		if (blank(pw)) throw new Fail("Please choose a password.");
		if (blank(q.get("gn"))) throw new Fail("Please enter your first name.");
		if (byEmail(email) != null) throw new Fail("An account already exists for " + email + ". Please sign in.");
		Member m = new Member();
		m.id = nextMember++; m.email = email; m.password = pw; m.givenName = q.get("gn").trim();
		m.familyName = q.getOrDefault("fn", "").trim(); m.mobile = q.getOrDefault("mn", "").trim();
		members.put(m.id, m);
		return o("member", memberJson(m), "activationNeeded", true);
	}

	Map<String, Object> resendActivation() {
		Member m;
		try { m = known(en("enme")); } catch (Fail f) { return o("resend_message", f.getMessage()); }
		m.active = true;
		return o("resend_message", "Your account " + m.email + " is activated. You can sign in.");
	}

	Map<String, Object> requestPassword(String base) {
		Member m = known(en("enme"));
		String token = UUID.randomUUID().toString();
		resetTokens.put(token, m.id);
		return o("status", "success", "vtForgotPasswordLink", base + "/mp/reset?token=" + token, "message", "Choose a new password for " + m.email + ".");
	}

	/** The password reset page behind the link of a=71: a form, and the result of posting it. */
	synchronized String resetPage(String token, String password) {
		Member m = members.get(resetTokens.get(token == null ? "" : token));
		if (m == null) return "<p>This link is no longer valid. Please ask for a new one in the app.</p>";
		if (password == null) return "<form method=\"post\" action=\"/mp/reset\"><input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
				+ "<p>New password for " + m.email + ":</p><input type=\"password\" name=\"password\"> <input type=\"submit\" value=\"Save\"></form>";
		if (password.isBlank()) return "<p>The password must not be empty. Please go back and try again.</p>";
		m.password = password; m.active = true;
		resetTokens.remove(token);
		return "<p>Your password has been changed. You can now sign in.</p>";
	}

	Map<String, Object> changePassword() {
		Member m = auth();
		if (!Objects.equals(q.get("oP"), m.password)) throw new Fail("Your current password is not correct.");
		if (blank(q.get("nP"))) throw new Fail("Please choose a new password.");
		m.password = q.get("nP");
		return o("status", "SUCCESS", "member", memberJson(m));
	}

	Map<String, Object> updateDetails() {
		Member m = auth();
		String ne = q.get("ne");
		if (!blank(ne) && !ne.trim().equalsIgnoreCase(m.email)) {
			mail(ne.trim());
			if (byEmail(ne) != null) throw new Fail("Another account already uses " + ne.trim() + ".");
			m.email = ne.trim();
		}
		if (q.get("gn") != null) m.givenName = q.get("gn").trim();
		if (q.get("fn") != null) m.familyName = q.get("fn").trim();
		if (q.get("mn") != null) m.mobile = q.get("mn").trim();
		for (String f : MEMBER_FIELDS) if (q.get(f) != null) m.extra.put(f, q.get(f).trim());
		return o("updateSuccessful", true, "member", memberJson(m));
	}

	Map<String, Object> reportLocation() {
		Member m = auth();
		try { m.lat = Double.valueOf(q.get("latitude")); m.lng = Double.valueOf(q.get("longitude")); }
		catch (RuntimeException e) { throw new Fail("The location could not be read."); }
		m.lastAddress = q.get("address");
		return o("status", true);
	}

	Map<String, Object> feedback() {
		Member m = auth();
		if (blank(q.get("fd"))) throw new Fail("Please tell us what you would like to say.");
		mail(q.getOrDefault("fe", "").trim()); // the reply goes to this address
		String ref = String.format("FB%05d", feedback.size() + 1);
		feedback.add(o("id", ref, "member", m.id, "trip", num("t"), "name", q.get("fn"), "email", q.get("fe"), "details", q.get("fd"), "at", Instant.now().toString()));
		return o("id", ref, "message", "Thank you. Your reference is " + ref + ".");
	}

	// ---- trips ---------------------------------------------------------------------------

	boolean sharedWith(Trip t, Member m) {
		for (Share s : t.shares) if (s.email.equalsIgnoreCase(m.email)) return true;
		return false;
	}

	/** Whether the member books trips for the traveller (stubs/data/bookers.tsv). */
	static boolean booksFor(Member m, Member traveller) {
		for (String[] r : Data.bookers) if (r[0].equalsIgnoreCase(m.email) && r[1].equalsIgnoreCase(traveller.email)) return true;
		return false;
	}

	/** The trip named by t, which the member must own (or, unless ownerOnly, have been shared or book). */
	Trip trip(Member m, boolean ownerOnly) {
		Trip t = trips.get((int) num("t"));
		if (t == null) throw new Fail("This trip no longer exists.");
		boolean seen = sharedWith(t, m) || booksFor(m, t.owner);
		if (t.owner != m && (ownerOnly || !seen)) throw new Fail(ownerOnly && seen ? "Only the owner of this trip can change it." : "This trip is not available to you.");
		return t;
	}

	ZonedDateTime zStart(Item i) {
		if (i.flight != null) return i.start.atZone(i.dep.city.zone);
		return i.start.atZone(i.city != null ? i.city.zone : tz);
	}

	ZonedDateTime zEnd(Item i) {
		if (i.flight != null) return zStart(i).plusMinutes(i.flight.minutes).withZoneSameInstant(i.arr.city.zone);
		return i.end == null ? zStart(i) : i.end.atZone(i.city != null ? i.city.zone : tz);
	}

	List<Item> sorted(Trip t) { List<Item> l = new ArrayList<>(t.items); l.sort(Comparator.comparing(this::zStart)); return l; }
	LocalDate startDate(Trip t) { return t.items.isEmpty() ? t.created : zStart(sorted(t).get(0)).toLocalDate(); }
	LocalDate endDate(Trip t) { LocalDate d = startDate(t); for (Item i : t.items) if (zEnd(i).toLocalDate().isAfter(d)) d = zEnd(i).toLocalDate(); return d; }

	/** The cities of the trip in travel order, without immediate repeats. */
	List<Data.City> route(Trip t) {
		List<Data.City> l = new ArrayList<>();
		for (Item i : sorted(t))
			for (Data.City c : i.flight != null ? new Data.City[] { i.dep.city, i.arr.city } : new Data.City[] { i.city, i.cityDest })
				if (c != null && (l.isEmpty() || l.get(l.size() - 1) != c)) l.add(c);
		return l;
	}

	String routeText(Trip t) { StringJoiner j = new StringJoiner(" - "); for (Data.City c : route(t)) j.add(c.name); return j.toString(); }

	/** Where the trip goes: the first city after the starting one. */
	Data.City destination(Trip t) { List<Data.City> r = route(t); return r.isEmpty() ? null : r.get(Math.min(1, r.size() - 1)); }

	static final java.time.format.DateTimeFormatter DAY = java.time.format.DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);
	static String hm(ZonedDateTime z) { return String.format("%02d:%02d", z.getHour(), z.getMinute()); }

	List<Object> sharesJson(Trip t) {
		List<Object> l = new ArrayList<>();
		for (Share s : t.shares) l.add(o("id", s.id, "firstName", s.firstName, "lastName", s.lastName, "email", s.email));
		return l;
	}

	Map<String, Object> summary(Trip t, boolean asShared) {
		return o("id", t.id, "userTripName", t.name, "tripName", routeText(t), "dateUni", DAY.format(startDate(t)), "shares", sharesJson(t),
				"bookingName", asShared ? (t.owner.givenName + " " + t.owner.familyName).trim() : null);
	}

	Map<String, Object> createTrip(Map<String, Object> body) {
		Map<String, Object> meta = Json.obj(body == null ? null : body.get("metadata"));
		if (meta == null) throw new Fail("The trip could not be read.");
		q.put("m", String.valueOf(meta.get("m")));
		q.put("uuid", String.valueOf(meta.get("uuid")));
		q.remove("enuuid");
		Member m = auth();
		String dfmt = meta.get("dfmt") == null ? "yyyy-MM-dd" : meta.get("dfmt").toString();
		List<Item> add = new ArrayList<>();
		for (Object fo : Json.arr(body.get("flights"))) {
			Map<String, Object> f = Json.obj(fo);
			Item i = new Item();
			i.type = "flight"; i.dep = Data.airport(Json.str(f, "depPortIATA")); i.arr = Data.airport(Json.str(f, "arrPortIATA"));
			LocalDateTime d = parse(Json.str(f, "depDateServer"), dfmt);
			i.flight = d == null ? null : Data.flight(i.dep, i.arr, d.toLocalDate(), Json.str(f, "serviceNo"));
			if (i.flight == null) throw new Fail("Flight " + Json.str(f, "serviceNo") + " on " + Json.str(f, "depDateServer") + " is not in the timetable.");
			i.start = LocalDateTime.of(d.toLocalDate(), i.flight.dep);
			add.add(i);
		}
		for (Object io : Json.arr(body.get("items"))) {
			Map<String, Object> j = Json.obj(io);
			Item i = new Item();
			i.type = Json.str(j, "type");
			if (blank(i.type)) throw new Fail("An item of the trip has no type.");
			i.city = Data.city(longOr(Json.str(j, "cityId"))); i.cityDest = Data.city(longOr(Json.str(j, "cityIdDest")));
			i.start = parse(Json.str(j, "startDateServer"), dfmt + "_HH:mm");
			i.end = parse(Json.str(j, "endDateServer"), dfmt + "_HH:mm");
			if (i.start == null) throw new Fail("An item of the trip has no start date.");
			if (i.end != null && i.end.isBefore(i.start)) throw new Fail("An item of the trip ends before it starts.");
			i.name = Json.str(j, "name"); i.address = Json.str(j, "address"); i.telephone = Json.str(j, "telephone"); i.reference = Json.str(j, "reference");
			i.details = Json.str(j, "details"); i.from = Json.str(j, "from"); i.to = Json.str(j, "to");
			add.add(i);
		}
		long tripId = longOr(String.valueOf(body.get("tripId")));
		String name = Json.str(body, "tripName");
		Trip t;
		if (tripId > 0) {
			q.put("t", String.valueOf(tripId));
			t = trip(m, true);
			if (!blank(name)) t.name = name.trim();
		} else {
			t = new Trip(); t.id = nextId++; t.owner = m;
			trips.put(t.id, t);
		}
		for (Item i : add) { i.id = nextId++; t.items.add(i); }
		if (t.name == null) {
			Data.City c = destination(t);
			t.name = !blank(name) ? name.trim() : c != null ? "Trip to " + c.name : "My trip";
		}
		return o("metadata", o("success", true, "edited", tripId > 0, "tripId", t.id));
	}

	static long longOr(String s) { try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return -1; } }

	/** Parses a date in the app's SimpleDateFormat pattern; null when absent or not matching. */
	static LocalDateTime parse(String s, String pattern) {
		if (blank(s)) return null;
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setLenient(false);
			return f.parse(s.trim()).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		} catch (Exception e) { return null; }
	}

	Map<String, Object> deleteItem() {
		Member m = auth();
		Trip t = trip(m, true);
		for (Item i : t.items)
			if (i.id == num("iiId")) { t.items.remove(i); return o("message", title(i) + " was removed from your trip."); }
		throw new Fail("This item is no longer part of the trip.");
	}

	Map<String, Object> deleteTrip() {
		Member m = auth();
		if (!trips.containsKey((int) num("t"))) return home(m); // already gone
		Trip t = trip(m, false);
		if (t.owner == m) trips.remove(t.id);
		else t.shares.removeIf(s -> s.email.equalsIgnoreCase(m.email));
		return home(m);
	}

	Map<String, Object> share() {
		Member m = auth();
		Trip t = trip(m, true);
		String email = q.getOrDefault("email", "").trim(), name = q.getOrDefault("name", "").trim();
		mail(email);
		if (email.equalsIgnoreCase(m.email)) throw new Fail("You cannot share a trip with yourself.");
		for (Share s : t.shares) if (s.email.equalsIgnoreCase(email)) throw new Fail("This trip is already shared with " + email + ".");
		Share s = new Share();
		s.id = nextId++; s.email = email;
		int sp = name.lastIndexOf(' ');
		s.firstName = sp < 0 ? name : name.substring(0, sp); s.lastName = sp < 0 ? "" : name.substring(sp + 1);
		t.shares.add(s);
		return o("message", t.name + " is now shared with " + (name.isEmpty() ? email : name) + ".");
	}

	Map<String, Object> unshare() {
		Member m = auth();
		Trip t = trip(m, true);
		for (Share s : t.shares)
			if (s.id == num("shareId")) { t.shares.remove(s); return o("message", s.email + " can no longer see " + t.name + "."); }
		throw new Fail("This trip is no longer shared with that person.");
	}

	Map<String, Object> parking() {
		Member m = auth();
		Trip t = trip(m, false);
		String name = q.getOrDefault("name", "").trim(), bay = q.getOrDefault("ps", "").trim();
		Double lat = null, lng = null;
		try { lat = Double.valueOf(q.get("latitude")); lng = Double.valueOf(q.get("longitude")); } catch (RuntimeException e) { lat = lng = null; }
		if (name.isEmpty() && bay.isEmpty() && lat == null) throw new Fail("Please say where you parked.");
		t.reminders.add(o("name", name, "bay", bay, "latitude", lat, "longitude", lng, "saved", Instant.now().toString()));
		String where = lat == null ? null : Data.address(lat, lng);
		return o("detail", "Parking reminder saved: " + (name.isEmpty() ? "car park" : name) + (bay.isEmpty() ? "" : ", bay " + bay) + (where == null ? "" : ", near " + where) + ".");
	}

	Map<String, Object> altFlights() {
		Member m = auth();
		Trip t = trip(m, false);
		Item it = null;
		for (Item i : t.items) if (i.id == num("tfid") && i.flight != null) it = i;
		if (it == null) throw new Fail("This flight is no longer part of the trip.");
		List<Object> alt = new ArrayList<>();
		for (int day = 0; day < 2; day++) {
			LocalDate d = it.start.toLocalDate().plusDays(day);
			for (Data.Flight f : Data.schedule(it.dep, it.arr, d))
				if (day > 0 || (!f.serviceNo.equals(it.flight.serviceNo) && f.dep.isAfter(it.flight.dep)))
					alt.add(o("from", it.dep.name, "to", it.arr.name, "depTime", f.dep.toString(), "depDateUni", DAY.format(d), "serviceNo", f.serviceNo, "carrier", f.carrier));
		}
		return o("alternateServices", alt);
	}

	// ---- the trip reply (a=02) -----------------------------------------------------------

	static String label(String type) {
		String s = type.replace('_', ' ');
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	String title(Item i) {
		if (i.flight != null) return i.flight.serviceNo + " " + i.dep.iata + " - " + i.arr.iata;
		if (!blank(i.name)) return i.name;
		String from = !blank(i.from) ? i.from : i.city != null ? i.city.name : null, to = !blank(i.to) ? i.to : i.cityDest != null ? i.cityDest.name : null;
		if (to != null) return label(i.type) + (from != null ? " from " + from : "") + " to " + to;
		return label(i.type) + (i.city != null ? " in " + i.city.name : "");
	}

	/** The venue of an item: a known place of that name in its city, else the city itself. */
	Data.Place venue(Item i) {
		for (Data.Place p : Data.places)
			if (p.city == i.city && !blank(i.name) && (p.name.equalsIgnoreCase(i.name.trim()) || p.name.toLowerCase().contains(i.name.trim().toLowerCase()) && i.name.trim().length() > 3)) return p;
		return null;
	}

	static void sub(List<Object> l, String label, String plain, Object value) {
		if (value != null && !value.toString().isBlank()) l.add(o("subType", label, "subType_plain", plain, "value", value.toString()));
	}

	/** Minutes a flight is running late: a hash of service and date delays about one in five. */
	static int delay(Item i) {
		int h = Data.hash(i.flight.serviceNo + i.start.toLocalDate());
		return h % 5 == 0 ? 15 + h / 5 % 6 * 15 : 0;
	}

	Map<String, Object> segment(Item i) {
		ZonedDateTime s = zStart(i), e = zEnd(i);
		List<Object> subs = new ArrayList<>();
		String frame = hm(s) + (e.equals(s) ? "" : " - " + (e.toLocalDate().equals(s.toLocalDate()) ? "" : DAY.format(e) + " ") + hm(e));
		var seg = o("id", i.id, "type", i.type, "createdBy", "USER", "value", title(i), "dateUni", DAY.format(s), "timeframe", frame,
				"hr", s.getHour(), "min", s.getMinute(), "timestamp", s.toInstant().toEpochMilli(), "end_timestamp", e.toInstant().toEpochMilli());
		if (i.flight != null) {
			Data.Flight f = i.flight;
			int late = delay(i);
			ZonedDateTime ed = s.plusMinutes(late), ea = e.plusMinutes(late), now = ZonedDateTime.now();
			String[] st = now.isAfter(ea) ? new String[] { "Landed", "#009900", "Landed at " + hm(ea) }
					: now.isAfter(ed) ? new String[] { "In the air", "#00ff00", "Expected at " + hm(ea) }
					: late > 0 ? new String[] { "Delayed", "#ff9900", "Delayed by " + late + " minutes" } : new String[] { "Scheduled", "#999999", "On time" };
			seg.put("cityName", i.dep.city.name);
			seg.put("flight", o("id", i.id, "serviceNo", f.serviceNo, "carrier", f.carrier, "depDate", DAY.format(s), "from", i.dep.name, "to", i.arr.name,
					"fromIATA", i.dep.iata, "toIATA", i.arr.iata, "scheduledDeparture", hm(s), "scheduledArr", hm(e), "scheduledArrDate", DAY.format(e),
					"estimatedDep", hm(ed), "estimatedArr", hm(ea), "estimatedDepDate", DAY.format(ed), "estimatedArrDate", DAY.format(ea),
					"status", st[0], "statusColor", st[1], "extendedStatus", st[2], "departureTerminalName", f.depTerminal, "arrivalTerminalName", f.arrTerminal,
					"equipment", f.equipment, "flightDataSource", "Timetable"));
			if (now.isBefore(s)) // the flight screen's check-in: the carrier's page for this flight
				Json.obj(seg.get("flight")).putAll(o("checkInURL", f.checkIn + "?flight=" + f.serviceNo + "&date=" + s.toLocalDate(), "checkInTitle", "Check in " + f.serviceNo));
			sub(subs, "Latitude", "latitude", i.dep.lat);
			sub(subs, "Longitude", "longitude", i.dep.lng);
			List<Object> tiles = new ArrayList<>();
			for (Data.Airport a : new Data.Airport[] { i.dep, i.arr })
				if (Json.obj(Data.guides.get("airports")).containsKey(a.iata))
					tiles.add(o("action", "AIRPORT_GUIDE", "title", a.iata + (a == i.dep ? " departures" : " arrivals"), "ti", a.id, "direction", a == i.dep ? "departures" : "arrivals"));
			if (now.isBefore(s))
				tiles.add(o("action", "CHECK_IN", "title", "Check in " + f.serviceNo, "url", f.checkIn + "?flight=" + f.serviceNo + "&date=" + s.toLocalDate(),
						"info", "Online check-in for " + f.serviceNo + " opens 24 hours before departure, at " + hm(s) + " on " + DAY.format(s.minusDays(1)) + ", and closes 1 hour before departure."));
			seg.put("tiles", tiles);
		} else {
			Data.Place p = venue(i);
			seg.put("cityName", i.city == null ? "" : i.city.name);
			seg.put("bookingRef", i.reference == null ? "" : i.reference);
			sub(subs, "Name", "name", i.name);
			sub(subs, "Address", "address", !blank(i.address) ? i.address : p != null ? p.address : null);
			sub(subs, "City", "city", i.city == null ? null : i.city.name + (i.cityDest == null ? "" : " - " + i.cityDest.name));
			sub(subs, "From", "from", i.from);
			sub(subs, "To", "to", i.to);
			sub(subs, "Telephone", "telephone", !blank(i.telephone) ? i.telephone : p != null ? p.phone : null);
			sub(subs, "Reference", "reference", i.reference);
			sub(subs, "Details", "details", i.details);
			if (i.end != null) sub(subs, "Until", "end", DAY.format(e) + " " + hm(e));
			if (p != null || i.city != null) {
				sub(subs, "Latitude", "latitude", p != null ? p.lat : i.city.lat);
				sub(subs, "Longitude", "longitude", p != null ? p.lng : i.city.lng);
			}
		}
		seg.put("itinerarySubItems", subs);
		return seg;
	}

	/** A gap: a flight lands and nothing takes the traveller on within 12 hours. */
	Map<String, Object> gapAfter(Item f, List<Item> all) {
		ZonedDateTime land = zEnd(f);
		for (Item i : all)
			if (i.flight == null && Set.of("taxi", "car_hire", "train", "bus", "limo").contains(i.type) && (i.city == null || i.city == f.arr.city)
					&& !zStart(i).isBefore(land.minusHours(1)) && zStart(i).isBefore(land.plusHours(12))) return null;
		String[] taxi = offers(f.arr.city, "TAXI").stream().findFirst().orElse(null);
		return o("type", "TripGap_taxi", "timestamp", land.toInstant().toEpochMilli(), "types", List.of(o("type", "taxi",
				"buttonString", taxi == null ? null : taxi[2], "url", taxi == null ? null : taxi[3] + "?pickup=" + f.arr.iata + "&date=" + land.toLocalDate() + "&time=" + hm(land),
				"longString", "Getting from " + f.arr.name + " into " + f.arr.city.name + "?",
				"extraString", "You land at " + hm(land) + " on " + DAY.format(land) + ". Add a taxi, train or hire car to your trip.")));
	}

	Map<String, Object> tripJson(Trip t, Member viewer) {
		List<Item> items = sorted(t);
		List<Object> segs = new ArrayList<>();
		Map<String, Object> alert = null;
		for (Item i : items) {
			segs.add(segment(i));
			if (i.flight != null) {
				Map<String, Object> gap = gapAfter(i, items);
				if (gap != null) segs.add(gap);
				if (alert == null && delay(i) > 0 && zStart(i).plusMinutes(delay(i)).isAfter(ZonedDateTime.now()))
					alert = o("id", i.id, "priority", "Flight delayed", "message", i.flight.serviceNo + " from " + i.dep.name + " is delayed by " + delay(i)
							+ " minutes. It now leaves at " + hm(zStart(i).plusMinutes(delay(i))) + ".");
			}
		}
		LocalDate today = LocalDate.now(tz);
		Integer days = items.isEmpty() || endDate(t).isBefore(today) ? null : (int) ChronoUnit.DAYS.between(today, startDate(t));
		var abs = o("id", t.id, "userTripName", t.name, "tripName", routeText(t), "dateUni", DAY.format(startDate(t)), "daysToGo", days,
				"links", List.of(o("type", "TIMELINE"), o("type", "SHARE"), o("type", "EDIT"), o("type", invoice(t) == null ? "TRAVEL_GUIDE" : "TICKETING")), "ticketing", invoice(t));
		List<Object> cities = new ArrayList<>(), tiles = new ArrayList<>();
		for (Data.City c : new LinkedHashSet<>(route(t))) cities.add(o("id", c.id, "name", c.name, "latitude", c.lat, "longitude", c.lng));
		Data.City dest = destination(t);
		if (dest != null) {
			Map<String, Object> w = Data.weather(dest, startDate(t).isAfter(today) ? startDate(t) : today);
			if (w != null) tiles.add(o("action", "WEATHER", "cityName", dest.name, "maxC", w.get("maxC"), "displayDesc", w.get("displayDesc")));
			if (Json.obj(Data.guides.get("advisories")).containsKey(dest.country.code))
				tiles.add(o("action", "TRAVEL_ADVISORY", "title", "Travel advice", "pTag", dest.country.name, "cityID", dest.id));
		}
		if (t.owner == viewer)
			tiles.add(o("action", "PARKING_REMINDER", "title", t.reminders.isEmpty() ? "Parking reminder" : "Parking reminders (" + t.reminders.size() + ")", "reminders", t.reminders));
		if (t.owner == viewer) tiles.add(o("action", "REPORT_LOCATION", "title", "Report my location"));
		List<Object> traffic = traffic(t);
		if (!traffic.isEmpty()) tiles.add(o("action", "TRAFFIC", "title", "Traffic reports (" + traffic.size() + ")", "trafficEvents", traffic));
		for (String[] e : dest == null ? List.<String[]>of() : offers(dest, "EVENTS"))
			tiles.add(o("action", "EVENTS", "title", e[2], "eventsURL", e[3] + "?from=" + startDate(t) + "&to=" + endDate(t)));
		for (Data.City c : new LinkedHashSet<>(route(t)))
			for (String[] p : offers(c, "PROMO:")) {
				String how = p[1].substring(6);
				tiles.add(o("action", "PROMO", "title", p[2], "pTag", c.name, "pAccept", how, "pPhone", how.equals("CLICK_TO_CALL") ? p[3] : null,
						"pDUrl", how.equals("DIRECT_TO_URL") ? p[3] : null, "pPage2", blank(p[4]) ? null : p[4]));
			}
		return o("abstract", abs, "itinerary", o("segments", segs), "shares", sharesJson(t), "cities", cities, "tiles", tiles, "alert", alert);
	}

	/** The offers and listings of stubs/data for a city whose kind starts with the given one. */
	static List<String[]> offers(Data.City c, String kind) {
		List<String[]> l = new ArrayList<>();
		for (String[] r : Data.offers) if (Integer.parseInt(r[0]) == c.id && r[1].startsWith(kind)) l.add(r);
		return l;
	}

	/** Traffic reports within 30 km of the trip's cities. */
	List<Object> traffic(Trip t) {
		List<Object> l = new ArrayList<>();
		for (String[] r : Data.traffic) {
			double lat = Double.parseDouble(r[0]), lng = Double.parseDouble(r[1]);
			for (Data.City c : new LinkedHashSet<>(route(t)))
				if (Data.dist(lat, lng, c.lat, c.lng) < 30000) { l.add(o("type", r[2], "latitude", lat, "longitude", lng, "comment", r[3], "detail", r[4])); break; }
		}
		return l;
	}

	/** The invoice of the trip: its items booked with a reference, as HTML; null when there are none. */
	String invoice(Trip t) {
		StringBuilder b = new StringBuilder();
		for (Item i : sorted(t))
			if (!blank(i.reference)) b.append("<tr><td>").append(html(title(i))).append("</td><td>").append(DAY.format(zStart(i))).append("</td><td>").append(html(i.reference.trim())).append("</td></tr>");
		return b.length() == 0 ? null : "<h2>" + html(t.name) + ": bookings</h2><table><tr><th>Booking</th><th>Date</th><th>Reference</th></tr>" + b + "</table>";
	}

	static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	// ---- reference data ------------------------------------------------------------------

	Map<String, Object> ports() {
		String like = q.getOrDefault("like", "").trim().toLowerCase();
		List<Object> l = new ArrayList<>();
		for (Data.Airport a : Data.airports)
			if (like.length() >= 2 && (a.iata.equalsIgnoreCase(like) || a.name.toLowerCase().contains(like) || a.city.name.toLowerCase().contains(like)))
				l.add(o("id", a.id, "iata", a.iata, "name", a.name));
		return o("ports", l);
	}

	Map<String, Object> serviceNumbers() {
		LocalDateTime d = parse(q.get("d"), q.getOrDefault("dfmt", "yyyy-MM-dd"));
		List<Object> l = new ArrayList<>();
		// Beyond 330 days the services are listed before their times are published: no hour and minutes.
		boolean timed = d != null && d.toLocalDate().isBefore(LocalDate.now().plusDays(331));
		if (d != null)
			for (Data.Flight f : Data.schedule(Data.airport(q.get("fi")), Data.airport(q.get("ti")), d.toLocalDate()))
				l.add(o("serviceNo", f.serviceNo, "carrier", f.carrier, "hour", timed ? String.format("%02d", f.dep.getHour()) : null,
						"minutes", timed ? String.format("%02d", f.dep.getMinute()) : null));
		return o("serviceNumbers_plus", l);
	}

	Map<String, Object> countries() {
		List<Data.Country> cs = new ArrayList<>(Data.countries);
		cs.sort(Comparator.comparing(c -> c.name));
		List<Object> l = new ArrayList<>();
		for (Data.Country c : cs) l.add(o("id", c.id, "name", c.name, "code", c.code));
		return o("countries", l);
	}

	Map<String, Object> cities() {
		String like = q.getOrDefault("like", "").trim().toLowerCase();
		long country = num("countryId");
		List<Object> l = new ArrayList<>();
		for (Data.City c : Data.cities)
			if ((country < 0 || c.country.id == country) && c.name.toLowerCase().startsWith(like)) l.add(o("id", c.id, "name", c.name));
		return o("cities", l);
	}

	Map<String, Object> currencies() {
		List<Object> l = new ArrayList<>();
		for (String[] c : Data.currencies) l.add(o("code", c[0], "name", c[1], "rate", Double.valueOf(c[2])));
		return o("currencies", l, "cProvider", "Reference rate table", "cLastUpdate", Data.ratesAsOf, "cDisclaimer", "Indicative rates only. Banks and exchange offices apply their own rates.");
	}

	Map<String, Object> weather() {
		Member m = auth();
		Trip t = trip(m, false);
		List<Object> l = new ArrayList<>();
		for (Data.City c : new LinkedHashSet<>(route(t))) {
			LocalDate from = startDate(t).isAfter(LocalDate.now(c.zone)) ? startDate(t) : LocalDate.now(c.zone);
			List<Object> days = new ArrayList<>();
			for (int d = 0; d < 5; d++) { Map<String, Object> w = Data.weather(c, from.plusDays(d)); if (w != null) days.add(w); }
			if (!days.isEmpty()) l.add(o("cityName", c.name, "weatherDaily", days));
		}
		return o("weather", l);
	}

	Map<String, Object> advisory() {
		Set<Data.Country> cs = new LinkedHashSet<>();
		Data.City c = Data.city(num("cid"));
		if (c != null) cs.add(c.country);
		else if (trips.containsKey((int) num("t"))) for (Data.City x : route(trips.get((int) num("t")))) cs.add(x.country);
		List<Object> l = new ArrayList<>();
		for (Data.Country k : cs) {
			Map<String, Object> a = Json.obj(Json.obj(Data.guides.get("advisories")).get(k.code));
			if (a != null) l.add(o("countryName", k.name, "acknowledgement", "From the travel advice table of this service.", "summary", a.get("summary"),
					"alert", a.get("alert"), "parts", a.get("parts")));
		}
		if (l.isEmpty()) throw new Fail("No travel advice is available for " + (c != null ? c.country.name : "this trip") + ".");
		return o("countries", l);
	}

	Map<String, Object> agencyGuide() {
		String code = q.getOrDefault("aac", "").trim();
		Map<String, Object> g = Json.obj(Json.obj(Data.guides.get("agencies")).get(code.toUpperCase()));
		if (g == null) throw new Fail("There is no travel agent guide for '" + code + "'.");
		return o("travelAgentCode", code, "name", g.get("name"), "travelAgentGuide", o("categories", g.get("categories"), "usefulNumbers", g.get("usefulNumbers")));
	}

	Map<String, Object> airportGuide() {
		Data.Airport a = Data.airport(num("ti"));
		String dir = "arrivals".equalsIgnoreCase(q.get("direction")) ? "arrivals" : "departures";
		Map<String, Object> g = a == null ? null : Json.obj(Json.obj(Data.guides.get("airports")).get(a.iata));
		if (g == null) throw new Fail("No terminal guide is available for this airport.");
		return o("iata", a.iata, "tId", a.id, "direct", dir, "terminalGuide", o("name", a.name + " " + dir, "categories", g.get(dir), "usefulNumbers", g.get("usefulNumbers")));
	}
}

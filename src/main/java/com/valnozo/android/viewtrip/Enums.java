/*
 * Groups the app's enums: temperature units, segment button kinds, server action codes and query
 * parameter names, borders, map zoom levels and page identifiers. Each enum that carries a value
 * fixes one string or float at construction and returns it through an accessor. For example,
 * DataManagerUpdateDetails builds its query pairs from JSONParameter.rawValue() and
 * JSONAction.rawValue().
 */
package com.valnozo.android.viewtrip;

public class Enums{

	public enum Temperature
	{
		Celcius("C"),
		Fahrenheit("F");
		
		/**
		 * Holds "C" or "F", returned by abbreviation().
		 */
		private String abrv;
		
		Temperature(String abbreviation)
		{
			this.abrv = abbreviation;
		}
		
		public String abbreviation()
		{
			return abrv;
		}
		
	};


	public enum SegmentButtonType
	{
		BLANK, CHECKIN, DETAILS, EDIT, FLIGHT_DETAILS, GUIDE, INVOICE, MAP, SHARE, TIMELINE, WEATHER
	}


	/**
	 * Raw values are the codes sent with the Action parameter; for example, Action with
	 * UpdateDetails gives "a=32".
	 */
	public enum JSONAction
	{
		GetMemberAndTrips("01"),
		GetTrip("02"),
		GetFlight("05"),
		CreateMember("06"),
		CreateTrip("08"),
		GetPorts("10"),
		GetServiceNumbers("11"),
		GetWeather("15"),
		GetAirportGuide("17"),
		AddParkingReminder("20"),
		GetAltFlights("26"),
		Feedback("28"),
		DeleteItineraryItem("29"), 
		DeleteTrip("30"),
		UpdateDetails("32"),
		GetCurrencyRates("37"),
		UpdateGCM("45"),
		GetTravelAgentGuide("46"),
		RequestPassword("71"),
		ReportLocation("78"),
		TravelAdvisory("79"),
		TravelAdvisoryDetail("80"),
		GetCountries("82"),
		GetCitiesLike("83"),
		ChangePassword("85"),
		ShareTrip("86"),
		UnShareTrip("87"),
		GetMember("102")
		;
		
		private final String rv;
		JSONAction(String rawValue)
		{
			rv = rawValue;
		}
		public String rawValue()
		{
			return rv;
		}
	};

	/**
	 * Raw values are query parameter names; plain and encrypted forms such as MemberEmail and
	 * EncryptedMemberEmail sit side by side, and the caller picks which to send.
	 */
	public enum JSONParameter
	{
		Action("a"),
		GcmAuthenticationKey("c2dmAK"),
		
		Brand("b"),
		DateFormat("dfmt"),
		
		MemberID("m"),
		MemberUUID("uuid"),
		EncryptedMemberUUID("enuuid"),
		
		MemberEmail("me"),
		EncryptedMemberEmail("enme"),
		Password("pw"),
		EncryptedPassword("enpw"),
		
		SubBrand("sb"),
		TripId("t"),
		TripFlightId("tfid"),
		TerminalId("ti"),
		
		Direction("direction");
		
		private final String rv;
		JSONParameter(String rawValue)
		{
			rv = rawValue;
		}
		public String rawValue()
		{
			return rv;
		}
	};

	public enum Border
	{
		None, Normal, Highlighted
	};

	public enum MapZoom
	{
		/**
		 * The stored values are 10, 12 and 16, in the order City, Airport, Venue.
		 */
		City(10f), Airport(12f), Venue(16f);

		private Float floatVal;

		MapZoom(Float floatVal)
		{
			this.floatVal = floatVal;
		}

		public float floatValue()
		{
			// Unboxes the stored Float.
			return floatVal;
		}
	}

	/**
	 * Raw values are uppercase identifiers; BookHotel and BookAHotel are separate pages with
	 * different raw values.
	 */
	public enum Page
	{
		About("ABOUT"), 
		TravelAgentGuide("AGENCY_GUIDE"), 
		AirportGuide("AIRPORT_GUIDE"), 
		BookHotel("BOOK_HOTEL"), 
		CheckIn("CHECK_IN"), 
		ContactUs("CONTACT_US"), 
		CustomUrl("CUSTOM_URL"), 
		Currency("CURRENCY"), 
		Events("EVENTS"), 
		Example("EXAMPLE"), 
		Feedback("FEEDBACK"), 
		Home("HOME"), 
		Map("MAP"), 
		ParkingReminder("PARKING_REMINDER"), 
		Promo("PROMO"), 
		ReportLocation("REPORT_LOCATION"), 
		Settings("SETTINGS"), 
		Terms("TERMS"), 
		Traffic("TRAFFIC"), 
		TravelAdvisory("TRAVEL_ADVISORY"), 
		TravelGuide("TRAVEL_GUIDE"), 
		TripHome("TRIP_HOME"), 
		Trips("TRIP_LIST"), 
		UpdateDetails("UPDATE_DETAILS"), 
		Url("URL"), 
		Weather("WEATHER"), 
		Welcome("WELCOME"),
		BookAHotel("BOOK_A_HOTEL"),
		HotelList("HOTEL_LIST"),
		LastViewedTrip("LAST_TRIP")
		;
		
		private final String rv;
		Page(String rawValue)
		{
			rv = rawValue;
		}
		public String rawValue()
		{
			return rv;
		}
	};

}

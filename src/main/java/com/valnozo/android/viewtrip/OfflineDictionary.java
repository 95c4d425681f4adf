/*
 * Keeps per-member offline records in three named lists of string maps (trips, airports and
 * agencies), where each row is a flat map holding a savedDate in epoch milliseconds. The list
 * accessors recreate a missing list and sort it in place by savedDate before returning it, and
 * every get and set helper goes through them, so they work on the live, ordered list. Set helpers
 * replace an entry matched by its key and append the new one. cleanDictionaries drops rows whose
 * savedDate has aged past a fixed limit, and the empty-map factories build new rows with their
 * expected keys and the current time.
 */
package com.valnozo.android.viewtrip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Serializable works because the whole state is a long plus HashMaps and ArrayLists of Strings,
 * which are all serializable themselves.
 */
public class OfflineDictionary implements Serializable
{
  /**
   * Only stored and returned; none of the lookups or the cleanup read it.
   */
  private long memberId;
  /**
   * Keyed by "trips", "airports" and "agencies"; each value is the list of row maps for that
   * category.
   */
  private HashMap<String , ArrayList<HashMap<String ,String>>> dictionary;

  public OfflineDictionary(long memberId)
  {
    this.memberId = memberId;

    ArrayList<HashMap<String ,String>> trips = new ArrayList<HashMap<String ,String>>();
    ArrayList<HashMap<String ,String>> airports = new ArrayList<HashMap<String ,String>>();
    ArrayList<HashMap<String ,String>> agencies = new ArrayList<HashMap<String ,String>>();

    // Seeding all three keys here means the accessors normally find a list and return it without
    // creating one.
    this.dictionary = new HashMap<String ,ArrayList<HashMap<String ,String>>>();
    this.dictionary.put("trips", trips);
    this.dictionary.put("airports", airports);
    this.dictionary.put("agencies", agencies);
  }

  public long getMemberId() {
    return this.memberId;
  }

  public void setMemberId(long memberId) {
    this.memberId = memberId;
  }

  public ArrayList<HashMap<String ,String>> trips()
  {
    // A missing list is replaced by an empty one, so callers get an empty list rather than null.
    if (this.dictionary.get("trips")==null)
    {
      this.dictionary.put("trips", new ArrayList<HashMap<String ,String>>());
    }

    ArrayList<HashMap<String ,String>> arrayList = this.dictionary.get("trips");

    if (arrayList!=null)
    {
      // Sorts the stored list itself, ascending by savedDate, so any reference a caller already
      // holds sees the new order; a row saved at 1700 comes before one saved at 1800.
      Collections.sort(arrayList, new MapComparator() );
    }

    return arrayList;
  }

  public ArrayList<HashMap<String ,String>> airports()
  {
    if (this.dictionary.get("airports")==null)
    {
      this.dictionary.put("airports", new ArrayList<HashMap<String ,String>>());
    }

    ArrayList<HashMap<String ,String>> arrayList = this.dictionary.get("airports");
    if (arrayList!=null)
    {
      Collections.sort(arrayList, new MapComparator() );
    }
    return arrayList;
  }

  public ArrayList<HashMap<String ,String>> agencies()
  {
    if (this.dictionary.get("agencies")==null)
    {
      this.dictionary.put("agencies", new ArrayList<HashMap<String ,String>>());
    }

    ArrayList<HashMap<String ,String>> arrayList = this.dictionary.get("agencies");
    if (arrayList!=null)
    {
      Collections.sort(arrayList, new MapComparator() );
    }
    return arrayList;
  }

  public HashMap<String ,String> getEmptyTripDictionary()
  {
    // id, fileName, name, displayDate, comment, image, savedDate
    HashMap<String ,String> map = new HashMap<String ,String>();
    map.put("id", "");
    map.put("fileName", "");
    map.put("name", "");
    map.put("displayDate", "");
    map.put("comment", "");
    map.put("image", "");
    // The timestamp is stored as a decimal string so that MapComparator and cleanDictionaries can
    // parse it back with Long.valueOf.
    map.put("savedDate", ""+System.currentTimeMillis());

    return map;
  }

  public HashMap<String ,String> getEmptyAirportDictionary()
  {
    //tId, fileName, name, direction, image, savedDate
    HashMap<String ,String> map = new HashMap<String ,String>();
    map.put("tId", "");
    map.put("fileName", "");
    map.put("name", "");
    map.put("direction", "");
    // Unlike trips and agencies, a new airport row gets a non-empty default image name.
    map.put("image", "airport_guide_tile");
    map.put("savedDate", ""+System.currentTimeMillis());
    return map;
  }

  public HashMap<String ,String> getEmptyAgencyDictionary()
  {
    //code, fileName, name, image, savedDate
    HashMap<String ,String> map = new HashMap<String ,String>();
    map.put("code", "");
    map.put("fileName", "");
    map.put("name", "");
    map.put("image", "");
    map.put("savedDate", ""+System.currentTimeMillis());
    return map;
  }

  public HashMap<String ,String> getTripMap(String id)
  {
    ArrayList<HashMap<String ,String>> trips = this.trips();
    if (!trips.isEmpty())
    {
      for (HashMap<String ,String> tripMap : trips)
      {
        // Returns the first match in savedDate order, and it is the stored map itself, so edits to
        // it change the kept row.
        if (tripMap.get("id")!=null && tripMap.get("id").equals(id))
          return tripMap;
      }
    }
    return null;
  }

  public void setTripMap(String id, HashMap<String ,String> tripMap)
  {
    ArrayList<HashMap<String ,String>> trips = this.trips();
    int oneToRemove = -1;
    if (!trips.isEmpty())
    {
      // The loop runs to the end, so if several rows share the id only the last one is removed.
      for (int i=0; i<trips.size(); i++)
      {
        HashMap<String ,String> map = trips.get(i);
        if (map!=null && map.get("id")!=null && map.get("id").equals(id))
          oneToRemove = i;
      }
    }

    if (oneToRemove>-1)
      trips.remove(oneToRemove);

    // Makes the stored row's id equal the key so getTripMap finds it later; tripMap must not be
    // null.
    if (tripMap.get("id")==null || !tripMap.get("id").equals(id))
      tripMap.put("id",id);

    // The row's own savedDate is kept as passed, and the next trips() call re-sorts the list by
    // that value, so appending does not fix its position.
    trips.add(tripMap);
    this.dictionary.put("trips",trips);
  }

  public HashMap<String ,String> getAgencyMap(String code)
  {
    ArrayList<HashMap<String ,String>> agencies = this.agencies();
    if (!agencies.isEmpty())
    {
      for (HashMap<String ,String> agencyMap : agencies)
      {
        // Lookup is by exact code match; rows with no code never match.
        if (agencyMap.get("code")!=null && agencyMap.get("code").equals(code))
          return agencyMap;
      }
    }
    return null;
  }

  public void setAgencyMap(String code, HashMap<String ,String> agencyMap)
  {
    ArrayList<HashMap<String ,String>> agencies = this.agencies();
    int oneToRemove = -1;
    if (!agencies.isEmpty())
    {
      for (int i=0; i<agencies.size(); i++)
      {
        HashMap<String ,String> map = agencies.get(i);
        // As with trips, only the last row with a matching code is removed.
        if (map!=null && map.get("code")!=null && map.get("code").equals(code))
          oneToRemove = i;
      }
    }

    if (oneToRemove>-1)
      agencies.remove(oneToRemove);

    // Forces the code so the row is reachable through getAgencyMap.
    if (agencyMap.get("code")==null || !agencyMap.get("code").equals(code))
      agencyMap.put("code",code);

    agencies.add(agencyMap);
    this.dictionary.put("agencies",agencies);
  }

  public HashMap<String ,String> getAirportMap(String tId, String direction)
  {
    ArrayList<HashMap<String ,String>> airports = this.airports();
    if (!airports.isEmpty())
    {
      for (HashMap<String ,String> airportMap : airports)
      {
        // An airport row is identified by tId and direction together, so the same tId with two
        // directions gives two separate rows.
        if (airportMap.get("tId")!=null && airportMap.get("tId").equals(tId)
                && airportMap.get("direction")!=null && airportMap.get("direction").equals(direction))
          return airportMap;
      }
    }
    return null;
  }

  public void setAirportMap(String tId, String direction, HashMap<String ,String> airportMap)
  {
    ArrayList<HashMap<String ,String>> airports = this.airports();
    int oneToRemove = -1;
    if (!airports.isEmpty())
    {
      for (int i=0; i<airports.size(); i++)
      {
        HashMap<String ,String> map = airports.get(i);
        if (map!=null && map.get("tId")!=null && map.get("tId").equals(tId)
                && map.get("direction")!=null && map.get("direction").equals(direction))
          oneToRemove = i;
      }
    }

    if (oneToRemove>-1)
      airports.remove(oneToRemove);

    // Both identifying fields are overwritten so the stored row matches the tId and direction it
    // was filed under.
    if (airportMap.get("direction")==null || !airportMap.get("direction").equals(direction))
      airportMap.put("direction",direction);
    if (airportMap.get("tId")==null || !airportMap.get("tId").equals(tId))
      airportMap.put("tId",tId);

    airports.add(airportMap);
    this.dictionary.put("airports",airports);
  }

  public void cleanDictionaries()
  {
    ArrayList<HashMap<String ,String>> trips = this.trips();

    if (!trips.isEmpty())
    {
      Iterator<HashMap<String ,String>> tripIterator = trips.iterator();
      while (tripIterator.hasNext())
      {
        HashMap<String ,String> tripMap = tripIterator.next();
        try
        {
          // A null or non-numeric savedDate makes Long.valueOf throw NumberFormatException, which
          // is caught, so such rows are kept rather than removed.
          long savedMS = Long.valueOf(tripMap.get("savedDate"));
          // Removal goes through the iterator so the list can shrink during the walk without a
          // ConcurrentModificationException; a row is dropped once the current time minus its
          // savedDate exceeds the fixed limit.
          if (System.currentTimeMillis()-savedMS > 1061832704L)
            tripIterator.remove();
        }
        catch(NumberFormatException nfe)
        {;}
      }
    }
    this.dictionary.put("trips",trips);

    ArrayList<HashMap<String ,String>> airports = this.airports();

    if (!airports.isEmpty())
    {
      Iterator<HashMap<String ,String>> airportIterator = airports.iterator();
      while (airportIterator.hasNext())
      {
        HashMap<String ,String> airportMap = airportIterator.next();
        try
        {
          // Same age rule as for trips: rows whose timestamp cannot be parsed survive.
          long savedMS = Long.valueOf(airportMap.get("savedDate"));
          if (System.currentTimeMillis()-savedMS > 1061832704L)
            airportIterator.remove();
        }
        catch(NumberFormatException nfe)
        {;}
      }
    }
    this.dictionary.put("airports",airports);

    ArrayList<HashMap<String ,String>> agencies = this.agencies();

    if (!agencies.isEmpty())
    {
      Iterator<HashMap<String ,String>> agencyIterator = agencies.iterator();
      while (agencyIterator.hasNext())
      {
        HashMap<String ,String> agencyMap = agencyIterator.next();
        try
        {
          // Agencies follow the same rule, and the lists are reached through the accessors, so
          // each is sorted before it is cleaned.
          long savedMS = Long.valueOf(agencyMap.get("savedDate"));
          if (System.currentTimeMillis()-savedMS > 1061832704L)
            agencyIterator.remove();
        }
        catch(NumberFormatException nfe)
        {;}
      }
    }
    this.dictionary.put("agencies",agencies);
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    // Output is this header, then each section name followed by one map per line, in savedDate
    // order because the accessors sort.
    builder.append("OFFLINE DICTIONARY\n");

    ArrayList<HashMap<String ,String>> trips = this.trips();
    if (trips!=null)
    {
      builder.append("trips\n");
      for (int i=0; i<trips.size(); i++)
      {
        HashMap<String ,String> map = trips.get(i);
        builder.append(map.toString());
        builder.append("\n");
      }
    }

    ArrayList<HashMap<String ,String>> airports = this.airports();
    if (airports!=null)
    {
      builder.append("airports\n");
      for (int i=0; i<airports.size(); i++)
      {
        HashMap<String ,String> map = airports.get(i);
        builder.append(map.toString());
        builder.append("\n");
      }
    }

    ArrayList<HashMap<String ,String>> agencies = this.agencies();
    if (agencies!=null)
    {
      builder.append("agencies\n");
      for (int i=0; i<agencies.size(); i++)
      {
        HashMap<String ,String> map = agencies.get(i);
        builder.append(map.toString());
        builder.append("\n");
      }
    }

    return builder.toString();
  }


  /**
   * Orders rows by their savedDate parsed as a long, with earlier times first.
   */
  private class MapComparator implements Comparator<HashMap<String ,String>>
  {
    @Override
    public int compare(HashMap<String ,String> map1, HashMap<String ,String> map2)
    {
      // Any parse failure leaves result at 0, so such rows compare as equal to anything, and the
      // stable Collections.sort keeps them in their current relative order.
      int result=0;
      try
      {
        Long long1 = Long.valueOf(map1.get("savedDate"));
        Long long2 = Long.valueOf(map2.get("savedDate"));
        result = long1.compareTo(long2);
      }
      catch (Exception e)
      {;}
      return result;
    }
  }
}

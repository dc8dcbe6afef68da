/*
 * Pairs the ordered group titles with the title-keyed trip lists that TripDao builds; iterate
 * titles for display order, since the HashMap keeps none.
 */
package com.meldevex.carautobt.store;

import java.util.HashMap;
import java.util.List;

public class TripGroups {
  List<String> titles;
  HashMap<String, List<Trip>> groups;

  public TripGroups(List<String> titles, HashMap<String, List<Trip>> groups) {
    this.titles = titles;
    this.groups = groups;
  }

  public HashMap<String, List<Trip>> getGroups() {
    return groups;
  }

  public List<String> getTitles() {
    return titles;
  }
}

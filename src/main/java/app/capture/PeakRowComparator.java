/*
 * Works as a raw Comparator, so it sorts untyped lists; peaks with equal row and distance compare
 * as 0, and a stable sort such as Collections.sort keeps them in their input order.
 */
package app.capture;

import java.util.Comparator;

/**
 * Orders peaks by displayRow, then by distance, both ascending. Anything other than Peak throws
 * ClassCastException.
 */
public class PeakRowComparator implements Comparator {

  public PeakRowComparator(Skyline skyline) {
  }

  @Override
  public int compare(Object o1, Object o2) {
    Peak a = (Peak) o1;
    Peak b = (Peak) o2;
    if (a.displayRow == b.displayRow) {
      if (a.distance == b.distance) {
        return 0;
      } else {
        return a.distance < b.distance ? -1 : 1;
      }
    } else {
      return a.displayRow < b.displayRow ? -1 : 1;
    }
  }
}

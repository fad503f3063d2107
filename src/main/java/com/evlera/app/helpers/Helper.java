package com.evlera.app.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {
  /**
   * Method returns date and time from timestamp
   */
  public static String getDateTime(int dateTime) {
    SimpleDateFormat dtFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm");
    // Seconds become milliseconds; the long literal keeps dateTime * 1000 from overflowing int.
    Date date = new Date(dateTime * 1000L);

    return dtFormat.format(date);
  }
}

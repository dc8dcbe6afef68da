/*
 * Builds one sunrise/sunset calculator at construction and, on each call, asks it for the official
 * sunrise or sunset of the date held by the Calendar passed in.
 */
package com.meldevex.carautobt.unlock.schedule;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.meldevex.carautobt.geo.Coordinates;

import java.util.Calendar;

/**
 * The daylight window of a place: it starts at the official sunrise and ends at the official
 * sunset of the given day, computed in the given time zone.
 */
public class QuietHoursSchedule {
    private final SunriseSunsetCalculator calculator;

    public QuietHoursSchedule(Coordinates coordinates, String timeZone) {
        // doubleValue turns the coordinate objects into the plain doubles the library's Location
        // takes; the zone ID string is passed to the calculator as given.
        calculator = new SunriseSunsetCalculator(
                new Location(coordinates.getLatitude().doubleValue(), coordinates.getLongitude().doubleValue()), timeZone);
    }

    public Calendar getStart(Calendar day) {
        return calculator.getOfficialSunriseCalendarForDate(day);
    }

    public Calendar getEnd(Calendar day) {
        return calculator.getOfficialSunsetCalendarForDate(day);
    }
}

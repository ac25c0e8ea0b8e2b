/*
 * Parses a date/time string with a caller-supplied formatter into a ZonedDateTime, keeping the
 * richest type the pattern yields and filling in any missing part: the system default zone,
 * midnight, or today's date.
 */
package com.selvonia.masking.helpers;

import com.selvonia.masking.api.plugin.exception.PreMaskTypeConversionException;
import com.selvonia.masking.api.plugin.typeAdapters.LocalDateTimeToString;
import com.selvonia.masking.api.plugin.typeAdapters.TypeAdapter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

public final class DateTypeAdapterHelper {

  private DateTypeAdapterHelper() {
  }

  public static ZonedDateTime toZonedDateTime(final TypeAdapter<LocalDateTime, ?> typeAdapter,
      final String dateString,
      final DateTimeFormatter formatter) throws PreMaskTypeConversionException {
    TemporalAccessor temporalAccessor;

    try {
      // parseBest tries the queries in the order listed and returns the first that succeeds, so a
      // zoned pattern gives a ZonedDateTime, while a date-only pattern such as "yyyy-MM-dd" gives
      // a LocalDate.
      temporalAccessor =
          formatter.parseBest(dateString, ZonedDateTime::from, LocalDateTime::from, LocalDate::from,
              LocalTime::from);
    } catch (DateTimeParseException e) {
      // For LocalDateTimeToString adapters an unparseable string yields null rather than an
      // exception, so those callers must handle a null result.
      if (typeAdapter instanceof LocalDateTimeToString) {
        return null;
      } else {
        throw new PreMaskTypeConversionException(typeAdapter.getUnderlyingType().toString(), typeAdapter.getAlgorithmType().toString());
      }
    }

    if (temporalAccessor instanceof LocalDateTime) {
      return ((LocalDateTime) temporalAccessor).atZone(ZoneId.systemDefault());
    } else if (temporalAccessor instanceof LocalDate) {
      // Date-only input becomes midnight at the start of that day in the system default zone.
      return ((LocalDate) temporalAccessor).atStartOfDay().atZone(ZoneId.systemDefault());
    } else if (temporalAccessor instanceof ZonedDateTime) {
      return (ZonedDateTime) temporalAccessor;
    } else {
      // LocalTime is the only type left in the parseBest list; it is attached to the current date,
      // so the same input gives different results on different days.
      return ((LocalTime) temporalAccessor).atDate(LocalDate.now()).atZone(ZoneId.systemDefault());
    }
  }
}

/*
 * Checks that 0.5 survives conversion to the algorithm's form and back while the default locale is
 * Germany, which writes decimals with a comma.
 */
package com.selvonia.masking.api.plugin.typeAdapters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class StringToDoubleTest {

  @Test
  void aDoubleSurvivesTheRoundTripInACommaLocale() throws Exception {
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      StringToDouble adapter = new StringToDouble();
      assertEquals(0.5, adapter.algorithmToUnderlying(adapter.underlyingToAlgorithm(0.5)));
    } finally {
      // Restoring the saved default in finally keeps later tests in the same JVM from running
      // under the German locale, even when the assertion fails.
      Locale.setDefault(locale);
    }
  }
}

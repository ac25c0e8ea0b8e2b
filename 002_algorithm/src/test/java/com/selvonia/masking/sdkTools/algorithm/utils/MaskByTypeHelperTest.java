/*
 * Checks MaskByTypeHelper's conversion of text into each masking type and back, using an algorithm
 * that returns its input, so only parsing and writing are tested. It also covers the helper's
 * error messages, the splitting of column lists, and AlgorithmConfigurationReader's reading of
 * inline JSON or an @-prefixed file.
 */
package com.selvonia.masking.sdkTools.algorithm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.provider.ComponentService;
import com.selvonia.masking.testplugin.FullNameAlgorithm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaskByTypeHelperTest {

    /** Passes every value through unchanged. */
    private static class Identity implements MaskingAlgorithm<Object> {
        @Override
        public String getName() {
            return "identity";
        }

        @Override
        public void setup(ComponentService serviceProvider) {
        }

        @Override
        public Object mask(Object input) {
            return input;
        }
    }

    private static String roundTrip(MaskingType type, String text) throws Exception {
        // A null column list is enough for the single-value types, since only GENERIC_DATA_ROW
        // uses the names.
        return MaskByTypeHelper.mask(type, new Identity(), null, text);
    }

    @Test
    void parsesAndWritesBackEachType() throws Exception {
        // Leading whitespace is dropped and the scale is kept, so " 12.50" comes back as 12.50.
        assertEquals("12.50", roundTrip(MaskingType.BIG_DECIMAL, " 12.50"));
        assertEquals("2020-01-31T10:15:30", roundTrip(MaskingType.LOCAL_DATE_TIME, "2020-01-31T10:15:30"));
        // BYTE_BUFFER values are Base64 text, so AQID round-trips unchanged.
        assertEquals("AQID", roundTrip(MaskingType.BYTE_BUFFER, "AQID"));
        assertNull(roundTrip(MaskingType.STRING, null));
        // A quoted CSV value containing a comma stays one field, and each output field is quoted
        // because it contains a comma.
        assertEquals("\"Dr, A.\",\"Dr, L.\",\"Dr, \"", MaskByTypeHelper.mask(MaskingType.GENERIC_DATA_ROW,
                new FullNameAlgorithm(), List.of("first", "last", "title"), "Ann,Lee,\"Dr, \""));
        // Names are trimmed and the empty entry after the trailing comma is dropped, while null
        // gives an empty list.
        assertEquals(List.of("a", "b"), MaskByTypeHelper.parseMultiColumnField(" a, b ,"));
        assertEquals(List.of(), MaskByTypeHelper.parseMultiColumnField(null));
    }

    @Test
    void textThatDoesNotParseSaysWhy() {
        // A comma used as the decimal separator does not parse, and the message quotes the input.
        assertEquals("\"12,5\" is not a number", assertThrows(IllegalArgumentException.class,
                () -> roundTrip(MaskingType.BIG_DECIMAL, "12,5")).getMessage());
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> roundTrip(MaskingType.LOCAL_DATE_TIME, "2020-31-01")).getMessage().contains("not an ISO-8601"));
        assertThrows(IllegalArgumentException.class, () -> roundTrip(MaskingType.BYTE_BUFFER, "not base64!"));
        // The number of values must match the column list, here two names against three values.
        assertEquals("Expected 2 CSV values for [first, last] but got 3", assertThrows(IllegalArgumentException.class,
                () -> MaskByTypeHelper.mask(MaskingType.GENERIC_DATA_ROW, new FullNameAlgorithm(),
                        List.of("first", "last"), "a,b,c")).getMessage());
    }

    @Test
    void configurationReaderTakesTextOrAFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("config.json"), "{\"prefix\": \"x\"}");
        // A leading @ makes the reader load the JSON from that file, while any other text is
        // parsed as JSON directly.
        assertEquals("x", AlgorithmConfigurationReader.read("@" + file).get("prefix").asText());
        assertEquals(1, AlgorithmConfigurationReader.read("{\"a\": 1}").get("a").asInt());
        // Truncated JSON and a missing file both return null rather than throwing.
        assertNull(AlgorithmConfigurationReader.read("{\"a\": "));
        assertNull(AlgorithmConfigurationReader.read("@" + dir.resolve("missing.json")));
    }
}

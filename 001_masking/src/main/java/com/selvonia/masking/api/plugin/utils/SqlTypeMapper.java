package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.typeAdapters.UnderlyingDataType;
import com.selvonia.masking.api.provider.MaskValueMetadata;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.RuntimeJsonMappingException;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class intended to map SQL Types such as {@code VARCHAR(100)} into the standard
 * domain types from {@link MaskValueMetadata.MaskingType}.
 * <p>
 * Instantiating this type loads an internalized mapping file that covers many common
 * SQL types.  Callers can optionally provide another CSV file to use their own mappings
 * instead of the default mappings.
 *
 * {@code
 * SqlTypeMapper mapper = new SqlTypeMapper();
 * MaskValueMetadata metadata = mapper.mapTypeToMetadata("INTERVAL YEAR TO MONTH", 10);
 * }
 */

public class SqlTypeMapper {

    /**
     * Default mappings file this class will use to load predefined mappings
     */
    private static final String DEFAULT_SQL_MAPPINGS_FILE = "default-sql-mappings.csv";

    /**
     * A length string equal to one of these stands for an unbounded size and is turned into -1 by
     * extractInt and extractLong; the match is case-sensitive.
     */
    private static final ImmutableList<String>
            UNLIMITED_LENGTH_INDICATORS = ImmutableList.of("UNLIMITED");

    /**
     * Each mapping row carries this many LITERAL_TARGETn/LITERAL_VALUEn pairs; the static schema
     * and the loader both loop on it, so changing it changes the expected CSV columns.
     */
    private static final int V1_SCHEMA_NUM_LITERAL_VALUES = 2;

    /**
     * Special instructions for the SqlTypeMapper class as to how to interpret a given value
     * from a match; controlled from mapping entries themselves.
     */
    private enum MatchTarget {
        /** Set the maxLength parameter to this value. */
        MAX_LENGTH,
        /** Interpret the literal value as the number of decimal digits of precision. */
        PRECISION_DIGITS,
        /** Interpret the literal value as the number of bits used as an integer.  Subtract one
         * for the sign bit and convert this to the equivalent number of decimal digits of
         * precision.  E.G. {@code 15 => 4} */
        INTEGER_BITS,
        /** Interpret the literal value as mantissa bits of a floating point number.  Convert that
         * to the equivalent number of decimal digits of precision.  E.G. {@code 24 => 7} */
        FLOAT_BITS,
        /** Indicates that this call should just use the base charset setting on this
         * object as the string character set. */
        USE_BASE_CHARSET,
        /** Indicates that this call should just use the unicode charset setting
         * on this object as the string character set. */
        USE_UNICODE_CHARSET,
        /** Indicates whether the {@code maxLength} field is relative to bytes ({@code BYTE}) or
         * characters ({@code CHAR}), by setting {@code stringMaxLengthEncoded}. */
        ORACLE_CHAR_LEN_TYPE,
        ;
    }

    private static final CsvSchema fileSchemaV1;

    private final List<SqlTypeMapEntry> typeMap;

    private String baseCharset = Charsets.UTF_8.toString();
    private String unicodeCharset = Charsets.UTF_8.toString();
    private boolean isBaseStringLengthEncode;
    private boolean isUnicodeStringLengthEncoded;

    static {
        // The header row is read and columns may come in any order; lines starting with the
        // comment marker are skipped.
        CsvSchema.Builder builder = CsvSchema.builder()
                .setUseHeader(true)
                .setReorderColumns(true)
                .setAllowComments(true)
                .addColumn("TYPE_REGEX")            // 1st required column
                .addColumn("STORAGE_TYPE")          // 2nd required column
                .addColumn("LENGTH_MEANING"); // 3rd required column
        for (int i = 1; i <= V1_SCHEMA_NUM_LITERAL_VALUES; i++) {
            builder.addColumn("LITERAL_TARGET" + i);
            builder.addColumn("LITERAL_VALUE" + i);
        }
        fileSchemaV1 = builder.build();
    }

    /**
     * Default Constructor, will load the default type mappings from this package
     */
    public SqlTypeMapper() {
        // getResource returns null when the file is absent from the classpath, which fails here
        // with a NullPointerException rather than the wrapped IOException.
        try (InputStream mappingData = this.getClass()
                .getResource("/" + DEFAULT_SQL_MAPPINGS_FILE).openStream()) {
            typeMap = loadMappingFileV1(mappingData);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load built-in type mappings", e);
        }
    }

    /**
     * Constructor that will ONLY use the SQL type mappings read from the given stream,
     * instead of the default type mappings.
     */
    public SqlTypeMapper(InputStream is, int fileFormatVersion) {
        // Only format 1 exists; any other number is rejected before the stream is read.
        if (fileFormatVersion != 1) {
            throw new RuntimeException("Unsupported SQL Type Mapping file format");
        }
        typeMap = loadMappingFileV1(is);
    }

    /**
     * Reads a V1-formatted Mapping file and returns the entries it contains.
     * @param input An InputStream to read mapping data from.
     */
    private static List<SqlTypeMapEntry> loadMappingFileV1(InputStream input) {
        List<SqlTypeMapEntry> typeMapTemp = new ArrayList<>();
        CsvMapper mapper = new CsvMapper();
        // Starts at 1 for the header, so after the increment in the loop it holds the file line of
        // the current data row.
        int fileLine = 1; // for exception reporting purposes
        try {
            // first line is the column header so don't count that one
            MappingIterator<Map<String, String>> iter = mapper.readerFor(Map.class)
                    .with(fileSchemaV1)
                    .readValues(input);
            while (iter.hasNext()) {
                fileLine++;
                Map<String, String> row = iter.next();
                // Patterns are matched case-insensitively and must cover the whole SQL type name,
                // since lookup uses matches().
                Pattern pattern = Pattern.compile(row.get("TYPE_REGEX"), Pattern.CASE_INSENSITIVE);
                // An empty STORAGE_TYPE gives a null storage type, which makes lookups that hit
                // this row return null; a value that is not an enum name throws
                // IllegalArgumentException, reported with the line number.
                UnderlyingDataType storageType = convertUnderlyingDataType(row.get("STORAGE_TYPE"));
                MatchTarget lengthTarget = convertMatchTarget(row.get("LENGTH_MEANING"));
                MatchTarget[] literalTargets = new MatchTarget[V1_SCHEMA_NUM_LITERAL_VALUES];
                String[] literalValues = new String[V1_SCHEMA_NUM_LITERAL_VALUES];
                for (int i = 0; i < V1_SCHEMA_NUM_LITERAL_VALUES; i++) {
                    literalTargets[i] = convertMatchTarget(row.get("LITERAL_TARGET" + (i + 1)));
                    literalValues[i] = row.get("LITERAL_VALUE" + (i + 1));
                }
                // Rows keep file order, and lookup takes the first matching row, so more specific
                // patterns must come before broader ones.
                typeMapTemp.add(new SqlTypeMapEntry(pattern, lengthTarget, literalValues,
                        literalTargets, storageType));
            }
            return typeMapTemp;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read SQL Type Mapping CSV file line " + fileLine +
                    ": " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Illegal value on line " + fileLine + ": " +
                    e.getMessage(), e);
        } catch (RuntimeJsonMappingException e) {
            throw new RuntimeException("Bad CSV line: " + e.getMessage(), e);
        }
    }

    private static MatchTarget convertMatchTarget(String input) {
        // Blank or missing cells mean no target, so applyParameter ignores the paired value;
        // unknown names throw IllegalArgumentException.
        return input == null || input.isEmpty() ? null : MatchTarget.valueOf(input);
    }

    private static UnderlyingDataType convertUnderlyingDataType(String input) {
        // Unlike convertMatchTarget this does not accept null, so a row missing this column fails
        // with NullPointerException.
        return input.isEmpty() ? null : UnderlyingDataType.valueOf(input);
    }

    /**
     * Takes an SQL Type Name and returns a {@code MaskValueMetadata}, preferably with every field
     * set that can be set.  Returns {@code null} if there is no matching type or if the matching
     * type has no storage type.
     */
    public MaskValueMetadata mapTypeToMetadata(String sqlType, int length) {
        return mapTypeToMetadata(sqlType, String.valueOf(length));
    }

    private MaskValueMetadata mapTypeToMetadata(String sqlType, String length) {
        // The masking type starts as null so a result is never returned with a stale type; it is
        // set only on a match.
        MaskValueMetadataImpl result = new MaskValueMetadataImpl().maskingType(null);

        boolean haveMatch = false;
        for (SqlTypeMapEntry stme : typeMap) {
            Matcher matcher = stme.pattern.matcher(sqlType);
            if (!matcher.matches()) {
                continue;
            }
            // A matching row without a storage type marks the SQL type as deliberately unmapped,
            // and the search stops rather than trying later rows.
            if (stme.storageType == null) {
                return null;
            }
            result.storageType(stme.storageType);
            result.maskingType(stme.storageType.getAlgorithmMaskingType());
            for (int i = 0; i < stme.literalValueTargets.length; i++) {
                // Literals are applied before the caller's length, so when both aim at the same
                // field the length wins.
                applyParameter(stme.literalValues[i], stme.literalValueTargets[i], result);
            }
            // The length is passed as text so the same parsing path handles literals and lengths,
            // including "UNLIMITED".
            applyParameter(length, stme.lengthTarget, result);
            haveMatch = true;
            break;
        }
        return haveMatch ? result : null;
    }

    private static Integer extractInt(String subMatch) {
        if (UNLIMITED_LENGTH_INDICATORS.contains(subMatch)) {
            return -1;
        } else {
            try {
                return Integer.parseInt(subMatch);
            } catch (NumberFormatException e) {
                // Non-numeric text yields null, which applyParameter treats as "leave the field
                // unset".
                return null;
            }
        }
    }

    private static Long extractLong(String subMatch) {
        if (UNLIMITED_LENGTH_INDICATORS.contains(subMatch)) {
            return -1L;
        } else {
            try {
                return Long.valueOf(subMatch);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Converts a count of decimal digits to the equivalent number of bits, floored.
     * @param base10Value A number of decimal digits of precision in a numeric type.
     * @return The number of bits equivalent to that number of decimal digits
     */
    @VisibleForTesting
    public static int base10ToBase2Size(int base10Value) {
        // Each decimal digit needs log2(10), about 3.32, bits; for example 3 digits gives
        // floor(9.97) = 9 bits.
        return (int) Math.floor(base10Value / Math.log10(2));
    }

    /**
     * Converts a count of bits to the number of decimal digits that fit in that many bits, floored.
     * E.G. {@code 8 => 2} {@code 63 => 18} {@code 45 => 13}
     * @param base2Value The number of bits in a numeric type
     * @return The count of decimal digits of precision in that many bits
     */
    @VisibleForTesting
    public static int base2ToBase10Size(int base2Value) {
        // Each bit adds log10(2), about 0.301, digits; for example 24 bits gives floor(7.22) = 7.
        return (int) Math.floor(base2Value * Math.log10(2));
    }

    /**
     * Null or empty values and null targets are skipped, so blank CSV cells never change the
     * metadata.
     */
    private void applyParameter(String value, MatchTarget type, MaskValueMetadataImpl meta) {
        if (value == null || value.isEmpty() || type == null) {
            return;
        }
        switch (type) {
            case MAX_LENGTH:
                Long valueAsLong;
                if ((valueAsLong = extractLong(value)) == null) {
                    return;
                }
                meta.maxLength(valueAsLong);
                return;
            case PRECISION_DIGITS:
                Integer valueAsInt;
                if ((valueAsInt = extractInt(value)) == null) {
                    return;
                }
                meta.numericPrecision(valueAsInt);
                // Two extra characters leave room for a sign and a decimal point when the number
                // is written as text, so 10 digits gives a maxLength of 12.
                meta.maxLength(valueAsInt + 2);
                return;
            case INTEGER_BITS:
                if ((valueAsInt = extractInt(value)) == null) {
                    return;
                }
                // One bit is taken for the sign, so 16 bits gives base2ToBase10Size(15) = 4
                // digits, and the string length becomes 6.
                meta.numericPrecision(base2ToBase10Size(valueAsInt - 1));
                // Unlike PRECISION_DIGITS, this sets stringMaxLength rather than maxLength.
                meta.stringMaxLength(meta.getNumericPrecision() + 2);
                return;
            case FLOAT_BITS:
                if ((valueAsInt = extractInt(value)) == null) {
                    return;
                }
                meta.numericPrecision(base2ToBase10Size(valueAsInt));
                return;
            case USE_BASE_CHARSET:
                meta.stringCharset(baseCharset);
                meta.stringMaxLengthEncoded(isBaseStringLengthEncode);
                return;
            case USE_UNICODE_CHARSET:
                meta.stringCharset(unicodeCharset);
                meta.stringMaxLengthEncoded(isUnicodeStringLengthEncoded);
                return;
            case ORACLE_CHAR_LEN_TYPE:
                // Any value other than CHAR or BYTE leaves the encoded flag as it was.
                if (value.equalsIgnoreCase("CHAR")) {
                    meta.stringMaxLengthEncoded(false);
                } else if (value.equalsIgnoreCase("BYTE")) {
                    meta.stringMaxLengthEncoded(true);
                }
                return;
        }
    }

    public String getBaseCharset() {
        return baseCharset;
    }

    public void setBaseCharset(String baseCharset) {
        this.baseCharset = baseCharset;
    }

    public String getUnicodeCharset() {
        return unicodeCharset;
    }

    public void setUnicodeCharset(String unicodeCharset) {
        this.unicodeCharset = unicodeCharset;
    }

    public boolean isBaseStringLengthEncode() {
        return isBaseStringLengthEncode;
    }

    public void setBaseStringLengthEncode(boolean baseStringLengthEncode) {
        isBaseStringLengthEncode = baseStringLengthEncode;
    }

    public boolean isUnicodeStringLengthEncoded() {
        return isUnicodeStringLengthEncoded;
    }

    public void setUnicodeStringLengthEncoded(boolean unicodeStringLengthEncoded) {
        isUnicodeStringLengthEncoded = unicodeStringLengthEncoded;
    }

    private static final class SqlTypeMapEntry {

        Pattern pattern;
        MatchTarget lengthTarget;
        MatchTarget[] literalValueTargets;
        String[] literalValues;
        UnderlyingDataType storageType;

        private SqlTypeMapEntry(Pattern patternIn, MatchTarget sizeTargetIn,
                String[] literalValuesIn, MatchTarget[] literalValueTargetsIn,
                UnderlyingDataType storageTypeIn) {
            pattern = patternIn;
            lengthTarget = sizeTargetIn;
            literalValues = literalValuesIn;
            literalValueTargets = literalValueTargetsIn;
            storageType = storageTypeIn;
        }
    }
}

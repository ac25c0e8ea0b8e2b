/*
 * Turns text into a value of an algorithm's masking type, runs the algorithm on it, and turns the
 * result back into text. This lets a command-line tool mask values given as strings. mask parses
 * with parseValue and formats with formatValue, and SdkRunnableBatch uses the same two for
 * batches. For multi-column algorithms the row is one CSV line whose cells follow the order of the
 * given logical field list. Each cell is parsed and formatted with the type the algorithm declares
 * for that field, including read-only fields.
 */
package com.selvonia.masking.sdkTools.algorithm.utils;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.MaskingException;
import com.selvonia.masking.api.plugin.utils.ComponentChecker;
import com.selvonia.masking.api.plugin.utils.GenericData;
import com.selvonia.masking.api.plugin.utils.GenericDataRow;
import com.fasterxml.jackson.dataformat.csv.CsvGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Masks values given as text: the text is parsed into the algorithm's type, masked, and written
 * back the same way. STRING is taken as it is, BIG_DECIMAL as a number, LOCAL_DATE_TIME as
 * ISO-8601, BYTE_BUFFER as Base64 and GENERIC_DATA_ROW as one CSV line of the logical fields.
 */
public final class MaskByTypeHelper {

    /**
     * One shared mapper reads and writes rows. Strict quoting checks mean a cell is quoted only
     * when its content needs it.
     */
    private static final CsvMapper CSV_MAPPER = new CsvMapper()
            .enable(CsvGenerator.Feature.STRICT_CHECK_FOR_QUOTING);

    private MaskByTypeHelper() {
    }

    /**
     * A comma-separated list of field names, trimmed; empty for null or blank input.
     */
    public static List<String> parseMultiColumnField(String fields) {
        if (StringUtils.isBlank(fields)) {
            return new ArrayList<>();
        }
        // For " a, ,b " the result is [a, b], because the pieces are trimmed and empty ones are
        // dropped.
        return Arrays.stream(fields.split(",")).map(String::trim).filter(f -> !f.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * The logical fields of a multi-column algorithm with their types: the masked ones, and the
     * read-only ones too when includeReadOnly is set.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, MaskingType> getLogicalFields(MaskingComponent component, boolean includeReadOnly) {
        // The cast assumes a multi-column algorithm. The masked-only map is copied into a new
        // HashMap, so callers may change it.
        MaskingAlgorithm<GenericDataRow> algorithm = (MaskingAlgorithm<GenericDataRow>) component;
        return includeReadOnly ? ComponentChecker.getAllGenericAlgorithmFields(algorithm)
                : new HashMap<>(algorithm.listMaskedFields());
    }

    /**
     * Masks one value given as text; null stays null. Throws IllegalArgumentException saying why
     * for text that does not parse.
     */
    @SuppressWarnings("unchecked")
    public static String mask(MaskingType type, MaskingComponent algorithm, List<String> logicalFields, String input)
            throws MaskingException {
        // Null input skips parsing and reaches the algorithm as null. A null result formats back
        // to null.
        Object value = input == null ? null : parseValue(type, algorithm, logicalFields, input);
        Object masked = ((MaskingAlgorithm<Object>) algorithm).mask(value);
        return formatValue(type, algorithm, logicalFields, masked);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static SdkRunnableBatch createBatch(MaskingComponent algorithm, MaskingType type, List<String> logicalFields) {
        return new SdkRunnableBatch((MaskingAlgorithm) algorithm, type, logicalFields);
    }

    static Object parseValue(MaskingType type, MaskingComponent algorithm, List<String> logicalFields, String text) {
        try {
            switch (type) {
                case STRING:
                    return text;
                case BIG_DECIMAL:
                    // Surrounding spaces are trimmed for every type except STRING, so " 12.50 "
                    // parses to 12.50 while a string keeps its spaces.
                    return new BigDecimal(text.trim());
                case LOCAL_DATE_TIME:
                    return LocalDateTime.parse(text.trim());
                case BYTE_BUFFER:
                    return ByteBuffer.wrap(Base64.getDecoder().decode(text.trim()));
                case GENERIC_DATA_ROW:
                    return parseRow(algorithm, logicalFields, text);
                default:
                    throw new IllegalArgumentException("Masking type " + type + " cannot be given as text");
            }
        } catch (NumberFormatException e) {
            // Bad Base64 already throws IllegalArgumentException and passes through unchanged.
            // Only number and date errors are rewrapped with a message quoting the text.
            throw new IllegalArgumentException("\"" + text + "\" is not a number", e);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("\"" + text + "\" is not an ISO-8601 date and time, such as 2020-01-31T10:15:30", e);
        }
    }

    private static GenericDataRow parseRow(MaskingComponent algorithm, List<String> logicalFields, String line) {
        String[] cells;
        try {
            // An empty line reads as no row at all.
            cells = line.isEmpty() ? new String[0] : CSV_MAPPER.readerFor(String[].class).readValue(line);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a CSV line: " + e.getMessage(), e);
        }
        // The cell count must match the logical field list exactly. For fields [first, last], the
        // line Anne,Smith parses and Anne alone is refused.
        if (cells.length != logicalFields.size()) {
            throw new IllegalArgumentException("Expected " + logicalFields.size() + " CSV values for "
                    + logicalFields + " but got " + cells.length);
        }
        @SuppressWarnings("unchecked")
        MaskingAlgorithm<GenericDataRow> rowAlgorithm = (MaskingAlgorithm<GenericDataRow>) algorithm;
        Map<String, MaskingType> maskedFields = rowAlgorithm.listMaskedFields();
        Map<String, MaskingType> fieldTypes = getLogicalFields(algorithm, true);
        Map<String, GenericData> row = new HashMap<>();
        for (int i = 0; i < cells.length; i++) {
            String field = logicalFields.get(i);
            MaskingType fieldType = fieldTypes.get(field);
            // A field that the algorithm does not list as masked is marked read-only in the row.
            boolean readOnly = !maskedFields.containsKey(field);
            String cell = cells[i];
            // An empty cell means null for every type except STRING, where it stays an empty
            // string. So a blank number cell gives a null BigDecimal rather than a parse error.
            Object value = cell.isEmpty() && fieldType != MaskingType.STRING ? null
                    : parseValue(fieldType, algorithm, logicalFields, cell);
            switch (fieldType) {
                case STRING:
                    row.put(field, new GenericData((String) value, readOnly));
                    break;
                case BIG_DECIMAL:
                    row.put(field, new GenericData((BigDecimal) value, readOnly));
                    break;
                case LOCAL_DATE_TIME:
                    row.put(field, new GenericData((LocalDateTime) value, readOnly));
                    break;
                // Every other field type is stored as a byte buffer.
                default:
                    row.put(field, new GenericData((ByteBuffer) value, readOnly));
                    break;
            }
        }
        return GenericDataRow.from(row);
    }

    static String formatValue(MaskingType type, MaskingComponent algorithm, List<String> logicalFields, Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case BIG_DECIMAL:
                // Plain notation keeps exponents out, so 1E+3 prints as 1000.
                return ((BigDecimal) value).toPlainString();
            case BYTE_BUFFER:
                // Reading from a duplicate leaves the masked buffer's own position where it was.
                // Only the bytes still remaining are encoded.
                ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                return Base64.getEncoder().encodeToString(bytes);
            case GENERIC_DATA_ROW:
                return formatRow(algorithm, logicalFields, (GenericDataRow) value);
            default:
                // STRING and LOCAL_DATE_TIME use toString, which for a date and time gives the
                // ISO-8601 form that parseValue reads back.
                return value.toString();
        }
    }

    /**
     * Reads a cell's value by the field's declared type. Any type other than the three named is
     * read as a byte buffer.
     */
    private static Object getValue(GenericData data, MaskingType type) {
        switch (type) {
            case STRING:
                return data.getStringValue();
            case BIG_DECIMAL:
                return data.getBigDecmialValue();
            case LOCAL_DATE_TIME:
                return data.getLocalDateTimeValue();
            default:
                return data.getByteBufferValue();
        }
    }

    private static String formatRow(MaskingComponent algorithm, List<String> logicalFields, GenericDataRow row) {
        Map<String, MaskingType> fieldTypes = getLogicalFields(algorithm, true);
        String[] cells = new String[logicalFields.size()];
        for (int i = 0; i < cells.length; i++) {
            GenericData data = row.get(logicalFields.get(i));
            MaskingType fieldType = fieldTypes.get(logicalFields.get(i));
            // A missing or null field writes an empty cell. parseRow reads that back as null for
            // every type except STRING, where it becomes an empty string.
            cells[i] = data == null || data.isNull() ? ""
                    : formatValue(fieldType, algorithm, logicalFields, getValue(data, fieldType));
        }
        try {
            // An empty line separator keeps the result on one line with no trailing newline.
            CsvSchema schema = CsvSchema.emptySchema().withLineSeparator("");
            return CSV_MAPPER.writer(schema).writeValueAsString(cells);
        } catch (IOException e) {
            // An IOException here is rethrown unchecked, so formatRow declares no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}

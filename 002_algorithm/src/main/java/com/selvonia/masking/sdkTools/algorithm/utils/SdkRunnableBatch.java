package com.selvonia.masking.sdkTools.algorithm.utils;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.selvonia.masking.api.plugin.utils.RunnableBatch;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch filled from text, each value parsed as MaskByTypeHelper.mask parses it.
 */
public class SdkRunnableBatch<T> extends RunnableBatch<T> {
    /**
     * Kept alongside the superclass copy so that parsing and formatting use the same algorithm and
     * field list.
     */
    private final MaskingAlgorithm<T> algorithm;
    private final MaskingType type;
    private final List<String> logicalFields;

    public SdkRunnableBatch(MaskingAlgorithm<T> algorithm, MaskingType type, List<String> logicalFields) {
        super(algorithm);
        this.algorithm = algorithm;
        this.type = type;
        this.logicalFields = logicalFields;
    }

    /**
     * Throws IllegalArgumentException for text that does not parse; null adds a null value.
     */
    @SuppressWarnings("unchecked")
    public void addObject(String text) {
        // Text that fails to parse throws before add, so the batch is left unchanged.
        add(text == null ? null : (T) MaskByTypeHelper.parseValue(type, algorithm, logicalFields, text));
    }

    /**
     * Each masked value as text ("null" for a null value), or its error where masking it failed.
     */
    public List<String> getMaskResults() {
        List<String> results = new ArrayList<>();
        // Yields one result per added value, in the order the values were added.
        for (int i = 0; i < size(); i++) {
            Exception error = getError(i);
            // An error takes precedence over any value. A failure with message "bad" appears as
            // "ERROR: bad".
            results.add(error != null ? "ERROR: " + error.getMessage()
                    : String.valueOf(MaskByTypeHelper.formatValue(type, algorithm, logicalFields, getValue(i))));
        }
        return results;
    }
}

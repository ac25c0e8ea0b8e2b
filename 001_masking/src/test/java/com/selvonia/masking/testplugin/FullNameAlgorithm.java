/*
 * A multi-column algorithm over a generic data row. Each masked name field becomes the title
 * followed by the field's first letter and a full stop, and the title itself is only read.
 */
package com.selvonia.masking.testplugin;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.utils.GenericData;
import com.selvonia.masking.api.plugin.utils.GenericDataRow;
import com.selvonia.masking.api.provider.ComponentService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/** Replaces first and last names by their initials; reads an optional title. */
public class FullNameAlgorithm implements MaskingAlgorithm<GenericDataRow> {

  @Override
  public String getName() {
    return "FullName";
  }

  @Override
  public void setup(ComponentService serviceProvider) {
  }

  @Override
  public Map<String, MaskingType> listMaskedFields() {
    return Map.of("first", MaskingType.STRING, "last", MaskingType.STRING);
  }

  @Override
  public Map<String, MaskingType> listReadOnlyFields() {
    return Collections.singletonMap("title", MaskingType.STRING);
  }

  @Override
  public Collection<MultiColumnField> listMultiColumnFields() {
    // All masked and read-only fields are listed, and the flag is set only for title.
    return Arrays.asList(new MultiColumnField("first", false), new MultiColumnField("last", false),
        new MultiColumnField("title", true));
  }

  @Override
  public GenericDataRow mask(GenericDataRow row) {
    for (String field : listMaskedFields().keySet()) {
      GenericData data = row.get(field);
      // A missing title counts as empty. With first Anne and last Smith and no title, the result
      // is A. and S.; with title Dr, it is DrA. and DrS.
      String title = row.get("title") == null ? "" : row.get("title").getStringValue();
      data.setValue(title + data.getStringValue().charAt(0) + ".");
    }
    return row;
  }
}

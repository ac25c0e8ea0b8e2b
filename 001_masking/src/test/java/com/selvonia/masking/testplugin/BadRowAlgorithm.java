package com.selvonia.masking.testplugin;

import java.util.Collection;
import java.util.Collections;

/** A multi-column algorithm whose field list leaves out fields it masks. */
public class BadRowAlgorithm extends FullNameAlgorithm {

  @Override
  public String getName() {
    return "BadRow";
  }

  /**
   * Lists only "first", leaving out "last" and "title", which the inherited mask still uses.
   */
  @Override
  public Collection<MultiColumnField> listMultiColumnFields() {
    return Collections.singletonList(new MultiColumnField("first", false));
  }
}

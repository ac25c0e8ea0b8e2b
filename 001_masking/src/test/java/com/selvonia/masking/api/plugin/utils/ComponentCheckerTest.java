/*
 * Tests two things: the multi-column assignment check on FullNameAlgorithm, and the default
 * maskBatch running through RunnableBatch, where a failing value records its error at its own
 * index.
 */
package com.selvonia.masking.api.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingBatch;
import com.selvonia.masking.api.plugin.exception.InvalidMaskingAssignmentException;
import com.selvonia.masking.api.plugin.exception.MaskingException;
import com.selvonia.masking.api.provider.ComponentService;
import com.selvonia.masking.testplugin.FullNameAlgorithm;

import java.util.List;

import org.junit.jupiter.api.Test;

class ComponentCheckerTest {

  @Test
  void multiColumnAssignmentNeedsEveryRequiredFieldAndNoOthers() {
    FullNameAlgorithm algorithm = new FullNameAlgorithm();
    ComponentChecker.validateMultiColumnAssignment(algorithm, List.of("first", "last"));
    // The extra field title passes, yet nick is rejected below, so title must be a field the
    // algorithm expects.
    ComponentChecker.validateMultiColumnAssignment(algorithm, List.of("first", "last", "title"));
    InvalidMaskingAssignmentException e = assertThrows(InvalidMaskingAssignmentException.class,
        () -> ComponentChecker.validateMultiColumnAssignment(algorithm, List.of("nick", "first")));
    // Both problems are reported in one message: the required field last that was not assigned,
    // and the unexpected field nick.
    assertEquals("Invalid multi-column assignment for algorithm 'FullName': The following required logical "
        + "fields were not assigned: last The following assigned logical fields were not expected by the "
        + "algorithm: nick", e.getMessage());
  }

  @Test
  void maskBatchKeepsEachErrorAtItsIndex() {
    // Only getName, setup and mask need bodies, because the other members of MaskingAlgorithm and
    // MaskingComponent have defaults.
    MaskingAlgorithm<String> failsOnEmpty = new MaskingAlgorithm<String>() {
      @Override
      public String getName() {
        return "upper";
      }

      @Override
      public void setup(ComponentService serviceProvider) {
      }

      @Override
      public String mask(String input) throws MaskingException {
        if (input.isEmpty()) {
          throw new MaskingException("empty");
        }
        return input.toUpperCase();
      }
    };
    RunnableBatch<String> batch = new RunnableBatch<>(failsOnEmpty);
    List.of("a", "", "c").forEach(batch::add);
    batch.run();
    // The failing index keeps its input, the empty string, because maskBatch calls only setError
    // there and never setValue.
    assertEquals(List.of("A", "", "C"), batch.getAllValues());
    assertEquals("empty", batch.getError(1).getMessage());
    // An index that masked without trouble reports a null error.
    assertEquals(null, batch.getError(0));
  }
}

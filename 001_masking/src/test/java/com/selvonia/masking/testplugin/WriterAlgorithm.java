package com.selvonia.masking.testplugin;

import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.exception.MaskingException;
import com.selvonia.masking.api.provider.ComponentService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Writes a file at the path it is given to mask, which the sandbox must refuse. */
public class WriterAlgorithm implements MaskingAlgorithm<String> {

  @Override
  public String getName() {
    return "Writer";
  }

  @Override
  public void setup(ComponentService serviceProvider) {
  }

  @Override
  public String mask(String input) throws MaskingException {
    try {
      // The input is taken as a filesystem path, and any existing file there is overwritten. A
      // refused write raises SecurityException, which is not caught here and so is not wrapped as
      // a MaskingException.
      Files.writeString(Paths.get(input), "written");
    } catch (IOException e) {
      throw new MaskingException(e.getMessage(), e);
    }
    return input;
  }
}

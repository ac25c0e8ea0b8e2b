package com.selvonia.masking.testplugin;

/** A second algorithm named "Reverse". */
public class DuplicateReverse extends ReverseAlgorithm {
}

package com.selvonia.masking.api.provider;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instances of CryptoService are responsible for providing all kinds of cryptography related functionality
 * that an algorithm may need in order to produce its output.
 * The default implementation of this capability utilizes appropriate crypto functions based on a selected
 * algorithm and a secret key.
 * The key may be specified by a parameterized ComponentManager service. Default implementations are prohibited
 * from reading the key or displaying the value in order to prevent cryptographically inappropriate behavior.
 */
public interface CryptoService {
  /**
   * Smallest key length, in bytes, that wrap accepts per its contract.
   */
  public final static int MINIMUM_KEY_SIZE_BYTES = 16;

  byte[] getRawKey();

  /**
   * Use the provided custom provided raw byte array as key. Key byte array length must be greater than or
   * equal 16.
   * @param key
   * @return
   */
  CryptoService wrap(@Nonnull byte[] key);

  /**
   * Initialize the CryptoService with new secure random key.
   * <p>
   * If you need to provide your own random key, call the <a href="#wrap(byte[])">wrap()</a> method.
   * <p>
   * If you need to hardcode the key and seed, call the <a href="#deriveNewKey(String)">deriveNewKey()</a>.
   * <p>
   *
   * <strong>NOTE!!!</strong>
   *   To ensure deterministic behaviour make sure that you retrieve the key by calling <b>getRawKey()</b> method.
   *   You need to save it somewhere.
   *   For example, for Hashicorp it is enough to save just the seed, but for AWS generation of the key is non-deterministic,
   *   so you cannot provide it later as the seed.
   *   In that case you have to hardcode the key that you received from 'getRawKey()' and pass it as a seed later.
   * </p>
   * @return
   */
  CryptoService deriveNewKey();

  /**
   * Create a new SecretKeySpec instance off the seed's bytes
   */
  CryptoService deriveNewKey(@Nullable byte[] seed);

  /**
   * Create a new SecretKeySpec instance off the seed's ASCII bytes
   */
  CryptoService deriveNewKey(@Nullable String seed);

  /**
   * Maps the value to an index derived from the key; the result is meant to lie in the range 0 to
   * listSize - 1, so the same value and key pick the same list entry.
   */
  long computeHashedLookupIndex(@Nonnull BigDecimal bd, long listSize);

  long computeHashedLookupIndex(@Nonnull ByteBuffer bb, long listSize);

  long computeHashedLookupIndex(@Nonnull Date date, long listSize);

  long computeHashedLookupIndex(@Nonnull LocalDateTime date, long listSize);

  long computeHashedLookupIndex(@Nonnull String str, long listSize);

  /**
   * Reorders the given list in place; it takes no return value, so the caller's list is changed.
   */
  void shuffleList(@Nonnull List<?> listToProcess);

  /**
   * Variant of shuffleList; its name says no element should stay at its original position.
   */
  void shuffleListNoCollisions(@Nonnull List<?> listToProcess);
}

/*
 * Keyed SHA-256 service built on one key and one shared MessageDigest: it derives child keys, maps
 * values to an index below a modulus, and shuffles lists in a fixed way for each key. Each
 * operation resets the digest before use, so a result depends only on the key and the input. Index
 * lookups hash the key followed by the input. Shuffles seed java.util.Random from the hash of the
 * key alone.
 */
package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.provider.CryptoService;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.RandomAccess;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of CryptoService.
 */
public class CryptoServiceImpl implements CryptoService
{
    /** Default length for keys */
    public static final int KEY_LENGTH = 32;

    /**
     * SHA-256 gives 32-byte digests, so every key from deriveNewKey is 32 bytes long.
     */
    private static final String DEFAULT_HASH_ALGORITHM = "SHA-256";

    /**
     * The caller's array is kept as passed; only getRawKey hands out a copy.
     */
    private final byte[] key;
    /**
     * One digest object, reused and reset by every hashing method.
     */
    private MessageDigest messageDigest;

    /**
     * @param key a key. The best security of algorithms for which CryptoService is typically used are achieved when
     *            the key length is at least the digest size of the digest function used (e.g. 32 bytes for hash
     *            functions like SHA-256).
     */
    public CryptoServiceImpl(byte[] key)
    {
        this.key = key;
        initMessageDigest();
    }

    @Override
    public byte[] getRawKey()
    {
        // Returns a copy, so changes to it never reach this instance's key.
        return Arrays.copyOf(key, key.length);
    }

    @Override
    public CryptoService wrap(@Nonnull byte[] keyIn)
    {
        // wrap uses keyIn as the new key directly, with no derivation, after rejecting keys
        // shorter than MINIMUM_KEY_SIZE_BYTES.
        if (keyIn.length < MINIMUM_KEY_SIZE_BYTES)
        {
            throw new IllegalArgumentException("Key size must be at least 16 bytes");
        }
        return new CryptoServiceImpl(keyIn);
    }

    @Override
    public CryptoService deriveNewKey()
    {
        return deriveNewKey((byte[]) null);
    }

    @Override
    public CryptoService deriveNewKey(@Nullable byte[] salt)
    {
        // The reset clears any state left by an earlier call. The new key is SHA-256(salt followed
        // by key), or SHA-256(key) when salt is null.
        messageDigest.reset();
        if (salt != null)
        {
            messageDigest.update(salt);
        }
        byte[] newKey = messageDigest.digest(this.key);
        return new CryptoServiceImpl(newKey);
    }

    @Override
    public CryptoService deriveNewKey(@Nullable String salt)
    {
        // The salt is encoded as UTF-8. A null String stays null, so deriveNewKey((String) null)
        // gives the same key as deriveNewKey().
        return deriveNewKey(convertToBytes(salt));
    }

    @Override
    public final long computeHashedLookupIndex(@Nonnull BigDecimal input, long modulus)
    {
        // Numbers are hashed through toString, so 1.0 and 1.00 can give different indices.
        return computeSHA256LookupIndex(convertToBytes(input), modulus);
    }

    @Override
    public final long computeHashedLookupIndex(@Nonnull ByteBuffer input, long modulus)
    {
        return computeSHA256LookupIndex(convertToBytes(input), modulus);
    }

    @Override
    public final long computeHashedLookupIndex(@Nonnull Date input, long modulus)
    {
        // Date.toString uses the default time zone, so the same instant can give a different index
        // under another zone setting.
        return computeSHA256LookupIndex(convertToBytes(input), modulus);
    }

    @Override
    public final long computeHashedLookupIndex(@Nonnull LocalDateTime input, long modulus)
    {
        return computeSHA256LookupIndex(convertToBytes(input), modulus);
    }

    @Override
    public final long computeHashedLookupIndex(@Nonnull String input, long modulus)
    {
        return computeSHA256LookupIndex(convertToBytes(input), modulus);
    }

    private static byte[] convertToBytes(BigDecimal obj)
    {
        if (obj == null)
        {
            return null;
        }
        return convertToBytes(obj.toString());
    }

    private static byte[] convertToBytes(ByteBuffer obj)
    {
        if (obj == null)
        {
            return null;
        }
        // A backed buffer's whole array is returned without a copy. Otherwise limit bytes are read
        // from index 0 and the caller's position is restored afterwards.
        if (obj.hasArray())
        {
            return obj.array();
        }
        byte[] newBytes = new byte[obj.limit()];
        int savePosition = obj.position();
        obj.position(0);
        obj.get(newBytes);
        obj.position(savePosition);
        return newBytes;
    }

    private static byte[] convertToBytes(Date obj)
    {
        if (obj == null)
        {
            return null;
        }
        return convertToBytes(obj.toString());
    }

    private static byte[] convertToBytes(LocalDateTime obj)
    {
        if (obj == null)
        {
            return null;
        }
        return convertToBytes(obj.toString());
    }

    private static byte[] convertToBytes(String obj)
    {
        if (obj == null)
        {
            return null;
        }
        return obj.getBytes(StandardCharsets.UTF_8);
    }

    private synchronized void initMessageDigest()
    {
        if (this.messageDigest == null)
        {
            try
            {
                this.messageDigest = MessageDigest.getInstance(DEFAULT_HASH_ALGORITHM);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new RuntimeException(e);
            }
         }
    }

    private long computeSHA256LookupIndex(byte[] input, long modulus)
    {
        // The modulus must be at least 1; with a modulus of 1 every input maps to 0.
        if (modulus < 1L)
        {
            throw new IllegalArgumentException("modulus must be greater than 0");
        }
        messageDigest.reset();
        messageDigest.update(this.key);
        // The digest covers the key followed by the input bytes.
        byte[] hashBytes = messageDigest.digest(input);
        long hashLong = 0; // will be interpreted as unsigned 63 bit number, so always positive.
        int i;
        // Take the low 7 bytes whole and only the low 7 bits of the 8th, so the sign bit stays clear and
        // plain modular arithmetic can be used.
        for (i = 0; i<7; i++)
        {
            hashLong |= (((long)hashBytes[i]) & 0xFFL) << (i * 8);
        }
        // If the first eight digest bytes are 01 02 03 04 05 06 07 FF, they are read little-endian
        // with the last masked to 7F, giving 0x7F07060504030201, which is then reduced by the
        // modulus.
        hashLong |= (((long)hashBytes[i]) & 0x7FL) << (i * 8);
        return hashLong % modulus;
    }

    /**
     * Shuffles the supplied list in place, using a generator seeded from this service's key. The shuffle will
     * be entirely deterministic based on the key.
     * @param list a List
     */
    @Override
    public void shuffleList(@Nonnull List<?> list)
    {
        // A new generator is seeded on every call, so the same key and the same list size always
        // give the same permutation.
        Collections.shuffle(list, getSeededRng());
    }

    @Override
    public void shuffleListNoCollisions(@Nonnull List<?> list)
    {
        // Lists with fewer than two elements are returned unchanged.
        if (list.size() < 2)
        {
            return;
        }
        Random generator = getSeededRng();
        int size = list.size();
        if (list instanceof RandomAccess)
        {
            for (int i = size - 1; i > 0; i--)
            {
                // The index drawn from nextInt(i) is never i itself, which makes one single cycle,
                // so no element stays at its index; for [a, b] the only result is [b, a].
                swap(list, i, generator.nextInt(i));
            }
        }
        else
        {
            // Lists without fast random access are shuffled as an array, then written back in
            // order through a ListIterator.
            Object[] arr = list.toArray();
            for (int i = size - 1; i > 0; i--)
            {
                swap(arr, i, generator.nextInt(i));
            }
            ListIterator it = list.listIterator();
            for (Object elem : arr)
            {
                it.next();
                it.set(elem);
            }
        }
    }

    private static void swap(Object[] list, int a, int b)
    {
        Object t = list[a];
        list[a] = list[b];
        list[b] = t;
    }

    private static void swap(List<?> listIn, int a, int b)
    {
        List list = listIn;
        // List.set returns the old element, so this one line swaps the two positions.
        list.set(a, list.set(b, list.get(a)));
    }

    /*
     * Deterministic generator seeded from the first 8 bytes of the key's hash.
     */
    private synchronized Random getSeededRng()
    {
        // The seed comes from SHA-256 of the key alone, so it equals the first eight bytes of
        // deriveNewKey().getRawKey(), read little-endian.
        messageDigest.reset();
        byte[] seedBytes = messageDigest.digest(key);
        long newSeed = 0;
        for (int i = 0; i < 8; i++)
        {
            newSeed |= ((long)seedBytes[i] & 0xFF) << (i << 3);
        }
        return new Random(newSeed);
    }
}

package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts an issue's data as the distribution service encrypts it: AES in CBC mode with PKCS#5
 * padding, with the key and an IV, both hex. The archive is decrypted with the issue's
 * encryption_iv and checked against its source_size and source_hash (SHA-256, hex); the metadata
 * is decrypted with its encryption_source_iv.
 */
public class AesDataProcessor implements DataProcessor {

    private final Cipher mCipher;
    private final long mSourceSize;
    private final String mSourceHash;
    private final MessageDigest mDigest;
    private long mSize;

    /**
     * @param sourceSize the size of the decrypted data, or 0 for no check
     * @param sourceHash the SHA-256 of the decrypted data, or null for no check
     */
    public AesDataProcessor(String hexKey, String hexIv, long sourceSize, String sourceHash) {
        try {
            mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHex(hexKey), "AES"), new IvParameterSpec(fromHex(hexIv)));
            mDigest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid key or IV", e);
        }
        mSourceSize = sourceSize;
        mSourceHash = sourceHash;
    }

    @Override
    public byte[] processOnlyChunk(byte[] data) {
        byte[] head = processChunk(data, 0, data.length);
        byte[] tail = finish();
        byte[] result = new byte[head.length + tail.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }

    @Override
    public byte[] processChunk(byte[] data, int offset, int length) {
        return digest(mCipher.update(data, offset, length));
    }

    /**
     * @throws IllegalStateException when the data doesn't decrypt to what the issue describes
     */
    @Override
    public byte[] finish() {
        byte[] last;
        try {
            last = digest(mCipher.doFinal());
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed", e);
        }
        if (mSourceSize > 0 && mSize != mSourceSize) {
            throw new IllegalStateException("Decrypted " + mSize + " bytes, expected " + mSourceSize);
        }
        if (mSourceHash != null && !mSourceHash.equalsIgnoreCase(toHex(mDigest.digest()))) {
            throw new IllegalStateException("Decrypted data doesn't match its hash");
        }
        return last;
    }

    private byte[] digest(byte[] bytes) {
        if (bytes == null) {
            return new byte[0];
        }
        mDigest.update(bytes);
        mSize += bytes.length;
        return bytes;
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}

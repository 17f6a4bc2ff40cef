package io.hypersistence.optimizer.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * <code>CryptoUtils</code> - Crypto Utils
 */
public final class CryptoUtils {

    static final int KEY_SIZE = 2048;
    static final String ALGORITHM = "RSA";

    private static final String MODE_OF_OPERATION = "ECB";
    private static final String PADDING_SCHEME = "PKCS1Padding";
    private static final String ENCODING = "UTF-8";

    private CryptoUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }

    /**
     * Gets the {@link PrivateKey} for the given bytes
     *
     * @param bytes The key bytes
     *
     * @return The private key
     */
    static PrivateKey getPrivateKey(byte[] bytes) {
        // Any failure, including malformed PKCS#8 bytes or a missing RSA provider, is rethrown
        // unchecked as IllegalStateException.
        try {
            return KeyFactory
                .getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(bytes));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Gets the {@link PublicKey} for the given bytes
     *
     * @param bytes The key bytes
     *
     * @return The public key
     */
    public static PublicKey getPublicKey(byte[] bytes) {
        // Malformed X.509 bytes end up as an unchecked IllegalStateException, so callers need no
        // checked-exception handling.
        try {
            return KeyFactory
                .getInstance(ALGORITHM).
                    generatePublic(new X509EncodedKeySpec(bytes));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Encrypts the given message using the provided private key
     *
     * @param privateKey private key of the sender to which the public key is there with receiver
     * @param message message to be encrypted
     *
     * @return Encrypted bytes
     */
    static byte[] encrypt(PrivateKey privateKey, String message) {
        try {
            Cipher cipher = getCipher();
            // The private key encrypts and the public key decrypts, so decrypt only recovers
            // messages made with the matching private key.
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            // With PKCS#1 padding one RSA block holds at most the key length in bytes minus 11,
            // e.g. 2048 bits: 256 - 11 = 245 UTF-8 bytes; longer messages fail in doFinal.
            cipher.update(message.getBytes(ENCODING));
            return cipher.doFinal();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts the message from the sender using his public key
     *
     * @param publicKey public key of the sender
     * @param encrypted message from the sender
     *
     * @return decrypted message
     */
    public static String decrypt(PublicKey publicKey, byte[] encrypted) {
        try {
            Cipher cipher = getCipher();
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            cipher.update(encrypted);
            // Decodes with the same UTF-8 charset that encrypt uses to encode.
            return new String(cipher.doFinal(), ENCODING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the {@code Cipher} used by {@link #encrypt(PrivateKey, String)} and
     * {@link #decrypt(PublicKey, byte[])} methods
     *
     * @return The cipher to use
     */
    private static Cipher getCipher() {
        try {
            // Builds "RSA/ECB/PKCS1Padding". Each call gets a new Cipher, since a Cipher keeps
            // state between init and doFinal.
            return Cipher.getInstance(
                String.format("%s/%s/%s", ALGORITHM, MODE_OF_OPERATION, PADDING_SCHEME)
            );
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

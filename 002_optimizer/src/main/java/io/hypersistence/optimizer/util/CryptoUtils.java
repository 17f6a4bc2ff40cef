package io.hypersistence.optimizer.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * <p>
 * Internal utility class used for RSA encryption and decryption.
 * </p>
 */
public final class CryptoUtils {

    /**
     * <p>
     * Key size used for encrypting the message.
     * </p>
     */
    static final int KEY_SIZE = 2048;

    /**
     * <p>
     * The algorithm of the generating the key pairs.
     * </p>
     */
    static String ALGORITHM = "RSA";

    /**
     * <p>
     * Operation used for encryption/decryption.
     * </p>
     */
    private static String MODE_OF_OPERATION = "ECB";

    /**
     * <p>
     * Padding scheme used for encryption/decryption.
     * </p>
     */
    private static String PADDING_SCHEME = "PKCS1Padding";

    /**
     * <p>
     * Encoding of the message.
     * </p>
     */
    private static String ENCODING = "UTF-8";

    private CryptoUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }

    /**
     * <p>
     * Return PrivateKey instance.
     * </p>
     *
     * @param base64PrivateKey PKCS#8 encoded private key
     * @return private key instance
     */
    static PrivateKey getPrivateKey(byte[] base64PrivateKey) {
        // Any algorithm lookup or key-format failure, such as bytes that are not PKCS#8, surfaces
        // as an unchecked IllegalStateException.
        try {

            return KeyFactory.getInstance(ALGORITHM)
                    .generatePrivate(new PKCS8EncodedKeySpec(base64PrivateKey));

        } catch (Exception ex) {

            throw new IllegalStateException(ex);
        }
    }

    /**
     * <p>
     * Generate X509EncodedKeySpec from public key and return as {@link PublicKey} instance.
     * </p>
     *
     * @param base64PublicKey X.509 encoded public key
     * @return public key instance
     */
    public static PublicKey getPublicKey(byte[] base64PublicKey) {
        try {

            return KeyFactory.getInstance(ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(base64PublicKey));

        } catch (Exception ex) {

            throw new IllegalStateException(ex);
        }
    }

    /**
     * <p>
     * Encrypt string with private key, and return the encrypted bytes.
     * </p>
     *
     * @param privateKey private key instance
     * @param message    secret message as plain text
     * @return encrypted bytes
     */
    static byte[] encrypt(PrivateKey privateKey, String message) {
        try {

            // A fresh Cipher per call keeps these static methods usable from several threads,
            // since a Cipher instance holds state.
            Cipher cipher = getCipher();
            // Encrypting with the private key means only the matching public key, through decrypt,
            // recovers the text.
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            // With PKCS1Padding and a 2048-bit key, the UTF-8 message may be at most 256 - 11 =
            // 245 bytes; update only buffers it and doFinal returns the single encrypted block.
            cipher.update(
                message.getBytes(ENCODING)
            );

            return cipher.doFinal();

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * <p>
     * Decrypt string with public key, and return plain text.
     * </p>
     *
     * @param publicKey public key instance
     * @param message   byte array of message
     * @return decrypted message
     */
    public static String decrypt(PublicKey publicKey, byte[] message) {
        try {

            Cipher cipher = getCipher();
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            cipher.update(message);

            byte[] decrypted = cipher.doFinal();

            // Decoded with the same UTF-8 encoding that encrypt uses for the message bytes.
            return new String(decrypted, ENCODING);

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * <p>
     * Return cipher instance.
     * </p>
     *
     * @return cipher instance
     */
    private static Cipher getCipher() {

        try {

            // Yields the transformation "RSA/ECB/PKCS1Padding"; any failure here becomes an
            // IllegalStateException.
            return Cipher
                    .getInstance(String.format("%s/%s/%s", ALGORITHM, MODE_OF_OPERATION, PADDING_SCHEME));

        } catch (Exception e) {

            throw new IllegalStateException(e);
        }
    }
}

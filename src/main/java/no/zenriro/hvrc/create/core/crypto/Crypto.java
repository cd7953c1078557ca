package no.zenriro.hvrc.create.core.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text stored in the preferences file, such as the server password, with a key derived
 * from a user name. The text is sealed with AES-GCM: what one user name encrypted only that user
 * name decrypts; any other name, or altered text, fails with a SecurityException.
 */
public class Crypto {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final byte[] SALT = "no.zenriro.hvrc.create.preferences".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 65536;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;

    /**
     * @param user the user name the key is derived from
     * @throws SecurityException if the key cannot be derived
     */
    public Crypto(String user) {
        try {
            PBEKeySpec spec = new PBEKeySpec(user.toCharArray(), SALT, ITERATIONS, 128);
            byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            key = new SecretKeySpec(bytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Cannot derive key", e);
        }
    }

    /**
     * @return the Base64 text of a random IV followed by the sealed text
     */
    public String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Encryption failed", e);
        }
    }

    /**
     * @throws SecurityException if the text was not encrypted with this user's key
     */
    public String decrypt(String encrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            if (data.length <= IV_LENGTH) {
                throw new SecurityException("Not an encrypted text");
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurityException("Decryption failed", e);
        }
    }
}

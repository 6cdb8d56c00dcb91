package oracle.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the database package wwsso_api_private of a password store schema: encrypt and
 * decrypt a value with the store's key. AES-128/CBC, keyed by the first 16 bytes of the SHA-256
 * of the key text, with a random IV; the result is the Base64 of IV and cipher text. Null gives
 * null. The schema file makes both H2 aliases (schema.WWSSO_API_PRIVATE_ENCRYPT/_DECRYPT) in each
 * store schema; OracleDriver rewrites schema.wwsso_api_private.encrypt(...) calls to them.
 */
public class WwssoApiPrivate
{
  private static final int IV_LENGTH = 16;

  public static String encrypt(String value, String key) throws GeneralSecurityException
  {
    if (value == null)
    {
      return null;
    }
    byte[] iv = new byte[IV_LENGTH];
    new SecureRandom().nextBytes(iv);
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv)
        .doFinal(value.getBytes(StandardCharsets.UTF_8));
    byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
    System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
    return Base64.getEncoder().encodeToString(result);
  }

  public static String decrypt(String value, String key) throws GeneralSecurityException
  {
    if (value == null)
    {
      return null;
    }
    byte[] data = Base64.getDecoder().decode(value);
    byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH))
        .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    return new String(decrypted, StandardCharsets.UTF_8);
  }

  private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException
  {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(iv));
    return cipher;
  }
}

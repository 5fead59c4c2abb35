/*
 * Decrypts a hex string using AES in ECB mode with a 16-byte key, taken as the MD5 digest of a
 * seed string, and returns the plaintext decoded as UTF-8.
 */
package com.bradaria.motupai.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * @ClassName: AESEncryptor
 * @Description: AES 解密；密钥取 seed 的 MD5，密文为十六进制字符串
 */
public class AESEncryptor {

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(toByte(encrypted)), "UTF-8");
    }

    private static byte[] toByte(String hex) {
        // Each pair of hex digits makes one byte, so "ff" becomes (byte) 255 = -1. An odd final
        // digit is dropped, and a pair that is not hex throws NumberFormatException.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}

/*
 * Encrypts and decrypts relay packets with AES-GCM under a session key given as Base64url text,
 * and signs pairing requests with HMAC-SHA256 keyed from the same key.
 */
package com.fendetra.remotedesktop.app;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SessionCrypto
{
    private final byte[] key;
    private final SecureRandom random = new SecureRandom();

    public SessionCrypto(String encodedKey)
    {
        if (encodedKey == null || encodedKey.trim().isEmpty())
            throw new IllegalArgumentException("Remote session key is missing.");
        // The URL-safe decoder throws IllegalArgumentException on characters outside its alphabet;
        // the decoded key must then be exactly 32 bytes.
        key = Base64.getUrlDecoder().decode(encodedKey);
        if (key.length != 32) throw new IllegalArgumentException("Remote session key is invalid.");
    }

    // Packet layout: 12-byte nonce followed by the GCM ciphertext and tag.
    public byte[] encrypt(byte[] plain) throws Exception
    {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Only the first 16 of the 32 key bytes are used, giving AES-128; decrypt derives its key
        // the same way so the two match.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"), new GCMParameterSpec(128, nonce));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] packet = new byte[nonce.length + encrypted.length];
        System.arraycopy(nonce, 0, packet, 0, nonce.length);
        System.arraycopy(encrypted, 0, packet, nonce.length, encrypted.length);
        return packet;
    }

    public byte[] decrypt(byte[] packet) throws Exception
    {
        // 28 is the 12 nonce bytes plus the 16-byte tag, the size of a packet with empty
        // plaintext; doFinal throws if the tag does not verify.
        if (packet == null || packet.length < 28) throw new IllegalArgumentException("Encrypted relay packet is invalid.");
        byte[] nonce = Arrays.copyOfRange(packet, 0, 12);
        byte[] encrypted = Arrays.copyOfRange(packet, 12, packet.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(encrypted);
    }

    public String sign(String accessKey, String remoteId, String pairingCode) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the UTF-8 bytes of the unpadded Base64url text of all 32 key bytes, 43
        // characters, not the raw key bytes.
        mac.init(new SecretKeySpec(new String(Base64.getUrlEncoder().withoutPadding().encode(key), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Signs "accessKey|digits|pairingCode" and returns 64 lowercase hex characters.
        return toHex(mac.doFinal((accessKey + "|" + RemoteServerClient.digitsOnly(remoteId) + "|" + pairingCode).getBytes(StandardCharsets.UTF_8)));
    }

    private String toHex(byte[] bytes)
    {
        StringBuilder b = new StringBuilder(bytes.length * 2);
        // Masking with 255 keeps negative bytes positive, so -1 prints as ff.
        for (byte value : bytes) b.append(String.format("%02x", value & 255));
        return b.toString();
    }
}

/*
 * Produces six-digit codes from 000000 to 999999, zero-padded, so 42 becomes 000042.
 */
package com.fendetra.remotedesktop.app;

import java.security.SecureRandom;

public class PairingCodeGenerator
{
    private final SecureRandom random = new SecureRandom();

    public String generateCode()
    {
        int value = random.nextInt(1000000);
        return String.format("%06d", value);
    }
}

/*
 * Generates time-based one-time passwords from a spec of the form
 * TOTP:mode:secret:epoch:timeStep:digits. The counter is the whole number of time steps since
 * epoch, measured in seconds from the replaceable timeProvider. It is encoded as 8 big-endian
 * bytes and hashed through HmacOtp.computeOtp with HmacSHA1, HmacSHA256 or HmacSHA512, chosen by
 * mode. getProgress reports how far the current step has run, and toString writes the spec back in
 * the form parse reads.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class Totp extends HmacOtp
{
    private String mode, secret;
    private Long epoch;
    private Integer timeStep, digits;

    public static interface TimeProvider
    {
        long now();
    }
    
    /**
     * Public and replaceable. The default returns whole seconds since the Unix epoch, truncated
     * from milliseconds.
     */
    public TimeProvider timeProvider = new TimeProvider()
    {
        public long now()
        {
            return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        }
    };

    /**
     * Requires exactly six colon-separated parts, with the literal prefix TOTP and no part empty.
     * split drops trailing empty parts, so "TOTP:1:ab:0:30:" fails the count check. This path does
     * not check the secret's hex form or length. A non-numeric epoch, step or length throws
     * NumberFormatException.
     */
    public static Totp parse(String spec, boolean checkSecret)
    {
        if (spec == null || spec.equals(""))
            throw new IllegalArgumentException("TOTP spec must not be empty or null");
        
        String []segments = spec.split(":");
        
        if (segments.length != 6)
            throw new IllegalArgumentException("Invalid number of tokens in TOTP spec: " + spec);
        if (!"TOTP".equals(segments[0]))
            throw new IllegalArgumentException("Invalid prefix: " + segments[0]);        
        
        if (segments[1] == null || segments[1].equals(""))
            throw new IllegalArgumentException("Missing or empty mode");
        if (segments[2] == null || segments[2].equals(""))
            throw new IllegalArgumentException("Missing or empty secret");
        if (segments[3] == null || segments[3].equals(""))
            throw new IllegalArgumentException("Missing or empty epoch");
        if (segments[4] == null || segments[4].equals(""))
            throw new IllegalArgumentException("Missing or empty time step");
        if (segments[5] == null || segments[5].equals(""))
            throw new IllegalArgumentException("Missing or empty length");
        
        return new Totp(segments[1], segments[2], new Long(segments[3]), new Integer(segments[4]), new Integer(segments[5]), false);
    }
    
    public Totp()
    {
        // The defaults are mode 1, a secret from randomHex(160), epoch 0, 30-second steps and 6
        // digits, and they go through the checking constructor.
        this("1", new CodecUtils().randomHex(160), 0L, 30, 6); // Defaults
    }
    
    private Totp(String mode, String secret, Long epoch, Integer timeStep, Integer digits)
    {
        this(mode, secret, epoch, timeStep, digits, true);
    }
    
    private Totp(String mode, String secret, Long epoch, Integer timeStep, Integer digits, boolean checkSecret)
    {        
        if (checkSecret)
        {
            Totp.validateHex(secret);

            // Enforce a minimum secret length per mode
            int minSecretBits = 80;
            // Mode 1 needs 80 bits, 256 needs 256 and 512 needs 512. For example, a 40-hex-digit
            // secret is 20 bytes, or 160 bits, so it passes only in mode 1.
            if (mode.equals("256"))
                minSecretBits = 256;
            else if (mode.equals("512"))
                minSecretBits = 512;

            // Two hex digits per byte, eight bits per byte
            if ((secret.length() / 2) << 3 < minSecretBits)
                throw new IllegalArgumentException(String.format("Invalid secret: must be at least %d bits in mode %s", minSecretBits, mode));
            
            this.secret = secret;
        }
        else
        {
           this.secret = secret; 
        }

        if (mode == null || mode.trim().equals(""))
            throw new IllegalArgumentException("Invalid mode: must not be empty or null");
        // Only 1, 256 and 512 are accepted; generate turns each into the HMAC name suffix, such as
        // HmacSHA256.
        if (!mode.equals("1") && !mode.equals("256") && !mode.equals("512"))
            throw new IllegalArgumentException("Invalid mode: " + mode);
        
        this.mode = mode;
        this.epoch = epoch;

        // A step of zero or less is rejected, which also keeps generate and getProgress from
        // dividing by zero.
        if (timeStep <= 0)
            throw new IllegalArgumentException("Invalid step: must be > 0");
        
        this.timeStep = timeStep;

        // The digit count must be 1 to 8.
        if (digits <= 0 || digits > 8)
            throw new IllegalArgumentException("Invalid step: must be in range 1 ... 8");
        
        this.digits = digits;
    }
    
    public String generate()
    {
        try
        {
            long counter = getCurrentTime();
            // For example, now 95, epoch 0 and step 30 give counter 3, and the counter changes
            // only every 30 seconds.
            counter = (counter - epoch) / timeStep;
            byte[] secretBytes = CodecUtils.hexToBytes(secret);
            byte[] data = longToBytes(counter, 8);
            return computeOtp(secretBytes, data, digits, -1, "HmacSHA" + mode);
        }
        catch (Exception ex)
        {
            // Any failure, including bad hex in a secret that parse did not check, becomes an
            // unchecked exception with the original as its cause.
            throw new RuntimeException("Failed to create OTP using TOTP", ex);
        }
    }
    
    public float getProgress()
    {
        // For example, now 95, epoch 0 and step 30 give 5 / 30, about 0.17 of the current step
        // used.
        return (float)((getCurrentTime() - epoch) % timeStep) / timeStep;
    }

    @Override
    public String toString()
    {
        return String.format("%s:%s:%s:%d:%d:%d", "TOTP", mode, secret, epoch, timeStep, digits);
    }

    private static void validateHex(String secret)
    {
        CodecUtils.checkHex(secret);
        // A lone "0" is accepted despite its odd length. Any other odd-length string, such as
        // "abc", is rejected.
        if (!"0".equals(secret) && secret.length() % 2 != 0) // "0" is allowed
            throw new FormattedException("Invalid hexadecimal string: %s (length must be a multiple of 2)", secret);
    }

    private long getCurrentTime()
    {
        return timeProvider.now();
    }

}

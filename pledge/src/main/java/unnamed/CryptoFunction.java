/*
 * Parses an HOTP crypto function spec into a hash algorithm and a digit count, and toString writes
 * the same spec form back out.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
    Cryptographic algorithm used by the hash function.
 */
public final class CryptoFunction
{
	/**
	 * Accepts only SHA1, SHA256 or SHA512 and a digit count of 0, 4 to 9, or 10. For example,
	 * HOTP-SHA256-8 gives group 1 SHA256 and group 2 8, while HOTP-SHA1-3 fails to match.
	 */
	private static final Pattern pattern = Pattern.compile("HOTP-(SHA1|SHA256|SHA512)-(0|[4-9]|10)");

	private static HashAlgorithm defaultAlgorithm = HashAlgorithm.SHA1;
	
	private HashAlgorithm algorithm = defaultAlgorithm;
	private int digits = 6;
	
	public static CryptoFunction parse(String spec)
	{
		// A null or empty spec is rejected before matching, with its own message.
		if (spec == null || spec.equals(""))
			throw new FormattedException("CryptoFunction must not be empty or null");

		Matcher matcher = pattern.matcher(spec);
		if (!matcher.matches())
			throw new FormattedException("Invalid CryptoFunction: %s", spec);
		CryptoFunction c = new CryptoFunction();
		c.algorithm = HashAlgorithm.valueOf(matcher.group(1));
		c.digits = Integer.parseInt(matcher.group(2));
		return c;
	}
	
	@Override
	public String toString()
	{
		return String.format("HOTP-%s-%d", algorithm, digits); 
	}
	
	public HashAlgorithm getAlgorithm()
	{
		return algorithm;
	}
	
	public int getDigits()
	{
		return digits;
	}
}

/*
 * Produces OCRA responses from a parsed OcraTokenSpec. The spec's key bytes and binary data input
 * go to HmacOtp.computeOtp, together with the suite's digit count and HMAC algorithm name. Each
 * successful response then advances the spec's counter.
 */
package unnamed;

/**
    OCRA challenge-response generator.
 */
public final class OcraGenerator extends HmacOtp
{	
	private OcraTokenSpec spec;
	
	public static OcraGenerator parse(String spec)
	{
		return new OcraGenerator(OcraTokenSpec.parse(spec));
	}
	
	private OcraGenerator(OcraTokenSpec spec)
	{
		this.spec = spec;
	}
	
	public String generate()
	{
		String response = computeOcra(spec);
		// The counter advances only after a successful computation, so a failure leaves it
		// unchanged.
		spec.incrementCounter();
		return response;
	}
	
	@Override
	public String toString()
	{
	
		return spec.toString();
	}
	
	public OcraTokenSpec getSpec()
	{
		// Returns the live spec, so changes made through it affect later responses.
		return spec;
	}
	
	private String computeOcra(OcraTokenSpec spec)
	{
		try
		{
			OcraSuite suite = spec.getSuite();
			return super.computeOtp(spec.getKeyBytes(), spec.toBinary(),
					suite.getCryptoFunction().getDigits(), -1,
					suite.getCryptoFunction().getAlgorithm().getHmacName());
		}
		catch (Exception ex)
		{
			// Any failure is rethrown unchecked, with the original exception kept as the cause and
			// its message in the text.
			throw new FormattedException("Failed to generate OCRA: %s", ex, ex.getMessage());
		}
	}
}

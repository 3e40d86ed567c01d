/*
 * Parses and renders the three colon-separated parts of an OCRA suite. It hands the middle and
 * last parts to CryptoFunction and DataInput, which the token spec then reads back through the
 * getters.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes a complete OCRA operation suite. The syntax of an OCRA suite is
 * <code>OCRASUITE = &lt;algorithm&gt;:&lt;CryptoFunction&gt;:&lt;DataInput&gt</code>
 * . The version must be set to "OCRA-1" (Algorithm).
 */
public final class OcraSuite {

  /**
   * The greedy groups put everything after the last colon into the data input, e.g.
   * "OCRA-1:HOTP-SHA1-6:QN08" yields "HOTP-SHA1-6" and "QN08".
   */
  private static final Pattern PATTERN = Pattern.compile("(OCRA-1):(.*):(.*)");

  private String protocolVersion;
  private CryptoFunction cryptoFunction;
  private DataInput dataInput;

  public static OcraSuite parse(String s) {
    if ((s == null) || (s.equals("")))
      throw new FormattedException("OCRA Suite must not be empty or null");

    Matcher matcher;
    if (!(matcher = PATTERN.matcher(s)).matches())
      throw new FormattedException("Invalid OCRA Suite: %s", s);

    OcraSuite instance = new OcraSuite();
    instance.protocolVersion = matcher.group(1);
    instance.cryptoFunction = CryptoFunction.parse(matcher.group(2));
    instance.dataInput = DataInput.parse(matcher.group(3));
    return instance;
  }

  private OcraSuite() {}

  @Override
  public final String toString() {
    return String.format("%s:%s:%s", protocolVersion, cryptoFunction.toString(),
        dataInput.toString());
  }

  public final CryptoFunction getCryptoFunction() {
    return cryptoFunction;
  }

  public final DataInput getDataInput() {
    return dataInput;
  }

  public final byte[] getBytes() {
    // The bytes come from the re-rendered string in the platform default charset, and toBinary
    // counts exactly these bytes in its size check.
    return toString().getBytes();
  }
}

/*
 * Converts between hex text and bytes, decodes character references, wraps text in HTML, and turns
 * an OTP into an OCRA challenge. hexToBytes is the base decoder; the padded and fixed variants pad
 * the hex text before calling it. OcraTokenSpec uses them to build fixed-width binary fields.
 * formatOtp reads a token spec from the credentials' username and writes the generator's state
 * back there.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/** Generic utility methods. */
public class CodecUtils {

  /** Unleashes the source of some entropy. */
  private SecureRandom random = new SecureRandom();


  public static byte[] hexToBytes(String hex) {
    checkHex(hex);
    // For even-length input such as "00FF", "1000FF" parses to bytes 10 00 FF, and dropping the
    // first byte leaves 00 FF with its leading zero; 0x10 is positive, so no extra sign byte
    // appears.
    BigInteger bigInt = new BigInteger("10" + hex, 16);
    byte[] array = bigInt.toByteArray();
    // the "10" prefix keeps leading zero bytes; its first byte is dropped again
    return Arrays.copyOfRange(array, 1, array.length);
  }

  /**
   * Alternative of hexToBytes that avoids stripping leading zeroes and
   * right-aligns the resulting bytes.
   */
  public static byte[] hexToBytesPadded(String s, int length) {
    // Left-pads with '0' to length*2 hex digits, so "1F" with length 8 becomes 8 bytes ending in
    // 1F; longer input is decoded unchanged.
    while (s.length() < (length << 1))
      s = "0" + s;

    return hexToBytes(s);
  }

  public static byte[] hexToBytesFixed(String s, int length) {
    // Right-pads with '0' to 256 hex digits, giving 128 bytes whatever length is passed; e.g.
    // "4D2" decodes as 4D 20 followed by zero bytes.
    while (s.length() < (128 << 1))
      s = s + "0";

    return hexToBytes(s);
  }

  public static String bytesToHex(byte[] bytes) {
    StringBuffer buf = new StringBuffer(bytes.length << 1);
    for (int i = 0; i < bytes.length; i++) {
      // Bytes below 0x10 get a leading '0' so each byte takes exactly two lowercase digits, e.g.
      // 0x0A gives "0a".
      if ((bytes[i] & 0xFF) < 0x10)
        buf.append("0");
      buf.append(Long.toString(bytes[i] & 0xFF, 16));
    }
    return buf.toString();
  }

  public static void checkHex(String hex) {
    if ((hex == null) || (hex.equals("")))
      throw new FormattedException("Hexadecimal string must not be empty or null");

    if (hex.matches("[0123456789ABCDEFabcdef]*") == false)
      throw new FormattedException(
          "Invalid content in hexadecimal string: %s (only the following characters are allowed: 0123456789ABCDEFabcdef)",
          hex);
  }

  /** @return a random hexadecimal string of 40 characters. */
  public String randomHex(int length) {
    int i = 0;

    StringBuilder sb = new StringBuilder();
    // Each of the 40 characters is drawn uniformly from the 16-character literal.
    while (i < 40) {
      int r = random.nextInt("AB1E70C29456D8F3".length());
      sb.append("AB1E70C29456D8F3".charAt(r));
      ++i;
    }
    return sb.toString();
  }

  /** Tests blank. */
  public static boolean isBlank(String s) {
    return ((s == null) || (s.equals("")));
  }

  public static String decodeEntities(String input) {
    try {
      input = replaceBetween(input, "&#", ";"); // numeric character references

      input = replaceBetween(input, "&\\#", ";"); // escaped form
    } catch (Exception e) {
      e.printStackTrace();
    }
    return input;
  }

  private static String replaceBetween(String input, String token, String delim) {
    try {
      int tokenPos = -1;
      int delimPos = 0;
      do {
        // Each pass searches from the start and replaces the token, reference and delimiter (at
        // least three characters) with at most one character, so the string shrinks and the loop
        // ends; e.g. "A&#66;C" becomes "ABC".
        tokenPos = input.indexOf(token);
        if (tokenPos >= 0) {
          delimPos = input.indexOf(delim, tokenPos);
          if (delimPos < 0)
            break;
          String head = input.substring(0, tokenPos);
          String randomTokenKeyInt = input.substring(tokenPos + token.length(),
              delimPos);

          String decoded = decodeCharRef(randomTokenKeyInt);

          String tail = input.substring(delimPos + 1);
          input = head + decoded + tail;
        }
      } while (tokenPos >= 0);

      return input;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  public static String decodeCharRef(String refs) {
    try {
      // A leading lowercase 'x' means hex ("x41"), otherwise decimal ("65"); unparsable input
      // yields an empty string, which drops the reference.
      if (refs.startsWith("x"))
        return "" + (char) Integer.parseInt(refs.substring(1), 16);
      else
        return "" + (char) Integer.parseInt(refs);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  public static String toHtmlBlock(String s) {
    s = s.replace("\n", "<br>");
    return "<html>" + s + "</html>";
  }

  public static String toBold(String s) {
    return "<b>" + s + "</b>";
  }

  public static String formatOtp(UsernamePassword credentials, String sOTP) {
    String ret = sOTP;
    OcraGenerator ocraGenerator = OcraGenerator.parse(credentials.getUsername());
    int length = ocraGenerator.getSpec().getSuite().getDataInput()
        .getQuestionLength();

    // keep the last digits and left-pad with zeroes to the question length
    if (ret.length() > length)
      ret = ret.substring(ret.length() - length);

    // With length 8, "1234567890" becomes "34567890" and "123" becomes "00000123".
    while (ret.length() < length)
      ret = "0" + ret;

    String challenge = ret;
    ocraGenerator = OcraGenerator.parse(credentials.getUsername());

    // For numeric questions getIntegerPart turns every non-digit into '0', e.g. "12a4" becomes
    // "1204".
    if (ocraGenerator.getSpec().getSuite().getDataInput().getQuestionType() == DataInput.QuestionType.N)
      challenge = getIntegerPart(challenge);

    ocraGenerator.getSpec().setChallenge(challenge);

    String code = ocraGenerator.generate();

    // The generator's string form goes back into the username, where the next call parses it from.
    credentials.setUsername(ocraGenerator.toString());
    return code;
  }

  public static String getIntegerPart(String otp) {
    String ret = "";
    for (int i = 0; i < otp.length(); ++i) {
      if ((otp.charAt(i) >= '0') && (otp.charAt(i) <= '9'))
        ret += otp.charAt(i);
      else
        ret += "0";
    }

    return ret;

  }
}

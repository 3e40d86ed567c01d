/*
 * Holds one OCRA token: a parsed suite plus key, counter, challenge, password, session and
 * timestamp strings, read from and written back to the form OCRA:[suite]:K:C:Q:P:S:T. parse builds
 * the suite first because every validator checks fields against the suite's DataInput flags, types
 * and lengths. setChallenge and incrementCounter change the state between uses. toBinary
 * revalidates everything, then lays out the suite bytes, a zero byte and fixed-width C, Q, P, S
 * and T blocks. It checks the total against the size the suite implies.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OCRA Token Specifications. Syntax:
 *
 * <code>Syntax OCRA:[OCRASUITE]:K:C:Q:P:S:T</code>
 */
public final class OcraTokenSpec {

  /** The format is OCRA:[suite]:K:C:Q:P:S:T. */
  private static final Pattern TOKEN_PATTERN =
      Pattern
          .compile("OCRA:\\[(OCRA-1:(?:.+):(?:.+))\\]:(.*):(.*):(.*):(.*):(.*):(.*)");

  private OcraSuite suite;
  private String key;
  private String counter;
  private String challenge;
  private String password;
  private String sessionInfo;
  private String timeStamp;

  /**
   * Empty fields stay null; counter, password, session and timestamp values are checked only when
   * the suite sets the flag for them.
   */
  public static OcraTokenSpec parse(String s) {
    Matcher matcher;
    if ((matcher = TOKEN_PATTERN.matcher(s)).matches() == false)
      throw new FormattedException("Invalid OCRA Token Specification: %s", s);

    // The suite must exist before any validator runs, since each one reads suite.getDataInput().
    OcraTokenSpec instance = new OcraTokenSpec(matcher.group(1));

    if (!CodecUtils.isBlank(matcher.group(2))) {
      String key = matcher.group(2);
      try {
        instance.validateKey(key);
        instance.key = key;
      } catch (Exception e) {
        throw new FormattedException("Invalid key: %s", e, e.getMessage());
      }
    }

    if (!CodecUtils.isBlank(matcher.group(3))) {
      String counter = matcher.group(3);
      instance.validateCounter(counter);
      instance.counter = counter;
    }

    if (!CodecUtils.isBlank(matcher.group(4))) {
      // Goes through setChallenge, so the same type and length checks apply as for a later call.
      instance.setChallenge(matcher.group(4));
    }

    if (!CodecUtils.isBlank(matcher.group(5))) {
      String password = matcher.group(5);
      instance.validatePassword(password);
      instance.password = password;
    }

    if (!CodecUtils.isBlank(matcher.group(6))) {
      String sesInfo = matcher.group(6);
      instance.validateSessionInfo(sesInfo);
      instance.sessionInfo = sesInfo;
    }

    if (!CodecUtils.isBlank(matcher.group(7))) {
      String timeStamp = matcher.group(7);
      instance.validateTimeStamp(timeStamp);
      instance.timeStamp = timeStamp;
    }

    return instance;
  }

  /** Private constructor to prevent instantiation. */
  private OcraTokenSpec() {}

  /** Private constructor. */
  private OcraTokenSpec(String suite) {
    this.suite = OcraSuite.parse(suite);
  }

  public final byte[] toBinary() {
    // Validate data before processing
    try {
      if (suite == null)
        throw new FormattedException("OCRA Suite must not be null");
      // Fields that parse left null fail here when the suite requires them, and the challenge is
      // required in every suite, so setChallenge or a Q field must come before toBinary.
      validateKey(key);
      validateCounter(counter);
      validateChallenge(challenge);
      validatePassword(password);
      validateSessionInfo(sessionInfo);
      validateTimeStamp(timeStamp);
    } catch (Exception e) {
      throw new FormattedException("Invalid OCRA Token Specification: %s", e,
          e.getMessage());
    }

    // Convert to binary and store in buffer
    try {
      // Fields are appended in the order suite, separator, C, Q, P, S, T; a flagged counter is its
      // decimal value as hex left-padded to 8 bytes, e.g. "255" gives 00 00 00 00 00 00 00 FF, and
      // a flagged timestamp is likewise left-padded to 8 bytes.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      buffer.write(suite.getBytes()); // suite
      // A single 0x00 byte separates the suite text from the data fields, and the size check
      // counts it.
      buffer.write(0);

      // counter (C)
      if (suite.getDataInput().getCounterFlag())
        buffer.write(counter != null ? CodecUtils.hexToBytesPadded(
            toHexUpperCase(new BigInteger(counter, 10)), 8) : null);

      // challenge question (Q)
      if (challenge != null) {
        // Q is always 128 bytes, right-padded with zeros: type A writes the ASCII bytes, N
        // converts the decimal value to hex first (e.g. "1234" gives "4D2" and then 4D 20 00 …),
        // and H decodes the hex as given.
        if (suite.getDataInput().getQuestionType() == DataInput.QuestionType.A)
          // zero pad-right
          buffer.write(CodecUtils.hexToBytesFixed(
              CodecUtils.bytesToHex(challenge.getBytes()), 128));
        else if (suite.getDataInput().getQuestionType() == DataInput.QuestionType.N)
          buffer.write(CodecUtils.hexToBytesFixed(
              toHexUpperCase(new BigInteger(challenge, 10)), 128));
        else if (suite.getDataInput().getQuestionType() == DataInput.QuestionType.H)
          buffer.write(CodecUtils.hexToBytesFixed(challenge, 128));
        else
          throw new FormattedException("Invalid challenge question (Q) format: %s",
              suite.getDataInput().getQuestionType());
      } else
        buffer.write(null);

      // password (P)
      if (suite.getDataInput().getPasswordFlag()) {
        if (password != null) {
          byte[] b;
          // The password hex is left-padded to the digest size of the data input's hash;
          // validatePassword has already required exactly that length, e.g. 40 hex digits for
          // SHA1.
          int stopPos = 0; // encoded length in bytes
          if (suite.getDataInput().getHashAlgorithm() == HashAlgorithm.SHA1)
            stopPos = 20;
          else if (suite.getDataInput().getHashAlgorithm() == HashAlgorithm.SHA256)
            stopPos = 32;
          else if (suite.getDataInput().getHashAlgorithm() == HashAlgorithm.SHA512)
            stopPos = 64;
          else
            throw new FormattedException("Invalid hash function: %s",
                suite.getDataInput().getHashAlgorithm());
          b = CodecUtils.hexToBytesPadded(password, stopPos);
          buffer.write(b);
        } else
          buffer.write(null);
      }

      // session information (S)
      if (suite.getDataInput().getSessionFlag()) {
        // Session info is left-padded to the suite's S length in bytes, e.g. S064 means 64 bytes.
        if (sessionInfo != null) {
          buffer.write(CodecUtils.hexToBytesPadded(sessionInfo,
              suite.getDataInput().getSessionLength()));
        } else
          buffer.write(null);
      }

      // timestamp (T)
      if (suite.getDataInput().getTimeStepFlag())
        buffer.write(timeStamp != null ? CodecUtils.hexToBytesPadded(timeStamp, 8)
            : null);

      // Check the size of the result against the expected size
      byte[] bytes = buffer.toByteArray();
      int totalSize = bytes.length;
      // suite
      int calcTotalSize = 0;
      // The expected size is the suite text length + 1 separator + 8 (C) + 128 (Q) + digest size
      // (P) + S length + 8 (T), each optional part counted only when flagged;
      // "OCRA-1:HOTP-SHA1-6:QN08" alone gives 23 + 1 + 128 = 152.
      calcTotalSize += suite.toString().getBytes().length;
      // Separator
      ++calcTotalSize;
      // counter (C)
      if (suite.getDataInput().getCounterFlag())
        calcTotalSize += 8;
      // challenge question (Q)
      calcTotalSize += 128;
      // password (P)
      if (suite.getDataInput().getPasswordFlag()) {
        if (suite.getDataInput().getHashAlgorithm() == HashAlgorithm.SHA1)
          calcTotalSize += 20;
        else if (suite.getDataInput().getHashAlgorithm() == HashAlgorithm.SHA256)
          calcTotalSize += 32;
        else if (suite.getDataInput().getHashAlgorithm() == HashAlgorithm.SHA512)
          calcTotalSize += 64;
      }
      // session information (S)
      if (suite.getDataInput().getSessionFlag())
        calcTotalSize += suite.getDataInput().getSessionLength();
      // timestamp (T)
      if (suite.getDataInput().getTimeStepFlag())
        calcTotalSize += 8;
      // This exception, like any write error above, is caught below and reported as a failed token
      // spec.
      if (totalSize != calcTotalSize)
        throw new FormattedException("Internal error: incorrect length of binary token spec");

      return buffer.toByteArray();
    } catch (Exception e) {
      throw new FormattedException("Failed to get token spec bytes: %s", e,
          e.getMessage());
    }
  }

  public final OcraSuite getSuite() {
    return suite;
  }

  public final byte[] getKeyBytes() {
    // Decodes the hex key; a null or empty key makes checkHex throw.
    return CodecUtils.hexToBytes(key);
  }

  private void validateKey(String key) {
    if (CodecUtils.isBlank(key))
      throw new FormattedException("Key must not be empty or null");

    CodecUtils.checkHex(key);

    // The key must be exactly as many bytes as the output of the suite's crypto-function hash,
    // e.g. 64 hex digits for a 32-byte digest.
    if (suite.getCryptoFunction().getAlgorithm().getOutputLength() != (key.length() / 2))
      throw new FormattedException("Invalid key length: %d (should be %d bytes)",
          key.length() / 2,
          suite.getCryptoFunction().getAlgorithm().getOutputLength());
  }

  /** Counters MUST be in the range 0-0xFFFFFFFFFFFFFFFF. */
  private static BigInteger MIN_COUNTER = new BigInteger("00", 16);
  /**
   * 2^64 − 1, the largest value that fits the 8-byte counter block in toBinary.
   */
  private static BigInteger MAX_COUNTER = new BigInteger("FFFFFFFFFFFFFFFF",
      16);

  private void validateCounter(String counter) {
    if (suite.getDataInput().getCounterFlag()) {
      if (CodecUtils.isBlank(counter))
        throw new FormattedException("Invalid counter (C): must not be empty or null");
      // The regex admits only decimal digits, so the BigInteger parse below never sees a sign.
      if (counter.matches("[0-9]+") == false)
        throw new FormattedException(
            "Invalid counter (C): %s (must an unsigned positive, decimal string matching /[0-9]+/)",
            counter);

      BigInteger big;
      try {
        big = new BigInteger(counter, 10);
      } catch (Exception e) {
        throw new FormattedException("Invalid counter (C): %s: %s", e, counter,
            e.getMessage());
      }
      if (big.compareTo(MIN_COUNTER) < 0)
        throw new FormattedException(
            "Invalid counter (C): %s (cannot be less than %d)", counter, MIN_COUNTER);
      if (big.compareTo(MAX_COUNTER) > 0)
        throw new FormattedException(
            "Invalid counter (C): %s (cannot be greater than %d)", counter, MAX_COUNTER);
    }
  }

  /** Must be an alphanumeric, numeric, or hexadecimal value. */
  public final void setChallenge(String challenge) {
    // Validation happens before assignment, so a rejected challenge leaves the previous value in
    // place.
    validateChallenge(challenge);
    this.challenge = challenge;
  }

  private void validateChallenge(String challenge) {

    if (CodecUtils.isBlank(challenge))
      throw new FormattedException(
          "Invalid challenge question (Q): must not be empty or null");

    // Type A allows letters and digits, N allows digits and H allows hex digits; the length checks
    // after this apply to all three.
    if (suite.getDataInput().getQuestionType() == DataInput.QuestionType.A) {
      if (challenge.matches("[a-zA-Z0-9]+") == false)
        throw new FormattedException(
            "Invalid challenge question (Q): %s (must be alphanumeric)", challenge);
    } else if (suite.getDataInput().getQuestionType() == DataInput.QuestionType.N) {
      if (challenge.matches("[0-9]+") == false)
        throw new FormattedException(
            "Invalid challenge question (Q): %s (must be numeric)", challenge);
    } else if (suite.getDataInput().getQuestionType() == DataInput.QuestionType.H) {
      if (challenge.matches("[a-fA-F0-9]+") == false)
        throw new FormattedException(
            "Invalid challenge question (Q): %s (must be in hex)", challenge);

      CodecUtils.checkHex(challenge);
    }

    if (challenge.length() < suite.getDataInput().getQuestionLength())
      throw new FormattedException(
          "Invalid challenge question (Q): %s (the value is too short: %d, should be %d chars long)",
          challenge, challenge.length(), suite.getDataInput().getQuestionLength());

    // Only two lengths are accepted, the question length or twice it: for QN08, 8 or 16 characters
    // pass, while 7 and 9 through 15 fail.
    if ((challenge.length() > suite.getDataInput().getQuestionLength()) &&
        (challenge.length() != (suite.getDataInput().getQuestionLength() << 1)))
      throw new FormattedException(
          "Invalid challenge question (Q): %s (the value is too long: %d, should be %d chars long)",
          challenge, challenge.length(), suite.getDataInput().getQuestionLength());
  }

  private void validatePassword(String pw) {
    if (suite.getDataInput().getPasswordFlag()) {

      if (CodecUtils.isBlank(pw))
        throw new FormattedException("Invalid password (P): must not be empty or null");

      try {
        CodecUtils.checkHex(pw);
      } catch (Exception e) {
        throw new FormattedException("Invalid password (P): %s", e, e.getMessage());
      }

      // The hex digit count divided by two must equal the hash's output size, e.g. 64 digits for
      // SHA256.
      if ((pw.length() / 2) != suite.getDataInput().getHashAlgorithm().getOutputLength())
        throw new FormattedException(
            "Invalid password (P): %s (the encoded value must be %d bytes long when using %s)",
            pw, suite.getDataInput().getHashAlgorithm().getOutputLength(), suite
                .getDataInput().getHashAlgorithm());
    }
  }

  private void validateSessionInfo(String sessInfo) {
    if (suite.getDataInput().getSessionFlag()) {

      if (CodecUtils.isBlank(sessInfo))
        throw new FormattedException(
            "Invalid sessionInformation (S): must not be empty or null");

      try {
        CodecUtils.checkHex(sessInfo);
      } catch (Exception e) {
        throw new FormattedException("Invalid sessionInformation (S): %s", e,
            e.getMessage());
      }

      // E.g. S064 needs 128 hex digits.
      if ((sessInfo.length() / 2) != suite.getDataInput().getSessionLength())
        throw new FormattedException(
            "Invalid sessionInformation (S): %s (the encoded value has an invalid length: %d bytes, should be: %d bytes)",
            sessInfo, sessInfo.length() / 2, suite.getDataInput().getSessionLength());
    }
  }

  private void validateTimeStamp(String timeStamp) {
    if (suite.getDataInput().getTimeStepFlag()) {

      if (CodecUtils.isBlank(timeStamp))
        throw new FormattedException("Invalid timeStamp (T): must not be empty or null");

      try {
        CodecUtils.checkHex(timeStamp);
      } catch (Exception e) {
        throw new FormattedException("Invalid timeStamp (T): %s", e, e.getMessage());
      }

      // Up to 16 hex digits fit the 8-byte T block after left padding.
      if ((timeStamp.length() / 2) > 8)
        throw new FormattedException(
            "Invalid timeStamp (T): %s (the encoded value is too long: %d bytes, should be: %d bytes",
            timeStamp, timeStamp.length() / 2, 8);
    }
  }

  private String toHexUpperCase(BigInteger big) {
    // The result has no leading zeros, e.g. 10 gives "A"; callers pad it to their field width.
    return big.toString(16).toUpperCase();
  }

  @Override
  public final String toString() {
    // Absent fields render as empty text, which parse reads back as null.
    return String
        .format(
            "OCRA:[%s]:%s:%s:%s:%s:%s:%s",
            suite != null ? suite : "",
            key != null ? key : "",
            counter != null ? counter : "",
            challenge != null ? challenge : "",
            password != null ? password : "",
            sessionInfo != null ? sessionInfo : "",
            timeStamp != null ? timeStamp : "");
  }

  /** Increments the counter, wrapping to zero past the maximum value. */
  public final void incrementCounter() {
    if (!suite.getDataInput().getCounterFlag())
      return;
    // A counter must already be set when the flag is on; at MAX_COUNTER the value wraps to zero,
    // so "18446744073709551615" becomes "0", and otherwise it grows by one.
    BigInteger bigCounter = new BigInteger(counter);
    if (bigCounter.compareTo(MAX_COUNTER) < 0)
      bigCounter = bigCounter.add(new BigInteger("1"));
    else
      bigCounter = new BigInteger("0");
    counter = bigCounter.toString(10).toUpperCase();
  }
}

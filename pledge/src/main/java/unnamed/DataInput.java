package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DataInput section describes the challenge questions that the server sends
 * to the client and additional data input, such as a password or counter, that
 * are client inputs to the OCRA algorithm.
 */
public final class DataInput {

  /** The format is [C-]Q&lt;type&gt;&lt;length&gt;[-P&lt;hash&gt;][-S&lt;length&gt;][-T&lt;time step&gt;]. */
  private static final Pattern PATTERN =
      Pattern.compile("(?:(C)-)?(Q([ANH])(\\d{2}))(?:-(P(SHA(?:1|256|512))))?(?:-(S(\\d{3})))?(?:-(T(\\d{1,2}(?:S|M|H))))?");

  public enum QuestionType {
    A, N, H
  }

  /**
   * Boxed flags are always set to true or false by parse, the only way to build an instance, so
   * the boolean getters never unbox null.
   */
  private Boolean counterFlag; // true if present
  private QuestionType questionType; // (A)lphanumeric, (N)umeric, or (H)ex
  private int questionLength;
  private Boolean passwordFlag; // true if present
  private HashAlgorithm hashAlgorithm;
  private Boolean sessionFlag; // true if present
  private int sessionLength;
  private Boolean timeStepFlag; // true if present
  private TimeStep timeStep;

  /**
   * Parses a data input description.
   *
   * @param s the string to parse
   * @return the resulting <code>DataInput</code>
   * @throws FormattedException if the string cannot be parsed
   */
  public static DataInput parse(String s) {
    if ((s == null) || (s.equals("")))
      throw new FormattedException("DataInput must not be empty or null");

    Matcher matcher;
    if ((matcher = PATTERN.matcher(s)).matches() == false)
      throw new FormattedException("Invalid DataInput: %s", s);

    DataInput instance = new DataInput();

    // Groups are 1 counter, 3 type, 4 length, 6 hash name, 8 session length and 10 time step; 5, 7
    // and 9 only mark presence.
    if (matcher.group(1) != null)
      instance.counterFlag = true;
    else
      instance.counterFlag = false;

    matcher.group(2); // full challenge question
    instance.questionType = QuestionType.valueOf(matcher.group(3)); // question type
    // The regex allows two digits, 00 to 99, but only 4 to 64 pass; e.g. QN08 gives type N and
    // length 8.
    int questionLength = Integer.parseInt(matcher.group(4)); // question length (4-64)
    if ((questionLength < 4) || (questionLength > 64))
      throw new FormattedException("Invalid Challenge Question (Q) length: %d", questionLength);
    instance.questionLength = questionLength;

    if (matcher.group(5) != null) {
      instance.passwordFlag = true;
      // Group 6 is SHA1, SHA256 or SHA512, exactly the enum names, so valueOf cannot fail.
      instance.hashAlgorithm = HashAlgorithm.valueOf(matcher.group(6));
    } else {
      instance.passwordFlag = false;
      instance.hashAlgorithm = null; // none
    }

    if (matcher.group(7) != null) {
      instance.sessionFlag = true;
      // Three digits with no range check; e.g. S064 means 64 bytes of session data.
      instance.sessionLength = Integer.parseInt(matcher.group(8));
    } else
      instance.sessionFlag = false;

    if (matcher.group(9) != null) {
      instance.timeStepFlag = true;
      instance.timeStep = new TimeStep(matcher.group(10));
    } else
      instance.timeStepFlag = false;

    return instance;
  }

  private DataInput() {}

  @Override
  public final String toString() {
    // Rebuilds the canonical text with Q as two digits and S as three, so QN08 and S064 keep their
    // zeros.
    return String.format("%s%s%s%s%s",
        (counterFlag) ? "C-" : "",
        String.format("Q%s%02d", questionType, questionLength),
        (passwordFlag) ? String.format("-P%s", hashAlgorithm) : "",
        (sessionFlag) ? String.format("-S%03d", sessionLength) : "",
        (timeStepFlag) ? String.format("-T%s", timeStep) : "");
  }

  public final boolean getCounterFlag() {
    return counterFlag;
  }

  public final QuestionType getQuestionType() {
    return questionType;
  }

  public final int getQuestionLength() {
    return questionLength;
  }

  public final boolean getPasswordFlag() {
    return passwordFlag;
  }

  public final HashAlgorithm getHashAlgorithm() {
    return hashAlgorithm;
  }

  public final boolean getSessionFlag() {
    return sessionFlag;
  }

  public final int getSessionLength() {
    return sessionLength;
  }

  public final boolean getTimeStepFlag() {
    return timeStepFlag;
  }
}

package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supported values and combinations; e.g.:<br>
 * 2S = 2 seconds<br>
 * 2M = 2 minutes<br>
 * 2H = 2 hours
 */
public final class TimeStep {

  /** The format is <code>&lt;integer&gt;&lt;unit&gt;</code> */
  private static final Pattern PATTERN = Pattern.compile("(\\d{1,2})(S|M|H)");

  /** (S)econds, (M)inutes or (H)ours. */
  public enum TimeUnit2 {
    S, M, H
  }

  private int amount; // e.g. 2 in 2M
  private TimeUnit2 unit;

  /**
   * Creates an OCRA time step.
   *
   * @param s the string that describes the time step in an OCRA suite
   */
  public TimeStep(String s) {
    if ((s == null) || (s.equals("")))
      throw new FormattedException("TimeStep must not be empty ot null");

    Matcher matcher;
    if ((matcher = PATTERN.matcher(s)).matches() == false)
      throw new FormattedException("Invalid TimeStep: %s", s);

    // Two digits at most, so 0 to 99 parse before the unit checks.
    amount = Integer.parseInt(matcher.group(1));
    unit = TimeUnit2.valueOf(matcher.group(2));

    // Seconds and minutes allow 1 to 59, hours 0 to 48; e.g. 30S passes and 60S fails.
    if (unit == TimeUnit2.S)
      if (!((amount > 0) && (amount <= 59)))
        throw new FormattedException("Invalid TimeStep: %s", s);
    if (unit == TimeUnit2.M)
      if (!((amount > 0) && (amount <= 59)))
        throw new FormattedException("Invalid TimeStep: %s", s);
    if (unit == TimeUnit2.H)
      if (!((amount >= 0) && (amount <= 48)))
        throw new FormattedException("Invalid TimeStep: %s", s);
  }

  @Override
  public final String toString() {
    // Drops leading zeros, so 02M prints as 2M.
    return String.format("%d%s", amount, unit.toString());
  }
}

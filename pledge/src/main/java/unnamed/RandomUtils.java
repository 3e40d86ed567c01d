package unnamed;

import java.security.SecureRandom;

/**
 * General methods for manipulation of random values.
 */
public class RandomUtils {

  /**
   * Each instance owns its own generator, which BoundedRandom inherits.
   */
  protected SecureRandom random = new SecureRandom();

  /**
   * @return a random integer from lowerBound (inclusive) to upperBound
   *         (exclusive).
   */
  public static int randomInt(int lowerBound, int upperBound) {
    return new BoundedRandom(lowerBound, upperBound).next();
  }

  /** Generates random integers from lowerBound (inclusive) to upperBound (exclusive). */
  static final class BoundedRandom extends RandomUtils {

    private int lowerBound;
    private int upperBound;

    public BoundedRandom() {
      this.lowerBound = 0;
      this.upperBound = Integer.MAX_VALUE;
    }

    public BoundedRandom(int lowerBound, int upperBound) {
      this.lowerBound = lowerBound;
      this.upperBound = upperBound;
    }

    /** @return the next random integer. */
    public final int next() {
      // An empty or inverted range returns lowerBound without drawing.
      if ((lowerBound == upperBound) || (upperBound < lowerBound))
        return lowerBound;

      // The difference must fit in an int; an overflowed negative value makes nextInt throw.
      int diff = upperBound - lowerBound;
      return lowerBound + random.nextInt(diff);
    }
  }
}

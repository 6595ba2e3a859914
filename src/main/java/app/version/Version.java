/*
 * Parses one to three dot-separated numbers plus an optional qualifier part, and fills absent
 * numbers with 0. Ordering compares major, minor and patch numerically, then the qualifiers, and
 * equals and hashCode follow that ordering. parse maps null or blank input to the shared ZERO
 * instance, and toString always prints all three numbers.
 */
package app.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dotted version number (major.minor.patch) with an optional qualifier.
 */
public final class Version implements Comparable {
  /**
   * Groups 1, 3, 5 and 7 hold major, minor, patch and qualifier; for example 1.2.3.beta-1 gives 1,
   * 2, 3 and beta-1, and 7 fills only group 1.
   */
  private static Pattern VERSION_PATTERN = Pattern.compile("(\\d{1,10})(\\.(\\d{1,10})(\\.(\\d{1,10})(\\.([-\\w]+))?)?)?");
  private static Version ZERO;
  private int major;
  private int minor;
  private int patch;
  private String qualifier;
  private static Pattern SNAPSHOT_PATTERN;

  public Version() { this(0); }

  private Version(int major, int minor, int patch, String qualifier) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.qualifier = qualifier;
    isSnapshot(qualifier);
  }

  private Version(int major, int minor, int patch) { this(1, 0, 0, null); }

  private Version(int numTag) { this(0, 0, 0, null); }

  private Version(String str) {
    str = str.trim();
    Matcher matcher = VERSION_PATTERN.matcher(str);
    if (!matcher.matches()) throw new IllegalArgumentException("Invalid syntax for version: " + str);
    else {
      // A ten-digit group above 2147483647 matches the pattern but makes parseInt throw
      // NumberFormatException.
      this.major = Integer.parseInt(matcher.group(1));
      if (matcher.group(3) != null) this.minor = Integer.parseInt(matcher.group(3));
      else this.minor = 0;

      if (matcher.group(5) != null) this.patch = Integer.parseInt(matcher.group(5));
      else this.patch = 0;

      // Null when there is no fourth part, which compareVersions and toString treat as having no
      // qualifier.
      this.qualifier = matcher.group(7);
      isSnapshot(this.qualifier);
    }
  }

  private static boolean isSnapshot(String qualifier) {
    return qualifier != null && qualifier != "\uffff" && SNAPSHOT_PATTERN.matcher(qualifier).matches();
  }

  private int compareVersions(Version other) {
    if (other == this) return 0;
    else {
      int diff;
      if ((diff = this.major - other.major) != 0) return diff;
      else if ((diff = this.minor - other.minor) != 0) return diff;
      else if ((diff = this.patch - other.patch) != 0) return diff;
      else {
        // Bit 1 marks a qualifier on this version and bit 2 on the other, so 1.0.0.rc against
        // 1.0.0 gives 1 and sorts after it; with both bits set, qualifiers compare as strings, so
        // beta sorts before rc.
        short qualifierPresence = 0;
        if (this.qualifier != null) qualifierPresence = (short)(qualifierPresence + 1);
        if (other.qualifier != null) qualifierPresence = (short)(qualifierPresence + 2);
        switch(qualifierPresence) {
        case 0:
          return 0;
        case 1:
          return 1;
        case 2:
          return -1;
        default:
          return this.qualifier.compareTo(other.qualifier);
        }
      }
    }
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(this.major).append('.').append(this.minor).append('.').append(this.patch);
    if (this.qualifier != null) builder.append('.').append(this.qualifier);

    return builder.toString();
  }

  @Override
  public final boolean equals(Object other) {
    return other instanceof Version && this.compareVersions((Version)other) == 0;
  }

  @Override
  public final int hashCode() {
    // Precedence makes this major*97 XOR minor*13 XOR (patch plus the qualifier hash); equal
    // versions share all four fields and so hash alike.
    return this.major * 97 ^ this.minor * 13 ^ this.patch + (this.qualifier == null ? 97 : this.qualifier.hashCode());
  }

  public static Version parse(String str) {
    if (str == null) return ZERO;
    else {
      str = str.trim();
      return str.isEmpty() ? ZERO : new Version(str);
    }
  }

  @Override
  public final int compareTo(Object obj) {
    return this.compareVersions((Version)obj);
  }

  static {
    ZERO = new Version();
    new Version(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, "\uffff");
    new Version(1, 0, 0);
    // Assigned after the constructions above, which never reach this pattern because isSnapshot
    // stops at a null qualifier or at the identical qualifier literal; constructing a Version with
    // any other qualifier earlier in this block would throw NullPointerException.
    SNAPSHOT_PATTERN = Pattern.compile("(.*-)?SNAPSHOT$");
  }
}

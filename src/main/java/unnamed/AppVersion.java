/*
 * Represents a version as major, minor and patch numbers plus an optional text suffix. Ordering
 * compares the BigInteger that numericValue yields for each side. Equality and hashing use only
 * the three numbers, so the suffix never affects equals or hashCode. The suffix shows in toString
 * only when it is not blank.
 */
package unnamed;

import java.math.BigInteger;

public final class AppVersion implements Comparable {

    public static final AppVersion V0_1_0;

    public final int major;

    public final int minor;

    public final int patch;

    public final String suffix;

    public final LazyValue numericValue;

    static {
        new AppVersion(0, 0, 0, "");
        V0_1_0 = new AppVersion(0, 1, 0, "");
        new AppVersion(1, 0, 0, "");
    }

    public AppVersion(int i5, int i6, int i7, String str) {
        this.major = i5;
        this.minor = i6;
        this.patch = i7;
        this.suffix = str;
        // numericValue wraps an IndexedFunction with selector 1 bound to this instance; compareTo
        // casts whatever it yields to BigInteger.
        this.numericValue = new LazyValue(new IndexedFunction(1, this));
    }

    @Override
    public final int compareTo(Object obj) {
        AppVersion appVersion = (AppVersion) obj;
        // Each getClass call works as a null check, throwing NullPointerException for a null
        // argument or a null numeric value before any comparison.
        appVersion.getClass();
        Object ownValue = this.numericValue.getValue();
        ownValue.getClass();
        BigInteger bigInteger = (BigInteger) ownValue;
        Object value = appVersion.numericValue.getValue();
        value.getClass();
        return bigInteger.compareTo((BigInteger) value);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AppVersion)) {
            return false;
        }
        AppVersion appVersion = (AppVersion) obj;
        return this.major == appVersion.major && this.minor == appVersion.minor && this.patch == appVersion.patch;
    }

    @Override
    public final int hashCode() {
        // Here 527 is 17 * 31, so version 1.2.3 hashes to ((527 + 1) * 31 + 2) * 31 + 3 = 507473.
        return ((527 + this.major) * 31 + this.minor) * 31 + this.patch;
    }

    @Override
    public final String toString() {
        String str = this.suffix;
        // A blank suffix is dropped; otherwise a hyphen is put before it, so 1.2.3 with suffix
        // beta prints as 1.2.3-beta.
        String suffixPart = !StringUtils.isBlank(str) ? "-".concat(str) : "";
        return this.major + "." + this.minor + "." + this.patch + suffixPart;
    }
}

/*
 * Parameters for an AES-CMAC PRF, identified only by key length in bytes. Instances come from
 * withKeySize, which accepts just two sizes.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.util.Objects;

public final class AesCmacPrfParameters
extends PrfParametersBase {
  public final int keyLength;

  public AesCmacPrfParameters(int n) {
    this.keyLength = n;
  }

  public static AesCmacPrfParameters withKeySize(int n) {
    try {
      // Only 16 and 32 are accepted; the message gives bits, so 24 reports "Invalid key size 192".
      if (n != 16 && n != 32) {
        String string = String.format("Invalid key size %d; only 128-bit and 256-bit are supported", n * 8);
        throw new InvalidAlgorithmParameterException(string);
      }
      return new AesCmacPrfParameters(n);
    } catch (Throwable throwable) {
      // The checked InvalidAlgorithmParameterException leaves unchanged and undeclared.
      throw sneakyThrow(throwable);
    }
  }

  @Override
  public final boolean hasIdRequirement() {
    // These parameters never need an output prefix id.
    return false;
  }

  @Override
  public final boolean equals(Object object) {
    if (!(object instanceof AesCmacPrfParameters)) {
      return false;
    }
    return ((AesCmacPrfParameters)object).keyLength == this.keyLength;
  }

  @Override
  public final int hashCode() {
    // The class is included in the hash, so other parameter types with an equal length hash
    // differently.
    return Objects.hash(AesCmacPrfParameters.class, this.keyLength);
  }

  @Override
  public final String toString() {
    StringBuilder stringBuilder = new StringBuilder("AesCmac PRF Parameters (");
    stringBuilder.append(this.keyLength);
    stringBuilder.append("-byte key)");
    // For example, 32 prints "AesCmac PRF Parameters (32-byte key)".
    return stringBuilder.toString();
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

/*
 * Parameters for XChaCha20Poly1305 that are defined by their variant alone.
 */
package unnamed;

import java.util.Objects;

public final class XChaCha20Poly1305Parameters
extends ParametersBase {
  public final Variant variant;

  public XChaCha20Poly1305Parameters(Variant variant) {
    this.variant = variant;
  }

  @Override
  public final boolean hasIdRequirement() {
    Variant variant = this.variant;
    Variant variant2 = Variant.NO_PREFIX;
    // Any variant other than NO_PREFIX requires an id, and that includes null.
    return variant != variant2;
  }

  @Override
  public final boolean equals(Object object) {
    // Variants are compared by reference, so equal parameters share the same variant instance.
    return object instanceof XChaCha20Poly1305Parameters && ((XChaCha20Poly1305Parameters)object).variant == this.variant;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(XChaCha20Poly1305Parameters.class, this.variant);
  }

  @Override
  public final String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("XChaCha20Poly1305 Parameters (variant: ");
    stringBuilder.append(this.variant);
    stringBuilder.append(")");
    // The result looks like "XChaCha20Poly1305 Parameters (variant: " plus the variant's text plus
    // ")".
    return stringBuilder.toString();
  }
}

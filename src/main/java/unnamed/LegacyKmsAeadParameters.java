/*
 * Immutable value pairing a key URI with a KmsAeadVariant, compared and hashed by both fields.
 */
package unnamed;

import java.util.Objects;

/** Parameters of a legacy KMS AEAD key: its key URI and variant. */
public final class LegacyKmsAeadParameters extends AbstractTunnelTask {
  public final String keyUri;
  public final KmsAeadVariant variant;

  public LegacyKmsAeadParameters(String keyUri, KmsAeadVariant variant) {
    this.keyUri = keyUri;
    this.variant = variant;
  }

  @Override
  public final boolean hasIdRequirement() {
    // Only NO_PREFIX reports false; every other variant requires an ID.
    return variant != KmsAeadVariant.NO_PREFIX;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof LegacyKmsAeadParameters)) {
      return false;
    }
    LegacyKmsAeadParameters that = (LegacyKmsAeadParameters) o;
    return that.keyUri.equals(keyUri) && that.variant == variant;
  }

  @Override
  public final int hashCode() {
    // Hashes the class together with both fields that equals compares, so equal instances always
    // hash alike.
    return Objects.hash(LegacyKmsAeadParameters.class, keyUri, variant);
  }

  @Override
  public final String toString() {
    return "LegacyKmsAead Parameters (keyUri: " + keyUri + ", variant: " + variant + ")";
  }
}

/*
 * Creates a CryptoPrimitive from a keyset handle, or throws GeneralSecurityException.
 */
package unnamed;

import java.security.GeneralSecurityException;

public interface PrimitiveFactory {
    CryptoPrimitive create(IdRequirementBase keysetHandle) throws GeneralSecurityException;
}

/*
 * Abstract base that adds one duty to SupportBase: subclasses supply a CertificateSource through
 * getSource.
 */
package unnamed;

public abstract class CertificateSourceBase extends SupportBase {
  public abstract CertificateSource getSource();
}

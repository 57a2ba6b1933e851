/*
 * Declares DEFAULT_VALUE, bound to b4.t, as a constant shared by every implementing type.
 */
package unnamed;

public interface ConstantsHolder {
  b4 DEFAULT_VALUE = b4.t;
}

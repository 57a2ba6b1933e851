/*
 * An abstract type that adds no members to IdRequirementBase; subclasses inherit everything from
 * it.
 */
package unnamed;

public abstract class AbstractTunnelTask extends IdRequirementBase {

}

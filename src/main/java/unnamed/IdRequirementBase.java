/*
 * Abstract base with a single query, hasIdRequirement, for subclasses to answer.
 */
package unnamed;

public abstract class IdRequirementBase {
 public abstract boolean hasIdRequirement();
}

/*
 * Wraps a Params instance; the int constructor argument is not stored.
 */
package unnamed;

public final class ParamsHolder {
    public final Params params;

    public ParamsHolder(Params params, int ignored) {
        this.params = params;
    }
}

/*
 * Final FailureHandlerBase subclass that adds nothing; all behavior is inherited.
 */
package unnamed;

public final class DefaultFailureHandler extends FailureHandlerBase {

}

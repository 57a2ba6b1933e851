/*
 * Defers one proxy action: invoke casts the handler held by proxyState to ProxyActionHandler,
 * passes it proxyAction and returns Unit.
 */
package unnamed;

public final class ProxyActionRunner extends LambdaBase implements NoArgFunction {

    public final ConfigSource proxyState;
    public final ProxyAction proxyAction;

    public ProxyActionRunner(ConfigSource proxyState, ProxyAction proxyAction) {
        super(0);
        this.proxyState = proxyState;
        this.proxyAction = proxyAction;
    }

    @Override
    public final Object invoke() {
        ((ProxyActionHandler) this.proxyState.handler).handle(this.proxyAction);
        return Unit.INSTANCE;
    }
}

package unnamed;

import java.util.Map;

/**
 * The optional features and the marker file under the external "harukiproxy-features" folder
 * that unlocks each (see StorageUtils.getFeatureStates).
 */
public final class DefaultModules {
    public static final Map featureFiles = MapUtils.mapOf(
            new Pair("system_proxy", "system_proxy.enabled"),
            new Pair("ebpf_probe", "ebpf_probe.enabled"),
            new Pair("direct_certificate", "direct_certificate.enabled"));
}

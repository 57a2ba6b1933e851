/*
 * STAND-IN for the TUN device: a Robolectric shadow of VpnService.Builder. On the JVM the real
 * builder fails (InetAddress.parseNumericAddress is Android's own) and establish() needs the
 * system's VPN service, so the address, route, DNS and app settings are taken as given and
 * establish() returns one end of a pipe. The other end (deviceSide) is the device: the host driver
 * writes the target app's IP packets into it.
 */
package com.brinoto.harukiproxy;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The device side of the TUN that was established last. */
    public static volatile ParcelFileDescriptor deviceSide;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        deviceSide = pipe[1];
        return pipe[0];
    }
}

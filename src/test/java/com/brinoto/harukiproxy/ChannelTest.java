/*
 * Checks the app's method channel. Each method must reach its job and an unknown method must get
 * an error code. Refusing VPN consent must start nothing, and certificateStatus must report the
 * engine CA's SHA-256 fingerprint along with the system store check.
 */
package com.brinoto.harukiproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import unnamed.DiagnosticUtils;

/** The method channel of MainActivity, the app's start. */
public class ChannelTest extends AppTestBase {
    @Test
    public void routesEachMethodToItsJob() throws Exception {
        List apps = (List) ok("listApps");
        // Each allowed game with a launcher once, by label, though one has two launcher activities.
        assertEquals(List.of(Map.of("package", "com.sega.ColorfulStage.en", "name", "Colorful Stage EN"),
                Map.of("package", "com.sega.pjsekai", "name", "Colorful Stage JP")), apps);
        // Before a folder is chosen, outputDirectory reports selected as false. After selection it
        // returns the same map that selectOutputDirectory gave.
        assertEquals(false, ((Map) ok("outputDirectory")).get("selected"));
        Map selected = (Map) ok("selectOutputDirectory");
        assertEquals(true, selected.get("selected"));
        assertEquals(selected, ok("outputDirectory"));
        assertEquals("unknown_method", call("noSuchMethod").code);
    }

    @Test
    public void refusedVpnConsentAnswersWithAnErrorAndStartsNothing() throws Exception {
        // The driver's consent prompt answers no, so the call must fail with vpn_denied, start no
        // service and leave the phase stopped.
        host.grantVpnConsent = false;
        HostDriver.Reply reply = call("startCapture", "target", "com.sega.pjsekai", "options", "{}");
        assertEquals("vpn_denied", reply.code);
        assertNull(host.service);
        assertEquals("stopped", TunnelVpnService.phase);
    }

    @Test
    public void certificateStatusFingerprintsTheEngineCa() throws Exception {
        // Before any session, no fingerprint is reported.
        assertNull(((Map) ok("certificateStatus")).get("fingerprint"));
        startCapture("com.sega.pjsekai", "system_proxy", false);
        host.waitPhase("running");
        Map status = (Map) ok("certificateStatus");
        try (FileInputStream pem = new FileInputStream(new File(host.app.getFilesDir(), "native-tunnel/ca.pem"))) {
            // The expected value is the SHA-256 hex of the DER encoding of the certificate in
            // native-tunnel/ca.pem.
            String expected = DiagnosticUtils.sha256Hex(CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
            assertEquals(expected, status.get("fingerprint"));
        }
        // This machine has no Android CA store: the template is not supported, and nothing matches.
        assertEquals("/apex/com.android.conscrypt/cacerts", status.get("store"));
        assertFalse((Boolean) status.get("template_supported"));
        assertFalse((Boolean) status.get("system_certificate_matches"));
        assertTrue((Boolean) status.get("experimental"));
    }
}

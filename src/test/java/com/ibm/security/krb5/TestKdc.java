package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * An in-process Kerby KDC for the realm EXAMPLE.COM on a free loopback port, with a krb5.conf
 * that names first a port where nothing listens, then the KDC.
 */
public final class TestKdc {

    public static final String REALM = "EXAMPLE.COM";

    public final SimpleKdcServer server = new SimpleKdcServer();

    final int port = freePort();

    final int deadPort = freePort();

    public TestKdc(File dir, String... principals) throws Exception {
        server.setWorkDir(dir);
        server.setKdcRealm(REALM);
        server.setKdcHost("localhost");
        server.setAllowUdp(false);
        server.setAllowTcp(true);
        server.setKdcTcpPort(port);
        server.init();
        server.start();
        for (String principal : principals) {
            server.createPrincipal(principal + "@" + REALM, "secret");
        }
        File conf = new File(dir, "test-krb5.conf");
        Files.writeString(conf.toPath(), "[libdefaults]\n  default_realm = " + REALM + "\n[realms]\n  " + REALM
            + " = {\n    kdc = localhost:" + deadPort + "\n    kdc = localhost:" + port + "\n  }\n");
        System.setProperty(Config.FILE_PROPERTY, conf.getPath());
        Config.refresh();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Gets a TGT for the principal with the password "secret". */
    public static Credentials tgt(String principal) throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(principal + "@" + REALM), "secret".toCharArray());
        builder.setTarget(new PrincipalName("krbtgt/" + REALM + "@" + REALM, 2));
        return builder.action().getCreds();
    }
}

/*
 * Tests the SSL callback that keeps a server-sent certificate chain and gives out its leaf public
 * key. A small DER writer builds X.509 v3 certificates in memory: der wraps bytes in a tag and
 * length, oid, name and time build the fields, cert signs them with an issuer key, and pem turns
 * chains into text. setUp makes a self-signed CA, saves it in a PKCS12 trust store named by the
 * javax.net.ssl system properties, and fetches the callback. The first test receives a valid chain
 * through the response headers of a local HttpServer. The second hands refused chains straight to
 * putCertificate and checks that the built-in key stays.
 */
package anetwork.channel.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import anetwork.channel.Response;
import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.ssl.constant.CheckCert;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import mtopsdk.mtop.network.DefaultRequestImpl;
import mtopsdk.mtop.network.ssl.SslConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SslCallbackTest {
    /**
     * One day in milliseconds, for validity windows.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The DNS name that valid leaf certificates carry.
     */
    private static final String DOMAIN = "m.shop.example";

    private Context context;
    private KeyPair caKeys;
    private byte[] ca;
    private ISslCallback ssl;

    // ---- a small X.509 v3 maker (DER) ----

    private static byte[] der(int tag, byte[]... parts) {
        // The parts are joined first, since the length prefix needs the full body size.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p, 0, p.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = body.size();
        // Short form below 128 is one length byte; otherwise the long form is 0x80 ORed with the
        // count of length bytes, then those bytes. For n = 200, toByteArray gives {0x00, 0xC8},
        // the sign byte is skipped, and 0x81 0xC8 is written; for n = 300 it writes 0x82 0x01
        // 0x2C.
        if (n < 128) {
            out.write(n);
        } else {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }

    private static byte[] oid(int... arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte: 40 times the first plus the second.
        out.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            // Each later arc is written in base 128, high groups first with bit 0x80 set and the
            // last group without; & binds before |, so each group keeps 7 bits. For 840: 840 >> 7
            // is 6, giving 0x86, then 840 & 0x7f is 72, giving 0x48.
            for (int shift = 28; shift > 0; shift -= 7) {
                if (arcs[i] >= 1 << shift) {
                    out.write(0x80 | (arcs[i] >> shift) & 0x7f);
                }
            }
            out.write(arcs[i] & 0x7f);
        }
        return der(0x06, out.toByteArray());
    }

    private static byte[] name(String cn) throws Exception {
        // A name with a single attribute holding cn as a UTF-8 string.
        return der(0x30, der(0x31, der(0x30, oid(2, 5, 4, 3), der(0x0c, cn.getBytes("UTF-8")))));
    }

    private static byte[] time(long ms) throws Exception {
        // Two-digit year in UTC, ending in Z.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, f.format(new Date(ms)).getBytes("US-ASCII"));
    }

    /** A certificate (DER) for cn, signed by issuerKey; a CA or one with cn as its DNS name. */
    private static byte[] cert(String cn, KeyPair keys, String issuer, PrivateKey issuerKey, long from, long to,
            boolean isCa) throws Exception {
        // The algorithm identifier goes both inside the signed part and after it, and must match
        // the SHA256withRSA signature made below.
        byte[] alg = der(0x30, oid(1, 2, 840, 113549, 1, 1, 11), new byte[] {5, 0});
        // A CA gets the extension that marks it as a CA; a leaf gets one listing cn as its DNS
        // name, so a leaf for another name can be told apart in the second test.
        byte[] ext = isCa
                ? der(0x30, oid(2, 5, 29, 19), der(0x04, der(0x30, der(0x01, new byte[] {-1}))))
                : der(0x30, oid(2, 5, 29, 17), der(0x04, der(0x30, der(0x82, cn.getBytes("US-ASCII")))));
        // Version field, a serial from System.nanoTime so each certificate gets a new one,
        // algorithm, issuer, validity window, subject, the key's encoded public-key info, then the
        // extensions.
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, BigInteger.valueOf(System.nanoTime()).toByteArray()),
                alg, name(issuer), der(0x30, time(from), time(to)), name(cn), keys.getPublic().getEncoded(),
                der(0xa3, der(0x30, ext)));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(issuerKey);
        s.update(tbs);
        // The signature is a bit string whose leading 0 byte counts unused bits.
        return der(0x30, tbs, alg, der(0x03, new byte[] {0}, s.sign()));
    }

    private static byte[] pem(byte[]... certs) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte[] c : certs) {
            // The MIME encoder breaks each certificate into lines between the BEGIN and END
            // markers.
            sb.append("-----BEGIN CERTIFICATE-----\n").append(Base64.getMimeEncoder().encodeToString(c))
                    .append("\n-----END CERTIFICATE-----\n");
        }
        return sb.toString().getBytes("US-ASCII");
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** A CA that the test's own trust store (javax.net.ssl.trustStore) holds. */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkSdkSetting.init(context);
        long now = System.currentTimeMillis();
        caKeys = keys();
        // Self-signed: the CA is both subject and issuer, signs with its own key, and is valid
        // from a day ago for 30 days.
        ca = cert("Test CA", caKeys, "Test CA", caKeys.getPrivate(), now - DAY, now + 30 * DAY, true);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store.
        store.load(null, null);
        store.setCertificateEntry("ca", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(ca)));
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        // The default JSSE trust store comes from these three properties; they are set before the
        // callback is fetched.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        ssl = SslConfig.instance().getSslCallback(context);
    }

    @After
    public void tearDown() {
        // Clearing the properties keeps this trust store out of later tests in the same JVM.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void certificateSentToSslSessionIsKeptAndGivesThePublicKey() throws Exception {
        long now = System.currentTimeMillis();
        KeyPair leafKeys = keys();
        // The leaf for DOMAIN, signed by the test CA and valid a day either side of now, followed
        // by the CA itself.
        byte[] chain = pem(cert(DOMAIN, leafKeys, "Test CA", caKeys.getPrivate(), now - DAY, now + DAY, false), ca);
        final String[] seqnumSent = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the sequence number the client sent, then answers with the chain in
        // Base64 and sequence number 7.
        server.createContext("/", exchange -> {
            seqnumSent[0] = exchange.getRequestHeaders().getFirst("x-ssl-seqnum");
            exchange.getResponseHeaders().add("x-ssl-cert", Base64.getEncoder().encodeToString(chain));
            exchange.getResponseHeaders().add("x-ssl-seqnum", "7");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            DefaultRequestImpl request = new DefaultRequestImpl(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            request.setSslCallback(ssl);
            Response response = new DegradableNetwork(context).syncSend(request, null);

            assertEquals(200, response.getStatusCode());
            assertTrue(response.getStatisticData().isSpdy);
            // The client sends 1, the version of the built-in key it starts with (the second test
            // also sees versionSeqNum 1).
            assertEquals("1", seqnumSent[0]);
        } finally {
            server.stop(0);
        }
        // The chain is written unchanged to CA.cert, and the sequence number 7 goes into the
        // "network" preferences.
        assertArrayEquals(chain, Files.readAllBytes(new File(context.getFilesDir(), "CA.cert").toPath()));
        assertEquals(7, context.getSharedPreferences("network", Context.MODE_PRIVATE).getLong("seqnum", 0));
        ParcelableSslPublickey key = ssl.getPublicKey();
        RSAPublicKey leaf = (RSAPublicKey) leafKeys.getPublic();
        // Modulus and exponent come as unsigned big-endian bytes, hence signum 1.
        assertEquals(leaf.getModulus(), new BigInteger(1, key.module));
        assertEquals(leaf.getPublicExponent(), new BigInteger(1, key.exponent));
        assertEquals(7, key.versionSeqNum);
        assertEquals(0, key.errorCode);
    }

    @Test
    public void unusableCertificatesAreRefusedAndTheDefaultKeyStays() throws Exception {
        long now = System.currentTimeMillis();
        KeyPair other = keys();
        // Refused in turn: a leaf that expired a day ago, a leaf for another host, a leaf signed
        // by a CA outside the trust store with no CA in the chain, and empty bytes.
        byte[][] refused = {
            pem(cert(DOMAIN, keys(), "Test CA", caKeys.getPrivate(), now - 3 * DAY, now - DAY, false), ca),
            pem(cert("other.example", keys(), "Test CA", caKeys.getPrivate(), now - DAY, now + DAY, false), ca),
            pem(cert(DOMAIN, keys(), "Other CA", other.getPrivate(), now - DAY, now + DAY, false)),
            new byte[0],
        };
        ParcelableSslPublickey builtIn = DefaultPublicKey.instance().getPubkey();
        for (byte[] chain : refused) {
            // Each refusal leaves the built-in key at version 1, whatever number putCertificate
            // was given.
            assertEquals(CheckCert.NOT_USEABLE.intValue(), ssl.putCertificate(chain, 5));
            ParcelableSslPublickey key = ssl.getPublicKey();
            assertArrayEquals(builtIn.module, key.module);
            assertEquals(1, key.versionSeqNum);
            assertEquals(0, key.errorCode);
        }
        // No refused chain was written to disk.
        assertFalse(new File(context.getFilesDir(), "CA.cert").exists());
    }
}

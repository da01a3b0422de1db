/*
 * Tests UploadFileServiceImpl against the stub gateway. The gateway issues the upload token
 * through an MTOP call and accepts the file body over HTTPS in parts of at most 1000 bytes. The
 * flow is getUploadToken, then fileUpload for the first part, then getResumeOffset and
 * resumeUpload repeated until the result reports finish. The finished location is then read back
 * and compared byte for byte. setUp installs the stub server's SSL socket factory as the process
 * default, and tearDown puts the saved default back.
 */
package mtopsdk.mtop.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mtopsdk.mtop.MtopProxyTest;
import mtopsdk.mtop.upload.domain.UploadFileInfo;
import mtopsdk.mtop.upload.domain.UploadFileTypeEnum;
import mtopsdk.mtop.upload.domain.UploadResult;
import mtopsdk.mtop.upload.domain.UploadToken;
import mtopsdk.mtop.util.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadFileServiceImplTest {

    /**
     * Saved when the class loads, before any setUp replaces it, so tearDown can restore it.
     */
    private static final SSLSocketFactory DEFAULT_SSL = HttpsURLConnection.getDefaultSSLSocketFactory();

    private StubServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = MtopProxyTest.startGateway();
        // With a 1000-byte limit, 2500 bytes go in three parts, 0–999, 1000–1999 and 2000–2499, so
        // the resume offsets are 1000 and 2000.
        server.setMaxBodyLength(1000);
        // the upload server's certificate is its own: trusted here as an app trusts its server's
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
        dir = Files.createTempDirectory("upload").toFile();
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SSL);
        server.stop();
    }

    private UploadFileInfo fileInfo(String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        // A null content writes no file, which gives the missing-file case.
        if (content != null) {
            Files.write(file.toPath(), content);
        }
        UploadFileInfo info = new UploadFileInfo();
        info.setFilePath(file.getPath());
        info.setType(UploadFileTypeEnum.IMAGE);
        info.setBizCode("biz-1");
        return info;
    }

    @Test
    public void uploadsAFileInParts() throws Exception {
        byte[] content = new byte[2500];
        // A fixed seed keeps the bytes the same on every run.
        new Random(7).nextBytes(content);
        UploadFileService service = new UploadFileServiceImpl();

        Result<UploadToken> token = service.getUploadToken(fileInfo("photo.jpg", content));
        assertTrue(token.getErrCode(), token.isSuccess());
        String sent = server.getCalls().get(0).get("data");
        // The token request's data carries the file size, the type in lower case and the biz code.
        assertTrue(sent, sent.contains("\"size\":2500") && sent.contains("\"type\":\"image\"")
                && sent.contains("\"bizCode\":\"biz-1\""));

        Result<UploadResult> part = service.fileUpload(token.getModel());
        assertTrue(part.getErrCode(), part.isSuccess());
        List<Long> offsets = new ArrayList<Long>();
        // The cap of five rounds stops the loop if the upload never reports finish.
        while (!part.getModel().isFinish() && offsets.size() < 5) {
            Result<Long> offset = service.getResumeOffset(token.getModel());
            assertTrue(offset.getErrCode(), offset.isSuccess());
            offsets.add(offset.getModel());
            part = service.resumeUpload(token.getModel(), offset.getModel());
            assertTrue(part.getErrCode(), part.isSuccess());
        }
        assertEquals(Arrays.asList(1000L, 2000L), offsets);
        // Reading the returned location back proves that the parts were joined in order.
        try (InputStream in = new URL(part.getModel().getLocation()).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void errorBranches() throws Exception {
        UploadFileService service = new UploadFileServiceImpl();
        // An empty file and a missing file give the same error type and code.
        for (Result<UploadToken> bad : Arrays.asList(service.getUploadToken(fileInfo("empty.txt", new byte[0])),
                service.getUploadToken(fileInfo("missing.txt", null)))) {
            assertEquals("ILLEGAL_FILE_ERROR", bad.getErrType());
            assertEquals("ANDROID_SYS_FILE_INVALID", bad.getErrCode());
        }

        // A null token and an empty UploadToken are both refused before any request.
        assertEquals("ANDROID_SYS_INVALID_UPLOAD_TOKEN", service.fileUpload(null).getErrCode());
        assertEquals("ANDROID_SYS_INVALID_UPLOAD_TOKEN", service.getResumeOffset(new UploadToken()).getErrCode());
        assertEquals("ANDROID_SYS_INVALID_UPLOAD_TOKEN", service.resumeUpload(null, 0).getErrCode());

        // an offset the server does not hold: its Error-Message comes back
        UploadToken token = service.getUploadToken(fileInfo("a.bin", new byte[1500])).getModel();
        // 1500 bytes leave the upload unfinished after the first 1000-byte part.
        assertFalse(service.fileUpload(token).getModel().isFinish());
        // The server holds 1000 bytes, so resuming at 500 is rejected and the server's message is
        // returned as the error info.
        Result<UploadResult> wrongOffset = service.resumeUpload(token, 500);
        assertEquals("OTHER_UPLOAD_ERROR", wrongOffset.getErrType());
        assertTrue(wrongOffset.getErrInfo(), wrongOffset.getErrInfo().startsWith("offset 500"));

        // With the server stopped, both resuming and asking for a token fail as network errors.
        server.stop();
        assertEquals("NETWORK_ERROR", service.resumeUpload(token, 1000).getErrType());
        Result<UploadToken> noToken = service.getUploadToken(fileInfo("b.bin", new byte[10]));
        assertEquals("NETWORK_ERROR", noToken.getErrType());
        assertEquals("ANDROID_SYS_NETWORK_ERROR", noToken.getErrCode());
    }
}

/*
 * Checks a server-supplied certificate bundle, and stores and reloads it from the app's files
 * directory. validate parses the bytes into X.509 certificates, picks the one whose DNS
 * subject-alternative name or CN equals DOMAIN, checks that certificate's validity period against
 * the current time, then runs PKIX path validation of the whole list against the platform's
 * default trusted issuers. Each stage logs and reports its outcome through reportErrorMsg.
 * putCertificateions writes the raw bytes to CA.cert, and getCertification reads them back through
 * the same parse-and-match steps; both are synchronized on the class so a write and a read cannot
 * interleave, and both need NetworkSdkSetting.context to locate the file.
 */
package anetwork.channel.ssl;

import android.content.Context;

import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

/**
 * 证书校验模块：域名、有效期及证书链校验
 */
public class CertificationValiditor {
    private static final String TAG = "ANet.CertificationValiditor";
    /**
     * Host name compared, ignoring case, against each certificate's DNS alternative names and CN
     * components; it is read here but never reassigned.
     */
    private static String DOMAIN = "m.shop.example";

    /**
     * Stops at the first failing stage (parse, domain, date, chain) and returns false. A full
     * success therefore sends two "passed" reports, for domain and date, before returning true.
     */
    public static Boolean validate(byte[] certs) {
        List<X509Certificate> certificates = getCertifications(certs);
        if (certificates == null) {
            reportErrorMsg("Certificate failed:byteToCert Failed");
            return false;
        }
        X509Certificate certificate = getCertificationByDomain(certificates, DOMAIN);
        if (certificate == null) {
            reportErrorMsg("Certificate failed:Domain Failed");
            return false;
        } else {
            reportErrorMsg("Certificate :Domain passed");
        }

        boolean dateValidate = validateCertificateDate(certificate);

        if (!dateValidate) {
            reportErrorMsg("Certificate failed:Date Failed");
            return false;
        } else {
            reportErrorMsg("Certificate :Date passed");
        }

        // The chain check covers the full parsed list in its original order, not only the
        // domain-matched certificate, so the bytes must list the end-entity certificate first, as
        // PKIX path validation expects.
        Boolean certPath = validateChain(certificates);
        if (!certPath) {
            reportErrorMsg("Certificate failed:Cert Path Failed");
            return false;
        }
        return true;
    }

    /**
     * 记录并上报证书校验信息
     */
    private static void reportErrorMsg(String error) {
        // Any failure in logging or reporting is swallowed, so reporting can never abort a
        // validation run.
        try {
            TBSdkLog.i(TAG, error);
            // Every message goes to the same Page_Net_Exception event, including the "passed"
            // ones.
            UTAdapterUtil.commit("Page_Net_Exception", 65114, 261, error, null, null);
        } catch (Throwable e) {}
    }

    /**
     * Overwrites the single CA.cert file with the bytes as given. The boolean from FileUtil is
     * returned so the caller can decide whether to record the sequence number.
     */
    public static synchronized boolean putCertificateions(byte[] certs, int secquece) {
        File file = getCertsFile();
        boolean ret = FileUtil.byteToFile(certs, file);
        TBSdkLog.i(TAG, "写入证书:" + ret);
        return ret;
    }

    /**
     * 读取本地保存的证书，返回匹配域名的证书
     * 
     * @return the certificate for the domain, or null
     */
    public static synchronized X509Certificate getCertification() {
        // Returns null when the file is missing or unreadable, when parsing fails, or when no
        // certificate matches DOMAIN. Date and chain are not re-checked here; SslCallbackImpl only
        // writes bytes that have already passed validate.
        TBSdkLog.d(TAG, "[getCertifications]");
        X509Certificate certificate = null;
        File file = getCertsFile();
        byte[] certs = FileUtil.filetoByte(file);
        if (certs != null) {
            List<X509Certificate> certificates = getCertifications(certs);
            // getCertifications may return null, and getCertificationByDomain treats a null list
            // as "no match".
            certificate = getCertificationByDomain(certificates, DOMAIN);
        } else {
            TBSdkLog.e(TAG, "getCertification error certs:" + certs);
        }
        return certificate;
    }

    /**
     * Resolves to "<filesDir>/CA.cert", or to null when no context has been set.
     */
    private static File getCertsFile() {
        Context context = NetworkSdkSetting.context;
        if (context != null) {
            String base = context.getFilesDir().getAbsolutePath();
            String certFilePath = base + "/CA.cert";

            return new File(certFilePath);
        } else {
            // 输出debug log
            TBSdkLog.d(TAG, "context :" + context);
            return null;
        }
    }

    /**
     * Scans in list order and returns the first match. Null entries and certificates without a
     * subject are skipped; an empty or null list gives null.
     */
    private static X509Certificate getCertificationByDomain(List<X509Certificate> certs, String domain) {
        X509Certificate cert = null;
        // 遍历查找域名为domain的证书
        if (certs != null) {
            for (int i = 0; i < certs.size(); i++) {
                X509Certificate certificate = certs.get(i);
                if (certificate != null && certificate.getSubjectX500Principal() != null) {
                    if (matchesDomain(certificate, domain)) {
                        cert = certificate;
                        break;
                    }
                }
            }
        }
        return cert;
    }

    /**
     * Each alternative-name entry is a list whose first element is the Integer name type, and 2
     * means dNSName. The comparison is exact apart from case, so a wildcard entry matches only if
     * DOMAIN is literally that text. A parsing error is logged and the CN check below still runs.
     */
    private static boolean matchesDomain(X509Certificate certificate, String domain) {
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> entry : altNames) {
                    if (entry != null && entry.size() >= 2 && Integer.valueOf(2).equals(entry.get(0))
                            && domain.equalsIgnoreCase(String.valueOf(entry.get(1)))) {
                        return true;
                    }
                }
            }
        } catch (CertificateParsingException e) {
            TBSdkLog.e(TAG, "CertificateParsingException", e);
        }
        // RFC 2253 form puts the RDNs in one comma-separated string, for example
        // "CN=host,O=Org,C=XX".
        String name = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
        // Splits on commas or plus signs that are not preceded by a backslash, so an escaped
        // separator stays inside its value; for example "CN=a\,b,O=x" gives "CN=a\,b" and "O=x".
        for (String rdn : name.split("(?<!\\\\)[,+]")) {
            if (rdn.trim().equalsIgnoreCase("CN=" + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null certificate gives false. The check uses the device clock, so a wrong system time can
     * reject a good certificate.
     */
    private static boolean validateCertificateDate(X509Certificate certificate) {
        boolean isCheck = false;
        if (certificate != null) {
            try {
                certificate.checkValidity(new Date());
                isCheck = true;
            } catch (CertificateExpiredException e) {
                isCheck = false;
                TBSdkLog.e(TAG, "CertificateExpiredException", e);
            } catch (CertificateNotYetValidException e) {
                isCheck = false;
                TBSdkLog.e(TAG, "CertificateNotYetValidException", e);
            }
        }
        return isCheck;
    }

    /**
     * translate byte[] to List<X509Certificate>
     * 
     * @param certByte
     * @return
     */
    @SuppressWarnings("unchecked")
    private static List<X509Certificate> getCertifications(byte[] certByte) {
        // generateCertificates reads every certificate in the stream. The result is used only when
        // it is a List, which keeps the byte order that validateChain depends on; otherwise null
        // is returned, and a CertificateException also gives null.
        ByteArrayInputStream bis = null;
        try {
            List<X509Certificate> list = null;
            CertificateFactory factory = CertificateFactory
                .getInstance("X.509");
            bis = new ByteArrayInputStream(certByte);
            Collection<? extends Certificate> certificates = factory
                .generateCertificates(bis);
            if (certificates != null) {
                if (certificates instanceof List<?>) {
                    // The unchecked cast holds because an "X.509" factory produces X509Certificate
                    // elements.
                    list = (List<X509Certificate>) certificates;
                }
            }
            return list;
        } catch (CertificateException e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {}
            }
        }
        return null;
    }

    /**
     * Checks whether the given X509Certificate is self-signed.
     * 
     * @param cert
     * @return Boolean
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    private static boolean isSelfSigned(X509Certificate cert) throws CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // True when the certificate's signature verifies with its own public key.
        return isSignedByCertification(cert, cert);
    }

    /**
     * @param cert
     * @param caCert
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @return
     */
    private static boolean isSignedByCertification(X509Certificate cert, X509Certificate caCert)
            throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        // A signature or key mismatch gives false. Encoding, algorithm or provider errors
        // propagate to the caller instead.
        try {
            PublicKey key = caCert.getPublicKey();
            cert.verify(key);// 证书无效会出现异常错误
            return true;
        } catch (SignatureException sigEx) {
            return false;
        } catch (InvalidKeyException keyEx) {
            return false;
        }
    }

    /**
     * 获取受信任的证书Chain
     * 
     * @return
     */
    private static X509Certificate[] getAcceptedIssuersCerts() {
        // Initializing the default-algorithm factory with a null KeyStore uses the platform's
        // default trust store. The first X509TrustManager's accepted issuers become the anchors,
        // and any exception yields null.
        try {
            X509TrustManager defaultMgr = null;
            TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            for (int i = 0; i < tms.length; i++) {
                if (tms[i] instanceof X509TrustManager) {
                    defaultMgr = (X509TrustManager) tms[i];
                    break;
                }
            }
            if (defaultMgr == null) {
                return null;
            }

            return defaultMgr.getAcceptedIssuers();
        } catch (Exception e) {
            TBSdkLog.e(TAG, "");
        }
        return null;
    }

    /**
     * Each trusted issuer becomes a TrustAnchor. If there are none, the anchor set is empty, the
     * PKIXParameters constructor throws, and the catch returns false.
     */
    private static Boolean validateChain(CertPath certPath) {
        Boolean valid = false;
        try {
            X509Certificate[] trustedCerts = getAcceptedIssuersCerts();
            ArrayList<TrustAnchor> trustAnchors = new ArrayList<TrustAnchor>();
            if (trustedCerts != null) {
                for (int i = 0; i < trustedCerts.length; i++) {
                    trustAnchors.add(new TrustAnchor(trustedCerts[i], null));
                }
            }
            PKIXParameters params = new PKIXParameters(new HashSet(trustAnchors));
            // With revocation off, validation checks signatures, validity periods and constraints
            // along the path without fetching CRLs or OCSP responses.
            params.setRevocationEnabled(false);
            Security.setProperty("ocsp.enable", "true");

            CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator
                .getDefaultType());
            // validate throws CertPathValidatorException on any failure, so reaching a non-null
            // result means the path passed.
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) certPathValidator
                .validate(certPath, params);
            if (null != result) {
                valid = true;
            }
            return valid;
        } catch (Exception e) {
            TBSdkLog.e(TAG, "validateChain exception", e);
        }
        return valid;
    }

    /**
     * generateCertPath keeps the list order. Any exception, including one from the inner
     * validation setup, ends as false.
     */
    public static Boolean validateChain(List<X509Certificate> certs) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath certPath = cf.generateCertPath(certs);
            return validateChain(certPath);
        } catch (Exception e) {
            TBSdkLog.e(TAG, "Certificateion Validator error", e);// Certificate validate error
        }
        return false;
    }

}

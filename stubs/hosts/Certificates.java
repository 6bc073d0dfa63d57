/*
 * Keys come from SunRsaSign, not the AndroidKeyStore provider; certificates use the current
 * millisecond as serial and are valid from a day back for 3650 days.
 */
package hosts;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * For the stand-in hosts of runs and tests: RSA-2048 keys and self-signed certificates, made with
 * BouncyCastle.
 */
public final class Certificates {
    private Certificates() {
    }

    public static KeyPair rsa2048() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate selfSigned(KeyPair pair, String name) throws GeneralSecurityException {
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        try {
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                    BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650L * 86400000L),
                    subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        } catch (OperatorCreationException error) {
            throw new GeneralSecurityException(error);
        }
    }
}

package identity;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The phone's RSA-2048 signing key in the Android key store, made on first use.
 */
public final class KeyPairHolder {
    public static final String ALIAS = "remote_identity_v1";
    public final int kind;
    public final Certificate certificate;
    public final PrivateKey privateKey;

    public KeyPairHolder(int kind) throws GeneralSecurityException, IOException {
        this.kind = kind;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
        }
        certificate = store.getCertificate(ALIAS);
        privateKey = (PrivateKey) store.getKey(ALIAS, null);
        if (certificate == null || privateKey == null) throw new GeneralSecurityException("identity");
    }
}

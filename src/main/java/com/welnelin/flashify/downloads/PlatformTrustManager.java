/*
 * Delegates X.509 certificate checks to the platform's default trust manager, for the TLS context
 * that PlatformTrustSocketFactory builds. The constructor looks up the delegate once and fails if
 * there is none. After that, each check forwards the chain and auth type as given. Any
 * CertificateException from the delegate reaches the TLS handshake unchanged.
 */
package com.welnelin.flashify.downloads;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class PlatformTrustManager implements X509TrustManager {

    // Platform trust manager that performs the actual certificate validation
    private final X509TrustManager platformTrustManager;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        platformTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }

    final PlatformTrustSocketFactory outer;

    PlatformTrustManager(PlatformTrustSocketFactory socketFactory)
            throws NoSuchAlgorithmException, KeyStoreException {
        outer = socketFactory;

        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory load the platform's default trusted
        // certificates instead of an app-supplied store.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        // Only the first X509TrustManager in the array is kept; any others are ignored.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        // This KeyStoreException propagates out of the socket factory's constructor, which
        // declares it.
        if (found == null) {
            throw new KeyStoreException("No X509TrustManager available");
        }
        platformTrustManager = found;
    }
}

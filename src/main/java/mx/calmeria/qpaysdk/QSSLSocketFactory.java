package mx.calmeria.qpaysdk;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Fábrica de sockets TLS que Commond registra para https: confía en lo que confía la plataforma
 * (sin trust store propio, el SSLContext usa los administradores de confianza por defecto).
 */
class QSSLSocketFactory extends SSLSocketFactory {

    QSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);
    }
}

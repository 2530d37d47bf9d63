package com.obrirex.carprotec4g;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's SSLCertificateSocketFactory hands out platform sockets that don't work under
 * Robolectric; the JVM's default factory does the same job here.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static SocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
        return SSLSocketFactory.getDefault();
    }
}

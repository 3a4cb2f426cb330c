package com.privador.android.sdk;

import java.io.Serializable;

/**
 * An EC key pair as JWK JSON bytes: the public JWK, and the JWK holding both public and private keys.
 */
final class JwkKeyPair implements Serializable {
    private final byte[] publicKey;
    private final byte[] privateKey;

    JwkKeyPair(byte[] publicKey, byte[] privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    byte[] getPublicKey() {
        return publicKey;
    }

    byte[] getPrivateKey() {
        return privateKey;
    }
}

// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core;

/**
 * A directory server the SDK encrypts device data for: its id, public key (JWK), key id and CA certificate (PEM).
 */
public class DirectoryServer {
    private final String id;
    private final String publicKeyJwk;
    private final String publicKeyId;
    private final String caCertificatePem;

    public DirectoryServer(String id, String publicKeyJwk, String publicKeyId, String caCertificatePem) {
        this.id = id;
        this.publicKeyJwk = publicKeyJwk;
        this.publicKeyId = publicKeyId;
        this.caCertificatePem = caCertificatePem;
    }

    public String getId() {
        return id;
    }

    public String getPublicKeyJwk() {
        return publicKeyJwk;
    }

    public String getPublicKeyId() {
        return publicKeyId;
    }

    public String getCaCertificatePem() {
        return caCertificatePem;
    }
}

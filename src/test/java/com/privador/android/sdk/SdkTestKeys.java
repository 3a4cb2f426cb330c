/*
 * Test helpers that take the ACS or DS side of the SDK's encrypted messages. They generate P-256
 * keys, derive a shared 32-byte key by ECDH and a single-round SHA-256 ConcatKDF, and wrap or
 * unwrap JSON as compact JWE that uses the key directly with AES-GCM. context() joins these with
 * the class's random IDs, so a test can build an SdkTransactionContext from the SDK keys and ACS
 * key it also uses on the other side.
 */
package com.privador.android.sdk;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.KeyAgreement;

import org.emvco.threeds.core.ChallengeParameters;

/** Keys and JWE for tests that play the ACS or the DS. */
final class SdkTestKeys {
    static final String JOSE = "application/jose; charset=UTF-8";
    /**
     * Random once per class load, so every test in one JVM run shares the same three IDs and can
     * compare against them.
     */
    static final String SERVER_ID = UUID.randomUUID().toString(), ACS_ID = UUID.randomUUID().toString(),
            SDK_ID = UUID.randomUUID().toString();

    static ECKey ecKey() throws Exception {
        return new ECKeyGenerator(Curve.P_256).generate();
    }

    /** ECDH, then ConcatKDF SHA-256: one round over 1, Z, empty AlgorithmID and PartyUInfo, PartyVInfo, 256. */
    static byte[] derive(ECKey priv, ECKey pub, String partyV) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(priv.toECPrivateKey());
        agreement.doPhase(pub.toECPublicKey(), true);
        byte[] z = agreement.generateSecret(), v = partyV.getBytes(StandardCharsets.UTF_8);
        // The size is 4 (counter) + 32 (Z, the P-256 shared secret) + 4 + 4 (the two zero lengths)
        // + 4 (PartyVInfo length) + 4 (key length in bits), which is 52, plus the PartyVInfo
        // bytes; for a 3-byte partyV the buffer is 55 bytes and is filled exactly.
        ByteBuffer info = ByteBuffer.allocate(52 + v.length).putInt(1).put(z).putInt(0).putInt(0).putInt(v.length).put(v).putInt(256);
        // With one round the key is the whole 32-byte SHA-256 digest, which matches the 256 bits
        // written at the end of the input.
        return MessageDigest.getInstance("SHA-256").digest(info.array());
    }

    /**
     * Uses "dir", so the given key itself is the content key and no key is wrapped into the token;
     * the kid lets the receiver tell which key was used.
     */
    static String encrypt(String json, byte[] key, String kid) throws Exception {
        JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128GCM).keyID(kid).build(), new Payload(json));
        jwe.encrypt(new DirectEncrypter(key));
        return jwe.serialize();
    }

    /**
     * Parses the compact form; decryption throws if the AES-GCM tag does not match, so a wrong key
     * or a changed token fails here.
     */
    static String decrypt(String jwe, byte[] key) throws Exception {
        JWEObject object = JWEObject.parse(jwe);
        object.decrypt(new DirectDecrypter(key));
        return object.getPayload().toString();
    }

    /**
     * Only the public half of the ACS key is stored, as JWK JSON; the IDs come from the class
     * constants so assertions can reuse SERVER_ID, ACS_ID and SDK_ID.
     */
    static SdkTransactionContext context(JwkKeyPair sdk, ECKey acs) {
        ChallengeParameters parameters = new ChallengeParameters();
        parameters.set3DSServerTransactionID(SERVER_ID);
        parameters.setAcsTransactionID(ACS_ID);
        SdkTransactionContext transaction = new SdkTransactionContext();
        transaction.setChallengeParameters(parameters);
        transaction.setTransactionId(SDK_ID);
        transaction.setSdkKeys(sdk);
        transaction.setAcsEphemPubKey(acs.toPublicJWK().toJSONString());
        return transaction;
    }
}

/*
 * Checks JweCryptoHelper in two directions. The first is encrypting device data to a directory
 * server key, RSA or EC, and decrypting it again with the test's own private keys. The second is
 * verifying ACS signed content against a CA certificate and passing the payload to
 * AcsSignedContent.create, including the message given when each required member is missing.
 */
package com.privador.android.sdk;

import static com.privador.android.sdk.SdkTestKeys.derive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AcsStandIn;

@RunWith(RobolectricTestRunner.class)
public class JweCryptoHelperTest {
    private final JweCryptoHelper crypto = new JweCryptoHelper();

    @Test
    public void encryptsDeviceDataToRsaAndEcDirectoryServerKeys() throws Exception {
        JwkKeyPair sdk = crypto.generateEphemeralJwkPair();
        ECKey sdkPublic = ECKey.parse(new String(sdk.getPublicKey()));
        // The public encoding must have no private parameters, and the private encoding must have
        // them.
        assertTrue(!sdkPublic.isPrivate() && ECKey.parse(new String(sdk.getPrivateKey())).isPrivate());

        RSAKey rsa = new RSAKeyGenerator(2048).generate();
        // The arguments are the payload, the directory server ID, the key ID, the server's public
        // JWK bytes and the SDK private key.
        JWEObject jwe = JWEObject.parse(crypto.encryptJwe("{\"DV\":\"1.0\"}", "ds1", "key1",
                rsa.toPublicJWK().toJSONString().getBytes(), sdk.getPrivateKey()));
        // For an RSA key the header carries RSA-OAEP-256 and the given key ID. Both are joined so
        // one assert checks them.
        assertEquals(JWEAlgorithm.RSA_OAEP_256 + "key1", jwe.getHeader().getAlgorithm() + jwe.getHeader().getKeyID());
        jwe.decrypt(new RSADecrypter(rsa));
        assertEquals("{\"DV\":\"1.0\"}", jwe.getPayload().toString());

        ECKey ds = SdkTestKeys.ecKey();
        // The key ID is null on the EC path.
        String ec = crypto.encryptJwe("data", "ds1", null, ds.toPublicJWK().toJSONString().getBytes(), sdk.getPrivateKey());
        // With an EC key the content is encrypted directly ("dir"). The SDK public key travels as
        // the ephemeral key in the header, so the receiver can derive the same key.
        assertEquals(JWEAlgorithm.DIR, JWEObject.parse(ec).getHeader().getAlgorithm());
        assertEquals(sdkPublic, JWEObject.parse(ec).getHeader().getEphemeralPublicKey());
        // The derivation takes the directory server ID "ds1" as its third input, and only the
        // first 16 derived bytes are needed to decrypt.
        assertEquals("data", SdkTestKeys.decrypt(ec, Arrays.copyOf(derive(ds, sdkPublic, "ds1"), 16)));
    }

    @Test
    public void acsSignedContentAndItsErrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ECKey signer = SdkTestKeys.ecKey();
        // The payload holds the three members AcsSignedContent.create reads: acsURL,
        // acsEphemPubKey and sdkEphemPubKey.
        JsonObject payload = JsonParser.parseString("{\"acsURL\":\"https://acs/creq\"}").getAsJsonObject();
        payload.add("acsEphemPubKey", JsonParser.parseString(SdkTestKeys.ecKey().toPublicJWK().toJSONString()));
        payload.add("sdkEphemPubKey", JsonParser.parseString(signer.toPublicJWK().toJSONString()));
        byte[] dsCa = AcsStandIn.certificatePem().getBytes();
        JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.ES256), new Payload(payload.toString()));
        jws.sign(new ECDSASigner(signer));
        // A JWS signed only with a bare EC key, with no certificate in its header, is rejected
        // against the CA certificate.
        assertThrows(JweCryptoHelper.ProcessingException.class, () -> crypto.verifySignature(jws.serialize(), dsCa));

        // AcsStandIn.sign produces content that verifySignature accepts against the same
        // certificate. The returned payload text is then parsed by create.
        AcsSignedContent content = AcsSignedContent.create(context, crypto.verifySignature(AcsStandIn.sign(payload.toString()), dsCa));
        // The getters return JSON strings, so they are compared after parsing.
        assertEquals(payload.get("acsEphemPubKey"), JsonParser.parseString(content.getAcsEphemPubKey()));
        assertEquals(payload.get("sdkEphemPubKey"), JsonParser.parseString(content.getSdkEphemPubKey()));
        assertEquals("https://acs/creq", content.getAcsUrl());
        // Each required member is removed in turn. Each time, create must throw with a message
        // naming that member.
        for (String name : new String[] {"acsEphemPubKey", "sdkEphemPubKey", "acsURL"}) {
            JsonObject missing = payload.deepCopy();
            missing.remove(name);
            assertEquals("Invalid payload parameter: " + name, assertThrows(RuntimeException.class,
                    () -> AcsSignedContent.create(context, missing.toString())).getMessage());
        }
    }
}

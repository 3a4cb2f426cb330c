package com.privador.android.sdk;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;

import org.emvco.threeds.core.exceptions.InvalidInputException;

final class JweCryptoHelper {
  private static final org.spongycastle.jce.provider.BouncyCastleProvider securityProvider = new org.spongycastle.jce.provider.BouncyCastleProvider();
  private static final Logger logger = new Logger(JweCryptoHelper.class);
  private static final EncryptionMethod encryptionMethod = EncryptionMethod.A128GCM;

  /**
   * Removes prefix and postfix from PEM representation like:
   * <br>
   *   -----BEGIN CERTIFICATE-----<br>
   *   MIIEXTCCA0WgAwIBAgIJAJBM ... 99cVdjEtROkS=<br>
   *   -----END CERTIFICATE-----<br>
   * <br>
   * and returns only base 64 encoded data.
   *
   * @param pemStr PEM encoded string
   * @return base64 encoded DER data
   */
  private String stripPemArmor(String pemStr) {
    final int begin = pemStr.indexOf("-----BEGIN");
    if (begin == -1) {
      return pemStr;
    }
    return pemStr.substring(pemStr.indexOf("\n", begin), pemStr.indexOf("-----END"));
  }

  /**
   * Tries to create X509Certificate from DER encoded bytes with each installed security provider.
   *
   * @param certBytes DER encoded certificate bytes
   * @return certificate instance
   */
  private X509Certificate parseCertificate(byte[] certBytes) {
    if (certBytes == null || certBytes.length == 0) {
      throw new RuntimeException("Failed to parse certificate!");
    }

    for (Provider certProvider : Security.getProviders()) {
      try {
        Certificate certificate =
            CertificateFactory.getInstance("X.509", certProvider.getName())
                .generateCertificate(new ByteArrayInputStream(certBytes));
        if (certificate instanceof X509Certificate && certificate.getPublicKey() != null) {
          return (X509Certificate) certificate;
        }
      } catch (Exception ignored) {
      }
    }
    throw new ProcessingException("Neither of security providers were able to parse certificate!");
  }

  private void insertSecurityProvider() {
    Security.insertProviderAt(securityProvider, 1);
  }

  private void removeSecurityProvider() {
    Security.removeProvider("SC");
  }

  /**
   * Generates an EC key pair on the secp256r1 curve.
   *
   * @return generated {@link KeyPair}
   */
  private KeyPair generateEcKeyPair() {
    try {
      KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("EC");
      ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1");
      keyGenerator.initialize(ecSpec);
      return keyGenerator.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Failed to obtain an instance of ECC KeyPairGenerator!", e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException("Invalid algorithm parameter!", e);
    }
  }

  /**
   * Generates EC keys and puts them into a JWK key pair: the public JWK and the JWK holding
   * both public and private keys, each as JSON bytes.
   *
   * @return generated key pair in JWK form
   */
  JwkKeyPair generateEphemeralJwkPair() {
    try {
      insertSecurityProvider();

      KeyPair keyPair = generateEcKeyPair();

      ECKey publicKeyJwk = new ECKey.Builder(Curve.P_256, (ECPublicKey) keyPair.getPublic()).build();
      ECKey privateKeyJwk = new ECKey.Builder(Curve.P_256, (ECPublicKey) keyPair.getPublic()).privateKey((ECPrivateKey) keyPair.getPrivate()).build();

      return new JwkKeyPair(publicKeyJwk.toJSONString().getBytes(), privateKeyJwk.toJSONString().getBytes());
    } finally {
      removeSecurityProvider();
    }
  }

  /**
   * Encrypts the message using public key passed in JWK format.
   * <br>
   * For an RSA public JWK the content is encrypted with that key.<br>
   * For an EC public JWK a key is derived by key agreement between that public key and the
   * sender's private key, and the content is encrypted directly with the first 16 bytes of it.<br>
   *
   * @param contentForEncrypt   content to encrypt
   * @param partyVInfo          value passed to the key agreement derivation
   * @param keyId               key identifier set on the JWE header when not empty
   * @param jwkPublicKey        recipient's public JWK
   * @param senderJwkPrivateKey sender's EC JWK holding the private key used for key agreement
   * @return data in JWE COMPACT serialization form, or null when the JWK is neither RSA nor EC
   */
  String encryptJwe(String contentForEncrypt, String partyVInfo, String keyId, byte[] jwkPublicKey, byte[] senderJwkPrivateKey)
      throws JOSEException, ParseException {
    try {
      insertSecurityProvider();

      String result = null;
      JWK jwk = JWK.parse(new String(jwkPublicKey));
      if (jwk instanceof RSAKey) {
        RSAPublicKey publicKey = ((RSAKey) jwk).toRSAPublicKey();
        JWEHeader.Builder builder = new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, encryptionMethod);
        if (Base64Util.isNotEmpty(keyId)) {
          builder.keyID(keyId);
        }
        JWEHeader header = builder.build();
        Payload payload = new Payload(contentForEncrypt);
        final JWEObject jweObject = new JWEObject(header, payload);
        final JWEEncrypter encrypter = new RSAEncrypter(publicKey);
        encrypter.getJCAContext().setProvider(securityProvider);
        jweObject.encrypt(encrypter);
        result = jweObject.serialize();
      } else if (jwk instanceof ECKey) {
        ECPublicKey publicKey = ((ECKey) jwk).toECPublicKey();
        ECKey senderJwk = (ECKey) JWK.parse(new String(senderJwkPrivateKey));
        SecretKey sharedKey = deriveKey(senderJwk.toECPrivateKey(), publicKey, partyVInfo);
        JWEHeader.Builder builder = new JWEHeader.Builder(JWEAlgorithm.DIR, encryptionMethod)
            .ephemeralPublicKey(senderJwk.toPublicJWK());
        if (Base64Util.isNotEmpty(keyId)) {
          builder.keyID(keyId);
        }
        JWEHeader header = builder.build();
        final JWEObject jweObject = new JWEObject(header, new Payload(contentForEncrypt));
        final DirectEncrypter encrypter = new DirectEncrypter(ByteUtils.subArray(sharedKey.getEncoded(), 0, 16));
        encrypter.getJCAContext().setProvider(securityProvider);
        jweObject.encrypt(encrypter);
        result = jweObject.serialize();
      }
      return result;
    } finally {
      removeSecurityProvider();
    }
  }

  /**
   * Parses the compact JWS object sent by the ACS, validates its certificate chain (x5c) against the
   * DS CA certificate and its signature against the ACS certificate, and extracts its inner content.
   *
   * @param acsSignedContentStr content in JWS compact form
   * @param dsCaCertificatePem DS CA certificate in PEM format
   * @return payload of the parsed compact JWS object
   */
  String verifySignature(String acsSignedContentStr, byte[] dsCaCertificatePem) {
    logger.debug("Entered verifySignature, acsSignedContentStr: '" + acsSignedContentStr + "', dsCaCertificatePem: '" + new String(dsCaCertificatePem) + "'");
    try {
      insertSecurityProvider();

      // Parse the compact JWS string
      final JWSObject jwsObject = JWSObject.parse(acsSignedContentStr);

      final List<X509Certificate> chain = new ArrayList<>();
      for (Base64 der : jwsObject.getHeader().getX509CertChain()) {
        chain.add(parseCertificate(der.decode()));
      }
      final X509Certificate dsCa = parseCertificate(new Base64(stripPemArmor(new String(dsCaCertificatePem))).decode());
      final PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(dsCa, null)));
      parameters.setRevocationEnabled(false);
      CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(chain), parameters);
      if (!jwsObject.verify(new DefaultJWSVerifierFactory().createJWSVerifier(jwsObject.getHeader(), chain.get(0).getPublicKey()))) {
        throw new ProcessingException("The ACS signature is not valid");
      }

      return jwsObject.getPayload().toString();

    } catch (Exception e) {
      logger.warn("Failed to parse/verify the signature", e);
      throw new ProcessingException("Failed to parse/verify the signature", e);
    } finally {
      removeSecurityProvider();
    }
  }

  /**
   * Decrypts the message using public and private keys passed in JWK format.
   * <br>
   * A key is derived by key agreement between both keys; its second half decrypts the content.
   *
   * @param acsEncryptedContent encrypted content in JWE compact form
   * @param jwkPublicKey        EC JWK containing the public key
   * @param jwkPrivateKey       EC JWK containing the private key
   * @param partyVInfo          value passed to the key agreement derivation
   * @return decrypted data
   */
  String decryptJwe(byte[] acsEncryptedContent, byte[] jwkPublicKey, byte[] jwkPrivateKey, String partyVInfo)
      throws JOSEException, ParseException {
    try {
      insertSecurityProvider();

      ECPublicKey ecPublicKey = ((ECKey) JWK.parse(new String(jwkPublicKey))).toECPublicKey();
      ECPrivateKey ecPrivateKey = ((ECKey) JWK.parse(new String(jwkPrivateKey))).toECPrivateKey();

      SecretKey sharedKey = deriveKey(ecPrivateKey, ecPublicKey, partyVInfo);
      final byte[] cekBytes = ByteUtils.subArray(sharedKey.getEncoded(), sharedKey.getEncoded().length / 2, sharedKey.getEncoded().length / 2);

      final JWEObject jweObject = JWEObject.parse(new String(acsEncryptedContent));
      final DirectDecrypter decrypter = new DirectDecrypter(cekBytes);
      decrypter.getJCAContext().setProvider(securityProvider);
      jweObject.decrypt(decrypter);

      return jweObject.getPayload().toString();
    } finally {
      removeSecurityProvider();
    }
  }

  /**
   * Encrypts the message with the first half of a key derived by key agreement between the
   * passed JWK keys, putting the encoded counter into the JWE header.
   *
   * @param content            content to encrypt
   * @param jwkPublicKey       EC JWK containing the public key
   * @param jwkPrivateKey      EC JWK containing the private key
   * @param keyId              key identifier set on the JWE header
   * @param partyVInfo         value passed to the key agreement derivation
   * @param initCounter        counter value written into the last 4 of 12 bytes
   * @return encrypted data in JWE COMPACT serialization form
   */
  String encryptJweWithCounter(byte[] content, byte[] jwkPublicKey, byte[] jwkPrivateKey, String keyId, String partyVInfo, String initCounter)
      throws JOSEException, ParseException {
    try {
      insertSecurityProvider();

      ECPublicKey ecPublicKey = ((ECKey) JWK.parse(new String(jwkPublicKey))).toECPublicKey();
      ECPrivateKey ecPrivateKey = ((ECKey) JWK.parse(new String(jwkPrivateKey))).toECPrivateKey();

      final ByteBuffer encryptionCounter = ByteBuffer.allocate(12);
      encryptionCounter.putInt(8, Integer.parseInt(initCounter));

      SecretKey sharedKey = deriveKey(ecPrivateKey, ecPublicKey, partyVInfo);
      byte[] cek = ByteUtils.subArray(sharedKey.getEncoded(), 0, sharedKey.getEncoded().length / 2);

      JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, encryptionMethod)
          .iv(Base64URL.encode(encryptionCounter.array()))
          .keyID(keyId).build();

      final JWEObject jweObject = new JWEObject(header, new Payload(content));
      final DirectEncrypter encrypter = new DirectEncrypter(cek);
      encrypter.getJCAContext().setProvider(securityProvider);
      jweObject.encrypt(encrypter);

      return jweObject.serialize();
    } finally {
      removeSecurityProvider();
    }
  }

  /**
   * Derives a 256-bit key: Z = ECDH(privateKey, publicKey), then ConcatKDF with SHA-256, AlgorithmID and
   * PartyUInfo empty, PartyVInfo the given string and SuppPubInfo 256 (each length-prefixed as in JWA).
   */
  private SecretKey deriveKey(ECPrivateKey privateKey, ECPublicKey publicKey, String partyVInfo) throws JOSEException {
    SecretKey z = ECDH.deriveSharedSecret(publicKey, privateKey, securityProvider);
    return new ConcatKDF("SHA-256").deriveKey(z, 256, ConcatKDF.encodeStringData(""), ConcatKDF.encodeStringData(""),
        ConcatKDF.encodeStringData(partyVInfo), ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData());
  }

  void validateX509Certificate(String certificate) {
    try {
      parseCertificate(new Base64(stripPemArmor(certificate)).decode());
    } catch (Exception e) {
      throw new InvalidInputException("X509 Certificate could not be parsed: " + certificate);
    }

  }

  void validateJwkPublicKey(String jwkPublicKey) {
    try {
      JWK.parse(jwkPublicKey);
    } catch (Exception e) {
      throw new InvalidInputException("JWK public key could not be parsed: " + jwkPublicKey);
    }

  }

  class ProcessingException extends RuntimeException {
    ProcessingException(String message) {
      super(message);
    }

    ProcessingException(String message, Throwable cause) {
      super(message, cause);
    }
  }

}

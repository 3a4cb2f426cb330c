package com.privador.android.sdk;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;

import javax.crypto.SecretKey;

import org.emvco.threeds.core.exceptions.InvalidInputException;

final class JweCryptoHelper {
  private static final org.spongycastle.jce.provider.BouncyCastleProvider securityProvider = new org.spongycastle.jce.provider.BouncyCastleProvider();
  private static final Logger logger = new Logger(CryptoUtils.class);
  private static final com.nimbusds.jose.d encryptionMethod = com.nimbusds.jose.d.g;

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

      com.nimbusds.jose.jwk.b publicKeyJwk = new com.nimbusds.jose.jwk.b.a(com.nimbusds.jose.jwk.a.a, (ECPublicKey) keyPair.getPublic()).a();
      com.nimbusds.jose.jwk.b privateKeyJwk = new com.nimbusds.jose.jwk.b.a(com.nimbusds.jose.jwk.a.a, (ECPublicKey) keyPair.getPublic()).a((ECPrivateKey) keyPair.getPrivate()).a();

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
   * @param contentForEncrypt  content to encrypt
   * @param ecKeyHashAlg       value passed to the key agreement derivation
   * @param ecPubKeyIdForTag   key identifier set on the JWE header when not empty
   * @param jwkPublicKey       recipient's public JWK
   * @param senderJwkPublicKey sender's EC JWK holding the private key used for key agreement
   * @return data in JWE COMPACT serialization form, or null when the JWK is neither RSA nor EC
   */
  String encryptJwe(String contentForEncrypt, String ecKeyHashAlg, String ecPubKeyIdForTag, byte[] jwkPublicKey, byte[] senderJwkPublicKey)
      throws com.nimbusds.jose.f, ParseException {
    try {
      insertSecurityProvider();

      String result = null;
      com.nimbusds.jose.jwk.d jwk = com.nimbusds.jose.jwk.d.a(new String(jwkPublicKey));
      if (jwk instanceof com.nimbusds.jose.jwk.k) {
        RSAPublicKey publicKey = ((com.nimbusds.jose.jwk.k) jwk).a();
        com.nimbusds.jose.m.a builder = new com.nimbusds.jose.m.a(com.nimbusds.jose.i.d, encryptionMethod);
        if (Base64Util.isNotEmpty(ecPubKeyIdForTag)) {
          builder.b(ecPubKeyIdForTag);
        }
        com.nimbusds.jose.m header = builder.a();
        Payload payload = new Payload(contentForEncrypt);
        final JWEObject jweObject = new JWEObject(header, payload);
        final com.nimbusds.jose.l encrypter = new com.nimbusds.jose.crypto.d(publicKey);
        encrypter.e().b(securityProvider);
        jweObject.a(encrypter);
        result = jweObject.h();
      } else if (jwk instanceof com.nimbusds.jose.jwk.b) {
        ECPublicKey publicKey = ((com.nimbusds.jose.jwk.b) jwk).d();
        com.nimbusds.jose.jwk.b senderJwk = (com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(senderJwkPublicKey));
        SecretKey sharedKey = com.nimbusds.jose.crypto.c.a(senderJwk.e(), publicKey, ecKeyHashAlg);
        com.nimbusds.jose.m.a builder = new com.nimbusds.jose.m.a(com.nimbusds.jose.i.h, encryptionMethod)
            .b(senderJwk.g());
        if (Base64Util.isNotEmpty(ecPubKeyIdForTag)) {
          builder.b(ecPubKeyIdForTag);
        }
        com.nimbusds.jose.m header = builder.a();
        final JWEObject jweObject = new JWEObject(header, new Payload(contentForEncrypt));
        final com.nimbusds.jose.crypto.b encrypter = new com.nimbusds.jose.crypto.b(com.nimbusds.jose.b.e.a(sharedKey.getEncoded(), 0, 16));
        encrypter.d().b(securityProvider);
        jweObject.a(encrypter);
        result = jweObject.h();
      }
      return result;
    } finally {
      removeSecurityProvider();
    }
  }

  /**
   * Parses the compact JWS object sent by the ACS and extracts its inner content.
   * Validation against the DS CA certificate is disabled in this build.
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
      final JWSObject jwsObject = JWSObject.b(acsSignedContentStr);

      logger.info("DS CA CERTIFICATE VALIDATION IS DISABLED IN BUILD CONFIG. IT MUST BE ENABLED IN PRODUCTION");

      return jwsObject.a().toString();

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
   * @param ecAKeyHashAlg       value passed to the key agreement derivation
   * @return decrypted data
   */
  String decryptJwe(byte[] acsEncryptedContent, byte[] jwkPublicKey, byte[] jwkPrivateKey, String ecAKeyHashAlg)
      throws com.nimbusds.jose.f, ParseException {
    try {
      insertSecurityProvider();

      ECPublicKey ecPublicKey = ((com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(jwkPublicKey))).d();
      ECPrivateKey ecPrivateKey = ((com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(jwkPrivateKey))).e();

      SecretKey sharedKey = com.nimbusds.jose.crypto.c.a(ecPrivateKey, ecPublicKey, ecAKeyHashAlg);
      final byte[] cekBytes = com.nimbusds.jose.b.e.a(sharedKey.getEncoded(), sharedKey.getEncoded().length / 2, sharedKey.getEncoded().length / 2);

      final JWEObject jweObject = JWEObject.b(new String(acsEncryptedContent));
      final com.nimbusds.jose.crypto.DirectDecrypter decrypter = new com.nimbusds.jose.crypto.DirectDecrypter(cekBytes);
      decrypter.d().a(securityProvider);
      jweObject.a(decrypter);

      return jweObject.a().toString();
    } finally {
      removeSecurityProvider();
    }
  }

  /**
   * Encrypts the message with the first half of a key derived by key agreement between the
   * passed JWK keys, putting the encoded counter into the JWE header.
   *
   * @param cardDataObjStr     content to encrypt
   * @param jwkPublicKey       EC JWK containing the public key
   * @param jwkPrivateKey      EC JWK containing the private key
   * @param ecPubKeyIdForTag   key identifier set on the JWE header
   * @param ecDAlgKeyHash      value passed to the key agreement derivation
   * @param initCounter        counter value written into the last 4 of 12 bytes
   * @return encrypted data in JWE COMPACT serialization form
   */
  String encryptJweWithCounter(byte[] cardDataObjStr, byte[] jwkPublicKey, byte[] jwkPrivateKey, String ecPubKeyIdForTag, String ecDAlgKeyHash, String initCounter)
      throws com.nimbusds.jose.f, ParseException {
    try {
      insertSecurityProvider();

      ECPublicKey ecPublicKey = ((com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(jwkPublicKey))).d();
      ECPrivateKey ecPrivateKey = ((com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(jwkPrivateKey))).e();

      int initCtr = Integer.parseInt(initCounter);
      final ByteBuffer encryptionCounter = ByteBuffer.allocate(12);
      encryptionCounter.putInt(8, initCtr);

      SecretKey sharedKey = com.nimbusds.jose.crypto.c.a(ecPrivateKey, ecPublicKey, ecDAlgKeyHash);
      byte[] cek = com.nimbusds.jose.b.e.a(sharedKey.getEncoded(), 0, sharedKey.getEncoded().length / 2);

      com.nimbusds.jose.m header = new com.nimbusds.jose.m.a(com.nimbusds.jose.i.h, encryptionMethod)
          .f(com.nimbusds.jose.b.c.a(encryptionCounter.array()))
          .b(ecPubKeyIdForTag).a();

      final JWEObject jweObject = new JWEObject(header, new Payload(cardDataObjStr));
      final com.nimbusds.jose.crypto.b encrypter = new com.nimbusds.jose.crypto.b(cek);
      encrypter.d().b(securityProvider);
      jweObject.a(encrypter);

      return jweObject.h();
    } finally {
      removeSecurityProvider();
    }
  }

  void validateX509Certificate(String certificate) {
    try {
      parseCertificate(new com.nimbusds.jose.b.a(stripPemArmor(certificate)).a());
    } catch (Exception e) {
      throw new InvalidInputException("X509 Certificate could not be parsed: " + certificate);
    }

  }

  void validateJwkPublicKey(String jwkPublicKey) {
    try {
      com.nimbusds.jose.jwk.d.a(jwkPublicKey);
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

// Stand-in for a 3DS Server together with its directory server (DS) of EMV 3-D Secure 2.1: the endpoint the challenge
// widget talks to (plain HTTP on 127.0.0.1: init, challenge-request, app-final-cres); it owns the DS key pair.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 3DS Server + DS stand-in. Settings are public fields (port and ecDsKey before {@link #start}). Each ARes "C" is
 * registered with the given ACS, whose record gives the final outcome.
 */
public final class ThreeDsServerStandIn {
  public volatile int port;
  /** The path segment before the action: {@code <endpoint>/<api>/<action>}. */
  public volatile String api = "api";
  /** The DS id (also PartyVInfo of the EC key derivation); null: init answers no dsIdentifier. */
  public volatile String dsId = "F000000001";
  /** The DS key: EC P-256 (device data in alg dir with epk) when true, else RSA (RSA-OAEP-256). */
  public volatile boolean ecDsKey;
  /** ARes transStatus Y instead of C. */
  public volatile boolean frictionless;
  /** When set, the ARes has this transStatus (e.g. "N"), with acsURL only when acsUrlWithStatus. */
  public volatile String transStatus;
  public volatile boolean acsUrlWithStatus;
  /** Milliseconds each answer is held back. */
  public volatile long delayMillis;

  private static final String UUID_FORMAT = "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";
  private final AcsStandIn acs;
  private final String keyId = "ds-" + UUID.randomUUID();
  // threeDSServerTransID -> acsTransID ("" until the AReq)
  private final Map<String, String> transactions = new ConcurrentHashMap<>();
  private JWK dsKey;
  private volatile String lastDeviceInfo;
  /** The headers of the latest request. */
  public volatile Headers lastHeaders;
  private HttpServer server;
  private ExecutorService executor;

  /** @param acs the (started) ACS the challenges go to */
  public ThreeDsServerStandIn(AcsStandIn acs) {
    this.acs = acs;
  }

  /** Makes the DS key pair and starts listening on 127.0.0.1. */
  public ThreeDsServerStandIn start() throws Exception {
    dsKey = ecDsKey ? new ECKeyGenerator(Curve.P_256).keyID(keyId).generate() : new RSAKeyGenerator(2048).keyID(keyId).generate();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", this::serve);
    server.setExecutor(executor = Executors.newCachedThreadPool());
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** The widget's endpoint: http://127.0.0.1:PORT. */
  public String endpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The DS public key as JWK JSON. */
  public String dsPublicKeyJwk() {
    return dsKey.toPublicJWK().toJSONString();
  }

  public String dsKeyId() {
    return keyId;
  }

  /** A CA certificate PEM for the SDK's directory server entry (the ACS certificate). */
  public String dsCaCertificatePem() throws Exception {
    return AcsStandIn.certificatePem();
  }

  /** The device information (JSON) decrypted from the latest good AReq. */
  public String lastDeviceInfo() {
    return lastDeviceInfo;
  }

  private void serve(HttpExchange ex) throws IOException {
    try {
      lastHeaders = ex.getRequestHeaders();
      Thread.sleep(delayMillis);
      String[] path = ex.getRequestURI().getPath().split("/");
      String action = path.length == 3 && path[1].equals(api) ? path[2] : "";
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (action.equals("init")) {
        String id = UUID.randomUUID().toString();
        transactions.put(id, "");
        JsonObject o = new JsonObject();
        o.addProperty("threeDSServerTransID", id);
        if (dsId != null) {
          o.addProperty("dsIdentifier", dsId);
        }
        answer(ex, o);
      } else if (action.equals("challenge-request") || action.equals("app-final-cres")) {
        boolean aReq = action.equals("challenge-request");
        JsonObject m = null;
        try {
          try {
            m = JsonParser.parseString(body).getAsJsonObject();
          } catch (RuntimeException e) {
            throw badFormat(aReq ? "AReq" : "CRes");
          }
          answer(ex, aReq ? aRes(m) : outcome(m));
        } catch (AcsStandIn.Bad b) {
          JsonObject e = AcsStandIn.erro("S", b, aReq ? "AReq" : "CRes");
          for (String id : new String[] {"threeDSServerTransID", "sdkTransID", "acsTransID"}) {
            String value = m == null ? null : AcsStandIn.str(m, id);
            if (value != null && value.matches(UUID_FORMAT)) {
              e.addProperty(id, value);
            }
          }
          answer(ex, e);
        }
      } else {
        AcsStandIn.send(ex, 404, "text/plain", "no such api/action: " + ex.getRequestURI().getPath());
      }
    } catch (Exception e) {
      AcsStandIn.send(ex, 500, "text/plain", String.valueOf(e));
    }
  }

  private static void answer(HttpExchange ex, JsonObject o) throws IOException {
    AcsStandIn.send(ex, 200, "application/json; charset=UTF-8", o.toString());
  }

  private static String required(JsonObject m, String name) throws AcsStandIn.Bad {
    String value = AcsStandIn.str(m, name);
    if (value == null || value.isEmpty()) {
      throw new AcsStandIn.Bad("201", "Required data element missing", name);
    }
    return value;
  }

  private static AcsStandIn.Bad badFormat(String name) {
    return new AcsStandIn.Bad("203", "Format of one or more data elements is invalid", name);
  }

  private JsonObject aRes(JsonObject aReq) throws Exception {
    for (String name : new String[] {"sdkTransID", "sdkAppID", "sdkEncData", "sdkEphemPubKey", "sdkReferenceNumber",
        "messageVersion", "sdkMaxTimeout"}) {
      required(aReq, name);
    }
    for (String name : new String[] {"sdkTransID", "sdkAppID"}) {
      if (!AcsStandIn.str(aReq, name).matches(UUID_FORMAT)) {
        throw badFormat(name);
      }
    }
    if (!"2.1.0".equals(AcsStandIn.str(aReq, "messageVersion"))) {
      throw badFormat("messageVersion");
    }
    String timeout = AcsStandIn.str(aReq, "sdkMaxTimeout");
    if (!timeout.matches("\\d{2,}") || Integer.parseInt(timeout) < 5) {
      throw badFormat("sdkMaxTimeout");
    }
    JsonElement sdkKey = aReq.get("sdkEphemPubKey");
    try {
      ECKey key = ECKey.parse(sdkKey.getAsJsonObject().toString());
      if (!Curve.P_256.equals(key.getCurve()) || key.isPrivate()) {
        throw new IllegalStateException();
      }
    } catch (java.text.ParseException | IllegalStateException e) {
      throw badFormat("sdkEphemPubKey");
    }
    String serverTransID = AcsStandIn.str(aReq, "threeDSServerTransID");
    if (serverTransID == null) {
      serverTransID = UUID.randomUUID().toString();
    } else if (!"".equals(transactions.get(serverTransID))) {
      throw badFormat("threeDSServerTransID");
    }
    String deviceInfo = decrypt(AcsStandIn.str(aReq, "sdkEncData"));
    try {
      JsonObject info = JsonParser.parseString(deviceInfo).getAsJsonObject();
      if (!info.has("DV") || !info.get("DD").isJsonObject()) {
        throw new IllegalStateException();
      }
    } catch (RuntimeException e) {
      throw badFormat("sdkEncData");
    }
    lastDeviceInfo = deviceInfo;

    String status = transStatus != null ? transStatus : frictionless ? "Y" : "C";
    String acsTransID = UUID.randomUUID().toString();
    JsonObject aRes = new JsonObject();
    if ("C".equals(status)) {
      AcsStandIn.Registration r = acs.register(sdkKey.toString(), AcsStandIn.str(aReq, "sdkReferenceNumber"),
          AcsStandIn.str(aReq, "sdkTransID"), serverTransID);
      acsTransID = r.acsTransID();
      JsonObject content = new JsonObject();
      content.add("acsEphemPubKey", JsonParser.parseString(r.acsEphemPubKey()));
      content.add("sdkEphemPubKey", sdkKey);
      content.addProperty("acsURL", r.acsURL());
      aRes.addProperty("acsURL", r.acsURL());
      aRes.addProperty("acsSignedContent", AcsStandIn.sign(content.toString()));
    } else if (transStatus != null && acsUrlWithStatus) {
      aRes.addProperty("acsURL", acs.challengeUrl());
    }
    transactions.put(serverTransID, acsTransID);
    aRes.addProperty("threeDSServerTransID", serverTransID);
    aRes.addProperty("dsTransID", UUID.randomUUID().toString());
    aRes.addProperty("acsTransID", acsTransID);
    aRes.addProperty("sdkTransID", AcsStandIn.str(aReq, "sdkTransID"));
    aRes.addProperty("messageVersion", "2.1.0");
    aRes.addProperty("messageType", "ARes");
    aRes.addProperty("acsReferenceNumber", AcsStandIn.REFERENCE_NUMBER);
    aRes.addProperty("transStatus", status);
    return aRes;
  }

  // RSA DS key: RSA-OAEP-256 / A128GCM; EC DS key: dir / A128GCM, the CEK derived from the DS key and the epk
  private String decrypt(String encData) throws AcsStandIn.Bad {
    try {
      JWEObject jwe = JWEObject.parse(encData);
      JWEHeader h = jwe.getHeader();
      if (!EncryptionMethod.A128GCM.equals(h.getEncryptionMethod()) || h.getKeyID() != null && !keyId.equals(h.getKeyID())) {
        throw new IllegalStateException("enc or kid");
      }
      if (dsKey instanceof RSAKey && JWEAlgorithm.RSA_OAEP_256.equals(h.getAlgorithm())) {
        jwe.decrypt(new RSADecrypter((RSAKey) dsKey));
      } else if (dsKey instanceof ECKey && JWEAlgorithm.DIR.equals(h.getAlgorithm())) {
        byte[] key = AcsStandIn.derive(((ECKey) dsKey).toECPrivateKey(), ((ECKey) h.getEphemeralPublicKey()).toECPublicKey(), dsId);
        jwe.decrypt(new DirectDecrypter(Arrays.copyOf(key, 16)));
      } else {
        throw new IllegalStateException("alg");
      }
      return jwe.getPayload().toString();
    } catch (Exception e) {
      throw new AcsStandIn.Bad("302", "Data decryption failure", "sdkEncData");
    }
  }

  private JsonObject outcome(JsonObject cres) throws AcsStandIn.Bad {
    String serverTransID = required(cres, "threeDSServerTransID");
    String acsTransID = required(cres, "acsTransID");
    if (!acsTransID.equals(transactions.get(serverTransID))) {
      throw badFormat("acsTransID");
    }
    String status = acs.transStatus(acsTransID);
    if (status == null) {
      throw new AcsStandIn.Bad("203", "No challenge result recorded for the transaction", "transStatus");
    }
    JsonObject o = new JsonObject();
    o.addProperty("threeDSServerTransID", serverTransID);
    o.addProperty("acsTransID", acsTransID);
    o.addProperty("messageVersion", "2.1.0");
    o.addProperty("transStatus", status);
    return o;
  }
}

// Stand-in for an issuer's ACS (Access Control Server) of EMV 3-D Secure 2.1, app channel: HTTPS on 127.0.0.1 with a
// self-signed certificate; it takes the SDK's encrypted CReq messages and answers encrypted CRes messages.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * ACS stand-in. Settings are public fields. {@link #register} opens a challenge: the 3DS Server stand-in calls it for
 * each ARes "C"; tests that start the challenge screen themselves call it directly.
 */
public final class AcsStandIn {
  public static final String REFERENCE_NUMBER = "3DS_LOA_ACS_STANDIN_020100_00001";
  /** The Erro message sent when {@link #reply} is ERRO. */
  public static final String ERRO_CODE = "403", ERRO_DESCRIPTION = "Transient system failure", ERRO_DETAIL = "ACS set to fail";

  /** How a CReq is answered: a CRes, an Erro message (plain JSON), or nothing until holdMillis have passed. */
  public enum Reply { CRES, ERRO, NONE }

  /** UI type of the challenges registered from now on: 01 text, 02 single select, 03 multi select, 04 OOB, 05 HTML. */
  public volatile String uiType = "01";
  public volatile Reply reply = Reply.CRES;
  public volatile long holdMillis = 12_000;
  /** Name of an element left out of each CRes while set (e.g. "challengeInfoText"). */
  public volatile String omit;
  /** While set, each CRes is encrypted with a wrong key (the SDK can not decrypt it). */
  public volatile boolean wrongCresKey;

  private static final String PASS = "standin", STORE = "standin.acs.keystore";
  private static final String[] COLOURS = {"Red", "Green", "Blue", "Yellow", "Black"};
  private static final SecureRandom random = new SecureRandom();
  private final Map<String, Tx> txs = new ConcurrentHashMap<>();
  private final List<String> errors = new CopyOnWriteArrayList<>();
  private volatile String lastAcsTransID;
  private HttpsServer server;
  private ExecutorService executor;

  /** What {@link #register} gives: what goes into the ARes and the SDK's transaction. */
  public record Registration(String acsTransID, String acsEphemPubKey, String acsURL) {
  }

  private static final class Tx {
    String acsTransID, sdkTransID, serverTransID, uiType;
    volatile String answer, status, cancel;
    byte[] key;
    int sdkCounter, acsCounter, tries;
    volatile boolean approved;
  }

  /** A failed check, answered with an Erro message. */
  static final class Bad extends Exception {
    final String code, detail;

    Bad(String code, String description, String detail) {
      super(description);
      this.code = code;
      this.detail = detail;
    }
  }

  /** Starts on a free port of 127.0.0.1. */
  public AcsStandIn start() throws Exception {
    KeyStore ks = keyStore();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASS.toCharArray());
    // own trust managers: the default ones are cached at first use (Conscrypt), which must come after trustInJvm
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::serve);
    server.setExecutor(executor = Executors.newCachedThreadPool());
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /**
   * Makes this JVM trust the ACS certificate (javax.net.ssl.trustStore); one certificate serves every instance. Call it
   * before the JVM's first TLS client use: under Robolectric, Conscrypt keeps the default trust manager it made first.
   */
  public static void trustInJvm() throws Exception {
    keyStore();
    System.setProperty("javax.net.ssl.trustStore", System.getProperty(STORE));
    System.setProperty("javax.net.ssl.trustStorePassword", PASS);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  /** The ACS certificate (self-signed, SAN ip:127.0.0.1) as PEM. */
  public static String certificatePem() throws Exception {
    return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
        .encodeToString(keyStore().getCertificate("acs").getEncoded()) + "\n-----END CERTIFICATE-----\n";
  }

  /** Signs the content as the ACS: ES256 with the ACS key, x5c holding the ACS certificate (the DS CA PEM). */
  public static String sign(String content) throws Exception {
    KeyStore ks = keyStore();
    JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256).x509CertChain(
        List.of(com.nimbusds.jose.util.Base64.encode(ks.getCertificate("acs").getEncoded()))).build(), new Payload(content));
    jws.sign(new ECDSASigner((ECPrivateKey) ks.getKey("acs", PASS.toCharArray())));
    return jws.serialize();
  }

  // made once per JVM with keytool; the path is kept in a system property so every class loader finds it
  private static synchronized KeyStore keyStore() throws Exception {
    if (System.getProperty(STORE) == null) {
      File file = new File(Files.createTempDirectory("acs-standin").toFile(), "acs.p12");
      file.getParentFile().deleteOnExit();
      file.deleteOnExit();
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "acs",
          "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
          "-validity", "30", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASS,
          "-keypass", PASS).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      if (p.waitFor() != 0) {
        throw new IllegalStateException("keytool failed: " + out);
      }
      System.setProperty(STORE, file.getPath());
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty(STORE))) {
      ks.load(in, PASS.toCharArray());
    }
    return ks;
  }

  public String baseUrl() {
    return "https://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The URL that takes CReq messages. */
  public String challengeUrl() {
    return baseUrl() + "/challenge";
  }

  /**
   * Opens a challenge of the UI type set now for the SDK's ephemeral public key (EC P-256 JWK JSON): makes a fresh
   * ACS ephemeral key and derives the CReq/CRes key with PartyVInfo = sdkReferenceNumber.
   */
  public Registration register(String sdkEphemPubKey, String sdkReferenceNumber, String sdkTransID,
                 String threeDSServerTransID) throws Exception {
    ECKey acsKey = new ECKeyGenerator(Curve.P_256).generate();
    Tx tx = new Tx();
    tx.acsTransID = UUID.randomUUID().toString();
    tx.sdkTransID = sdkTransID;
    tx.serverTransID = threeDSServerTransID;
    tx.uiType = uiType;
    tx.key = derive(acsKey.toECPrivateKey(), ECKey.parse(sdkEphemPubKey).toECPublicKey(), sdkReferenceNumber);
    newAnswer(tx);
    txs.put(tx.acsTransID, tx);
    lastAcsTransID = tx.acsTransID;
    return new Registration(tx.acsTransID, acsKey.toPublicJWK().toJSONString(), challengeUrl());
  }

  /** The acsTransID of the latest registration. */
  public String lastAcsTransID() {
    return lastAcsTransID;
  }

  /**
   * What the cardholder learns outside the app: the code sent for 01 and 05 (a new one on each resend), the right
   * key for 02, the right keys comma-joined for 03.
   */
  public String answer(String acsTransID) {
    return txs.get(acsTransID).answer;
  }

  /** The cardholder approves the payment out of band (04). */
  public void approveOob(String acsTransID) {
    txs.get(acsTransID).approved = true;
  }

  /** The final transStatus recorded for the transaction (Y or N), null while none. */
  public String transStatus(String acsTransID) {
    Tx tx = txs.get(acsTransID);
    return tx == null ? null : tx.status;
  }

  /** The challengeCancel code received for the transaction, or null. */
  public String cancelCode(String acsTransID) {
    return txs.get(acsTransID).cancel;
  }

  /** The Erro messages received from the SDK, as JSON. */
  public List<String> errors() {
    return new ArrayList<>(errors);
  }

  /**
   * Z = ECDH(private, public); ConcatKDF SHA-256 to 256 bits, AlgorithmID and PartyUInfo empty, PartyVInfo = partyV,
   * SuppPubInfo = 256 (fields length-prefixed as in JWA ECDH-ES). First 16 bytes: CReq key, last 16: CRes key.
   */
  static byte[] derive(ECPrivateKey priv, ECPublicKey pub, String partyV) throws JOSEException {
    byte[] none = ConcatKDF.encodeDataWithLength(new byte[0]);
    return new ConcatKDF("SHA-256").deriveKey(ECDH.deriveSharedSecret(pub, priv, null), 256, none, none,
        ConcatKDF.encodeStringData(partyV), ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData()).getEncoded();
  }

  static JsonObject erro(String component, Bad bad, String messageType) {
    JsonObject e = new JsonObject();
    e.addProperty("messageType", "Erro");
    e.addProperty("messageVersion", "2.1.0");
    e.addProperty("errorCode", bad.code);
    e.addProperty("errorComponent", component);
    e.addProperty("errorDescription", bad.getMessage());
    e.addProperty("errorDetail", bad.detail);
    e.addProperty("errorMessageType", messageType);
    return e;
  }

  static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  static String str(JsonObject o, String name) {
    JsonElement e = o.get(name);
    return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  private void serve(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      if (path.equals("/challenge")) {
        challenge(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
      } else if (path.matches("/img/(issuer|ps)/(medium|high|extraHigh)\\.png")) {
        // a solid-colour PNG, 3:1, its height by resolution
        int h = path.contains("medium") ? 64 : path.contains("extraHigh") ? 128 : 96;
        BufferedImage img = new BufferedImage(3 * h, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(path.contains("issuer") ? new Color(0x1E3A8A) : new Color(0xF59E0B));
        g.fillRect(0, 0, 3 * h, h);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        ex.getResponseBody().write(png.toByteArray());
        ex.close();
      } else {
        send(ex, 404, "text/plain", "not found: " + path);
      }
    } catch (Exception e) {
      send(ex, 500, "text/plain", String.valueOf(e));
    }
  }

  private void challenge(HttpExchange ex, String body) throws Exception {
    Tx tx = null;
    try {
      JsonObject creq;
      if (body.startsWith("{")) {
        creq = JsonParser.parseString(body).getAsJsonObject();
      } else {
        JWEObject jwe = JWEObject.parse(body);
        tx = txs.get(String.valueOf(jwe.getHeader().getKeyID()));
        if (tx == null) {
          throw new Bad("301", "Transaction ID not recognised", "acsTransID");
        }
        try {
          jwe.decrypt(new DirectDecrypter(Arrays.copyOf(tx.key, 16)));
        } catch (JOSEException e) {
          throw new Bad("302", "Data decryption failure", "CReq");
        }
        creq = JsonParser.parseString(jwe.getPayload().toString()).getAsJsonObject();
      }
      if ("Erro".equals(str(creq, "messageType"))) {
        errors.add(creq.toString());
        send(ex, 200, "text/plain", "");
        return;
      }
      if (tx == null) {
        throw new Bad("302", "Data decryption failure", "CReq not encrypted");
      }
      check(tx, creq);
      if (reply == Reply.CRES) {
        JsonObject cres = answer(tx, creq);
        if (omit != null) {
          cres.remove(omit);
        }
        JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128GCM)
            .keyID(tx.acsTransID).build(), new Payload(cres.toString()));
        jwe.encrypt(new DirectEncrypter(wrongCresKey ? new byte[16] : Arrays.copyOfRange(tx.key, 16, 32)));
        send(ex, 200, "application/jose; charset=UTF-8", jwe.serialize());
        return;
      }
      if (reply == Reply.NONE) {
        Thread.sleep(holdMillis);
        ex.close();
        return;
      }
      throw new Bad(ERRO_CODE, ERRO_DESCRIPTION, ERRO_DETAIL);
    } catch (Bad b) {
      JsonObject e = erro("A", b, "CReq");
      if (tx != null) {
        e.addProperty("threeDSServerTransID", tx.serverTransID);
        e.addProperty("acsTransID", tx.acsTransID);
        e.addProperty("sdkTransID", tx.sdkTransID);
      }
      send(ex, 200, "application/json; charset=UTF-8", e.toString());
    }
  }

  private void check(Tx tx, JsonObject creq) throws Bad {
    String[] names = {"messageType", "messageVersion", "threeDSServerTransID", "acsTransID", "sdkTransID", "sdkCounterStoA"};
    String[] values = {"CReq", "2.1.0", tx.serverTransID, tx.acsTransID, tx.sdkTransID, String.format("%03d", tx.sdkCounter)};
    for (int i = 0; i < names.length; i++) {
      String value = str(creq, names[i]);
      if (value == null) {
        throw new Bad("201", "Required data element missing", names[i]);
      } else if (!value.equals(values[i])) {
        throw i < 2 ? new Bad("203", "Format of one or more data elements is invalid", names[i])
            : i < 5 ? new Bad("301", "Transaction ID not recognised", names[i])
            : new Bad("302", "Data decryption failure", names[i]);
      }
    }
    tx.sdkCounter++;
  }

  private JsonObject answer(Tx tx, JsonObject creq) {
    String entry = str(creq, "challengeDataEntry"), html = str(creq, "challengeHTMLDataEntry");
    boolean codeType = "01".equals(tx.uiType) || "05".equals(tx.uiType);
    if (creq.has("challengeCancel")) {
      tx.cancel = str(creq, "challengeCancel");
      return result(tx, "N");
    }
    if ("Y".equals(str(creq, "resendChallenge"))) {
      if (codeType) {
        newAnswer(tx);
      }
      return challengeScreen(tx, codeType ? "A new code was sent. " : "");
    }
    if (creq.has("oobContinue")) {
      return result(tx, tx.approved ? "Y" : "N");
    }
    if (html != null) {
      entry = "";
      for (String pair : html.split("&")) {
        if (pair.startsWith("otp=")) {
          entry = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
      }
    }
    if (entry == null) {
      return challengeScreen(tx, "");
    }
    if ("03".equals(tx.uiType) ? new TreeSet<>(Arrays.asList(entry.split("\\s*,\\s*")))
        .equals(new TreeSet<>(Arrays.asList(tx.answer.split(",")))) : tx.answer.equals(entry)) {
      return result(tx, "Y");
    }
    return ++tx.tries >= 3 ? result(tx, "N") : challengeScreen(tx, "Wrong answer, " + (3 - tx.tries) + " tries left. ");
  }

  private void newAnswer(Tx tx) {
    List<String> keys = new ArrayList<>();
    if ("02".equals(tx.uiType)) {
      keys.add(String.valueOf(1 + random.nextInt(COLOURS.length)));
    }
    while ("03".equals(tx.uiType) && keys.isEmpty()) {
      for (int i = 1; i <= COLOURS.length; i++) {
        if (random.nextBoolean()) {
          keys.add(String.valueOf(i));
        }
      }
    }
    tx.answer = keys.isEmpty() ? String.format("%06d", random.nextInt(1_000_000)) : String.join(",", keys);
  }

  private JsonObject cres(Tx tx, String completion) {
    JsonObject c = new JsonObject();
    c.addProperty("messageType", "CRes");
    c.addProperty("messageVersion", "2.1.0");
    c.addProperty("threeDSServerTransID", tx.serverTransID);
    c.addProperty("acsTransID", tx.acsTransID);
    c.addProperty("sdkTransID", tx.sdkTransID);
    c.addProperty("acsCounterAtoS", String.format("%03d", tx.acsCounter++));
    c.addProperty("acsUiType", tx.uiType);
    c.addProperty("challengeCompletionInd", completion);
    return c;
  }

  private JsonObject result(Tx tx, String status) {
    tx.status = status;
    JsonObject c = cres(tx, "Y");
    c.addProperty("transStatus", status);
    return c;
  }

  private JsonObject challengeScreen(Tx tx, String note) {
    JsonObject c = cres(tx, "N");
    String type = tx.uiType;
    if ("05".equals(type)) {
      c.addProperty("acsHTML", base64Url("<html><body><p>" + note + "Enter the code sent to your phone.</p><form"
          + " method=\"get\" action=\"https://emv3ds/challenge\"><input type=\"text\" name=\"otp\"/>"
          + "<input type=\"submit\" value=\"Submit\"/></form></body></html>"));
      c.addProperty("acsHTMLRefresh", base64Url("<html><body><p>Checking the code...</p></body></html>"));
    } else {
      c.addProperty("challengeInfoHeader", "Confirm your payment");
      c.addProperty("whyInfoLabel", "Why this step?");
      c.addProperty("whyInfoText", "Your bank checks that it is you who makes this payment.");
      c.addProperty("expandInfoLabel", "Need help?");
      c.addProperty("expandInfoText", "Call the number on the back of your card.");
    }
    if ("04".equals(type)) {
      c.addProperty("challengeInfoText", note + "Approve the payment in your banking app, then tap Continue.");
      c.addProperty("oobContinueLabel", "Continue");
    } else if ("01".equals(type)) {
      c.addProperty("challengeInfoText", note + "We sent a code to your phone by SMS.");
      c.addProperty("challengeInfoTextIndicator", "Y");
      c.addProperty("challengeInfoLabel", "Code");
      c.addProperty("resendInformationLabel", "Send a new code");
      c.addProperty("submitAuthenticationLabel", "Submit");
    } else if (!"05".equals(type)) {
      c.addProperty("challengeInfoText", note + ("02".equals(type) ? "Select the colour" : "Select all colours")
          + " shown in your banking app.");
      c.addProperty("challengeInfoLabel", "Colours");
      c.addProperty("submitAuthenticationLabel", "Submit");
      JsonArray options = new JsonArray();
      for (int i = 0; i < COLOURS.length; i++) {
        JsonObject o = new JsonObject();
        o.addProperty(String.valueOf(i + 1), COLOURS[i]);
        options.add(o);
      }
      c.add("challengeSelectInfo", options);
    }
    for (String image : new String[] {"issuer", "ps"}) {
      JsonObject o = new JsonObject();
      for (String size : new String[] {"medium", "high", "extraHigh"}) {
        o.addProperty(size, baseUrl() + "/img/" + image + "/" + size + ".png");
      }
      c.add(image + "Image", o);
    }
    return c;
  }

  private static String base64Url(String html) {
    return Base64.getUrlEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
  }
}

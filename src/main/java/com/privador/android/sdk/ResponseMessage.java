/*
 * Turns an ACS response into a message object and checks it. parseResponse picks decryption or
 * plain parsing from the content type. The deserializer then builds the subclass named by
 * messageType. It also keeps the parsed JSON tree and the resolved enum in transient fields, which
 * validate later reads together with the raw text and the content type.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

class ResponseMessage {
  @SerializedName("messageVersion")
  @FormatValidation(pattern = "\\d{1,2}\\.\\d{1,2}.\\d{1,2}", inclusionType = FormatValidation.InclusionType.REQUIRED)
  String messageVersion;

  @SerializedName("messageType")
  @FormatValidation(minLength = 4, maxLength = 4, inclusionType = FormatValidation.InclusionType.REQUIRED)
  String messageType;

  /**
   * The text as received, before Gson parsing; validate scans it for duplicate keys.
   */
  transient String rawJson;
  /**
   * Set by MessageDeserializer; null when messageType is missing, not a primitive, or not a known
   * value.
   */
  transient MessageType messageTypeValue;
  transient ContentType contentType;
  /**
   * Parsed tree kept for the field-format checks in validate.
   */
  transient JsonObject jsonObject;
  transient ResponseValidationHelper validationHelper = new ResponseValidationHelper();


  private static final String TAG = "com.privador.android.sdk.bf";

  /**
   * The registered adapters make Gson build the subclass that matches messageType. Gson yields
   * null for empty input, which is turned into a JsonSyntaxException here so callers handle one
   * failure type.
   */
  private static ResponseMessage parseMessage(String json) {
    final Gson gson = new GsonBuilder()
        .registerTypeAdapter(ResponseMessage.class, new ResponseMessage.MessageDeserializer())
        .registerTypeAdapter(ChallengeResponseMessage.class, new ChallengeResponseMessage.ChallengeResponseDeserializer())
        .registerTypeAdapter(ErrorMessage2.class, new ErrorMessage2.Deserializer())
        .registerTypeAdapter(MessageExtension.class, new MessageExtension.Deserializer())
        .create();

    ResponseMessage result = gson.fromJson(json, ResponseMessage.class);
    if (result == null) {
      throw new JsonSyntaxException("Empty message");
    }
    result.rawJson = json;
    return result;
  }

  /**
   * An application/jose response is decrypted with the ACS public JWK, the SDK private key and the
   * SDK reference number as partyVInfo, then parsed. An application/json response is parsed as is.
   * Any other or unparsable content type throws UnexpectedContentException. Decryption failures
   * become DecryptionException and JSON failures become UnexpectedContentException.
   */
  static ResponseMessage parseResponse(String responseText, String contentType, SdkTransactionContext sdkTransactionContext)
      throws DecryptionException, UnexpectedContentException {

    Logger logger = new Logger(ResponseMessage.class);

    ResponseMessage message = null;
    ContentType cType = ContentType.parse(contentType);
    if (cType != null
        && "application".equals(cType.getType())
        && "jose".equals(cType.getSubtype())) {
      String decryptedMessage;
      try {
        JweCryptoHelper jweCryptoHelper = new JweCryptoHelper();
        decryptedMessage = jweCryptoHelper.decryptJwe(responseText.getBytes(),
            sdkTransactionContext.getAcsPublicKeyJwk().getBytes(),
            sdkTransactionContext.getSdkKeyPair().getPrivateKey(),
            PrivaDor2ServiceImpl.sdkReferenceNumber);
      } catch (Exception e) {
        logger.error("Can not decrypt response from ACS", e);
        throw new DecryptionException(e);
      }

      try {
        message = parseMessage(decryptedMessage);
      } catch (JsonSyntaxException e) {
        logger.error("Can not parse as JSON response from ACS", e);
        throw new UnexpectedContentException(e);
      }

    } else if (cType != null
        && "application".equals(cType.getType())
        && "json".equals(cType.getSubtype())) {
      try {
        message = parseMessage(responseText);
      } catch (JsonSyntaxException e) {
        logger.error("Can not parse as JSON response from ACS", e);
        throw new UnexpectedContentException(e);
      }
    } else {
      logger.debug("Unexpected content type was received in response from ACS: " + contentType);
      throw new UnexpectedContentException();
    }

    // Stored so validate can reject a challenge response that arrived unencrypted; validate needs
    // it non-null, so messages must come from this method.
    message.contentType = cType;
    return message;
  }

  /**
   * Checks run in a fixed order and the first failure is returned. An empty type is reported as
   * unrecognised before any version check. The version must be present, well formed and exactly
   * 2.1.0 before the type format is checked. Duplicates are checked last.
   */
  ValidationResult validate(Context context, SdkTransactionContext transContext) {
    if (TextUtils.isEmpty(messageType)) {
      return buildError(Error.MESSAGE_NOT_RECOGNISED, context.getString(R.string.msg_invalid_formatted));
    }

    if (TextUtils.isEmpty(messageVersion)) {
      return buildError(Error.REQUIRED_ELEMENT_MISSING, "messageVersion");
    }

    if (!validationHelper.isValidFormattedField(getClass(), "messageVersion", jsonObject)) {
      return buildError(Error.INVALID_FORMAT_OF_ELEMENTS, "messageVersion");
    }

    if (!"2.1.0".equals(messageVersion)) {
      return buildError(Error.MESSAGE_VERSION_NOT_SUPPORTED, "2.1.0");
    }

    if (!validationHelper.isValidFormattedField(getClass(), "messageType", jsonObject)) {
      return buildError(Error.INVALID_FORMAT_OF_ELEMENTS, "messageType");
    }

    // A non-empty type that the enum does not know gets its own error, separate from a known type
    // this component may not receive.
    if (!TextUtils.isEmpty(messageType) && messageTypeValue == null) {
      return buildError(Error.MESSAGE_RECEIVED_INVALID, context.getString(R.string.msg_invalid_message_type));
    }

    if (!EnumUtils.isReceivableMessageType(messageTypeValue)) {
      return buildError(Error.VALID_MESSAGE_SENT_FROM_INAPPROPRIATE_COMPONENT, context.getString(R.string.msg_invalid_message_for_receiving_component));
    }

    // A challenge response must come through the jose branch; a json content type means it was
    // never decrypted.
    if ("json".equals(contentType.getSubtype()) && messageTypeValue == MessageType.C_RES) {
      return buildError(Error.DATA_DECRYPTION_FAILURE, context.getString(R.string.msg_can_not_decrypt_cres));
    }

    Set<String> duplicates = validationHelper.checkForDuplicates(rawJson);
    if (!duplicates.isEmpty()) {
      return new ValidationResult(Error.DUPLICATE_DATA_ELEMENT, duplicates);
    }

    return new ValidationResult();
  }

  /**
   * Wraps a single description in the set form that ValidationResult takes.
   */
  ValidationResult buildError(Error errorCode, String errorDescription) {
    Set<String> errorDescriptions = new HashSet<>();
    errorDescriptions.add(errorDescription);

    return new ValidationResult(errorCode, errorDescriptions);
  }

  MessageType getMessageType() {
    return messageTypeValue;
  }

  /**
   * Chooses the concrete class from messageType. The C_RES value gives ChallengeResponseMessage,
   * ERROR gives ErrorMessage2, and anything else, or a missing type, gives a plain
   * ResponseMessage.
   */
  static class MessageDeserializer implements JsonDeserializer<ResponseMessage> {

    @Override
    public ResponseMessage deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
      JsonObject jsonObject = element.getAsJsonObject();
      JsonElement messageTypeObj = jsonObject.get("messageType");

      MessageType messageType = null;
      ResponseMessage message = null;
      if (messageTypeObj != null && messageTypeObj.isJsonPrimitive()) {
        messageType = EnumUtils.fromValue(MessageType.class, messageTypeObj.getAsString());
        Type resultType = null;

        if (messageType == MessageType.C_RES) {
          resultType = new TypeToken<ChallengeResponseMessage>() {
          }.getType();
        } else if (messageType == MessageType.ERROR) {
          resultType = new TypeToken<ErrorMessage2>() {
          }.getType();
        }

        if (resultType != null) {
          message = context.deserialize(element, resultType);
        }
      }

      if (message == null) {
        // A fresh Gson without the registered adapters, so parsing the base class does not call
        // this deserializer again.
        message = new Gson().fromJson(element.toString(), ResponseMessage.class);
      }

      // Set on every path, so validate can tell an unknown type, where this is null, from a known
      // one.
      message.messageTypeValue = messageType;
      message.jsonObject = jsonObject;

      return message;
    }
  }
}

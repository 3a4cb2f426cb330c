/*
 * Holds one challenge response and checks it against the current transaction. The nested
 * deserializer copies every JSON key named by a field's @SerializedName into that field as a
 * string. It then derives the typed fields: the integer counter, the enum codes, the select-option
 * map, the image holders, the message extensions and the Base64-decoded HTML. validate must run
 * only after deserialization, because most of its checks compare a raw field with its derived
 * twin. Those checks run in a fixed order: the parent checks, counter presence, required elements,
 * format, transaction identifiers, and then critical extensions. The first failing stage decides
 * the error that is returned.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChallengeResponseMessage extends ResponseMessage {
    private static final String TAG = "w";

    /**
     * SDK transaction identifier in UUID format.
     */
    @SerializedName("sdkTransID")
    @FormatValidation(maxLength = 36, minLength = 36,
            inclusionType = FormatValidation.InclusionType.REQUIRED,
            fieldType = ResponseFieldType.UUID)
    String sdkTransId;

    /**
     * 3DS Server transaction identifier in UUID format.
     */
    @SerializedName("threeDSServerTransID")
    @FormatValidation(maxLength = 36, minLength = 36,
            inclusionType = FormatValidation.InclusionType.REQUIRED,
            fieldType = ResponseFieldType.UUID)
    String threeDsServerTransId;

    /**
     * ACS transaction identifier in UUID format.
     */
    @SerializedName("acsTransID")
    @FormatValidation(maxLength = 36, minLength = 36,
            inclusionType = FormatValidation.InclusionType.REQUIRED,
            fieldType = ResponseFieldType.UUID)
    String acsTransId;

    /**
     * Indicates completion of the challenge.
     */
    @SerializedName("challengeCompletionInd")
    @FormatValidation(maxLength = 1, minLength = 1,
            inclusionType = FormatValidation.InclusionType.REQUIRED)
    String challengeCompletionInd;

    /**
     * Indicates whether a transaction qualifies as an authenticated transaction or account verification.
     */
    @Nullable
    @SerializedName("transStatus")
    @FormatValidation(maxLength = 1, minLength = 1,
            inclusionType = FormatValidation.InclusionType.CONDITIONAL)
    String transStatus;

    /**
     * Indicates the type of User Interface to be presented to the cardholder.
     */
    @Nullable
    @SerializedName("acsUiType")
    @FormatValidation(maxLength = 2, minLength = 2,
            inclusionType = FormatValidation.InclusionType.REQUIRED)
    String acsUiType;

    /**
     * Indicates the number of message exchanges during the challenge.
     * Should have 3 digits format: zeros should be left padded to the size of the value.
     */
    @Nullable
    @SerializedName("acsCounterAtoS")
    @FormatValidation(maxLength = 3, minLength = 3,
            inclusionType = FormatValidation.InclusionType.REQUIRED)
    String acsCounterAtoS;

    /**
     * Interpreted numeric representation of {@link ChallengeResponseMessage#acsCounterAtoS}
     */
    @Nullable
    Integer acsCounter;

    /**
     * Provides the Resend Information Label.
     */
    @SerializedName("resendInformationLabel")
    @FormatValidation(maxLength = 45, minLength = 1,
            inclusionType = FormatValidation.InclusionType.CONDITIONAL)
    String resendInformationLabel;

    /**
     * Label of the submit button.
     */
    @Nullable
    @SerializedName("submitAuthenticationLabel")
    @FormatValidation(maxLength = 45, minLength = 1,
            inclusionType = FormatValidation.InclusionType.CONDITIONAL)
    String submitAuthenticationLabel;

    /**
     * Header text of the challenge information.
     */
    @Nullable
    @SerializedName("challengeInfoHeader")
    @FormatValidation(maxLength = 45, minLength = 1)
    String challengeInfoHeader;

    /**
     * Label of the challenge information.
     */
    @Nullable
    @SerializedName("challengeInfoLabel")
    @FormatValidation(maxLength = 45, minLength = 1)
    String challengeInfoLabel;

    /**
     * Text to be displayed in the User Interface.
     */
    @Nullable
    @SerializedName("challengeInfoText")
    @FormatValidation(maxLength = 350, minLength = 1)
    String challengeInfoText;

    /**
     * Provides additional information for the cardholder.
     */

    @Nullable
    @SerializedName("challengeAddInfo")
    @FormatValidation(maxLength = 256, minLength = 1 )
    String challengeAddInfo;

    /**
     * Provides Why Info Label to be displayed in the UI for selected Languages.
     */
    @SerializedName("whyInfoLabel")
    @FormatValidation(maxLength = 45, minLength = 1)
    String whyInfoLabel;

    /**
     * Provides Why Info Text.
     */
    @Nullable
    @SerializedName("whyInfoText")
    @FormatValidation(maxLength = 256, minLength = 1)
    String whyInfoText;

    /**
     * Provides Expand Info Label to be displayed in the UI for selected Languages.
     */
    @Nullable
    @SerializedName("expandInfoLabel")
    @FormatValidation(maxLength = 45, minLength = 1)
    String expandInfoLabel;

    /**
     * Provides Expand Info Text.
     */
    @Nullable
    @SerializedName("expandInfoText")
    @FormatValidation(maxLength = 256, minLength = 1)
    String expandInfoText;

    /**
     * Label to be used in Out-of-Band processing when displaying the button to continue the transaction after out of band authentication has occurred.
     */
    @Nullable
    @SerializedName("oobContinueLabel")
    @FormatValidation(maxLength = 45, minLength = 1,
            inclusionType = FormatValidation.InclusionType.CONDITIONAL)
    String oobContinueLabel;

    /**
     * Contains the HTML data to be used to render the challenge window.
     */
    @Nullable
    @SerializedName("acsHTML")
    @FormatValidation(maxLength = 102400,
            minLength = 1,
            inclusionType = FormatValidation.InclusionType.CONDITIONAL,
            units = FormatValidation.Units.bytes
    )
    String acsHtml;

    /**
     * After decoding {@link ChallengeResponseMessage#acsHtml}'s value.
     */
    @Nullable
    String acsHtmlDecoded;

    /**
     * Base64 encoded HTML data for refreshing the challenge window.
     */
    @Nullable
    @SerializedName("acsHTMLRefresh")
    @FormatValidation(maxLength = 102400,
            minLength = 1,
            units = FormatValidation.Units.bytes)
    String acsHtmlRefresh;

    /**
     * After decoding {@link ChallengeResponseMessage#acsHtmlRefresh}'s value.
     */
    @Nullable
    String acsHtmlRefreshDecoded;

    /**
     * Indicates the use case for text in the challenge information text and add info description.
     */
    @Nullable
    @SerializedName("challengeInfoTextIndicator")
    @FormatValidation(maxLength = 1, minLength = 1)
    String challengeInfoTextIndicatorCode;

    /**
     * Parsed value of {@link ChallengeResponseMessage#challengeInfoTextIndicatorCode}.
     */
    @Nullable
    ChallengeInfoTextIndicator challengeInfoTextIndicator;

    /**
     * Defines list of options to display on device.
     */
    @SerializedName("challengeSelectInfo")
    @FormatValidation(fieldType = ResponseFieldType.ARRAY)
    String challengeSelectInfo;

    /**
     * Provides a list of key and value pairs.
     * Every entry in {@link ChallengeResponseMessage#challengeSelectInfo} list
     * is stored as a key and value pair.
     */
    @Nullable
    transient LinkedHashMap<String, String> challengeSelectMap;

    /**
     * Holder object for issuer image.
     */
    @Nullable
    @SerializedName("issuerImage")
    @FormatValidation(maxLength = 2048,
            minLength = 1,
            inclusionType = FormatValidation.InclusionType.CONDITIONAL,
            fieldType = ResponseFieldType.COMPLEX)
    String issuerImage;

    /**
     * Holder object for issuer image.
     */
    transient ImageSelector issuerImageHolder;

    /**
     * Holder object for payment system image.
     */
    @SerializedName("psImage")
    @FormatValidation(maxLength = 2048,
            minLength = 1,
            inclusionType = FormatValidation.InclusionType.CONDITIONAL,
            fieldType = ResponseFieldType.COMPLEX)
    String psImage;

    /**
     * Holder object for payment system image.
     */
    transient ImageSelector psImageHolder;

    /**
     * List of message extension objects.
     */
    transient List<MessageExtension> messageExtensions;

    /**
     * Indicates whether challenge is completed or not.
     * Derived from {@link ChallengeCompletionIndicator} enum.
     */
    @Nullable ChallengeCompletionIndicator completionIndicator;

    /**
     * Indicates whether a transaction qualifies as an authenticated transaction or account verification.
     * Derived from {@link TransactionStatus} enum.
     */
    @Nullable
    transient TransactionStatus transactionStatus;

    /**
     * Indicates the Ui type for challenge flow.
     */
    @Nullable
    transient UIType uiType;

    /**
     * Collects the names of all elements with a bad format into a set, so an element that fails
     * several checks is reported once. Format annotations are checked against jsonObject first.
     * The custom checks then flag any raw value that is present but whose derived value could not
     * be built during deserialization. For example, an acsCounterAtoS of "0a1" makes
     * Integer.valueOf throw, which leaves acsCounter null, so "acsCounterAtoS" is added.
     */
    @NonNull
    private ValidationResult buildValidationResult(final SdkTransactionContext transaction) {
        Set<String> invalidElements = new HashSet<>(validationHelper.validationReasonsByFormatAnnotation(
                this.getClass(),
                jsonObject));
        //checking elements with custom validation logic
        if (acsCounterAtoS != null && acsCounter == null) {
            invalidElements.add("acsCounterAtoS");
        }
        // An unknown status code is rejected, and so is one that EnumUtils.isValid refuses after
        // it has been parsed.
        if (transStatus != null && (transactionStatus == null || !EnumUtils.isValid(transactionStatus))) {
            invalidElements.add("transStatus");
        }
        if (acsUiType != null && getUiType() == null) {
            invalidElements.add("acsUiType");
        }
        // The raw array text is present, but no option survived parsing. This happens when the
        // JSON value was not an array, or when every entry was empty or had a non-primitive value.
        if (challengeSelectInfo != null && (challengeSelectMap == null || challengeSelectMap.isEmpty())) {
            invalidElements.add("challengeSelectInfo");
        }
        if (challengeCompletionInd != null && completionIndicator == null) {
            invalidElements.add("challengeCompletionInd");
        }
        // An image counts as invalid unless a holder exists and it actually produced a bitmap.
        if (issuerImage != null && (issuerImageHolder == null || issuerImageHolder.getBitmap() == null)) {
            invalidElements.add("issuerImage");
        }
        if (psImage != null && (psImageHolder == null || psImageHolder.getBitmap() == null)) {
            invalidElements.add("psImage");
        }
        // The name is reported under the JSON key "challengeInfoTextIndicator", not under the Java
        // field name.
        if (challengeInfoTextIndicatorCode != null && challengeInfoTextIndicator == null) {
            invalidElements.add("challengeInfoTextIndicator");
        }
        if (acsHtml != null && acsHtmlDecoded == null) {
            invalidElements.add("acsHTML");
        }
        if (acsHtmlRefresh != null && acsHtmlRefreshDecoded == null) {
            invalidElements.add("acsHTMLRefresh");
        }
        // Every option needs a non-empty key and a non-empty value, and their combined length must
        // be from 1 to 45. For example, key "1" with value "Mobile ending 1234" gives a length of
        // 19 and passes. A 40-character key with a 10-character value gives 50 and fails.
        if (challengeSelectMap != null) {
            for (Map.Entry<String, String> entry : challengeSelectMap.entrySet()) {
                String label = entry.getKey() + entry.getValue();
                if (TextUtils.isEmpty(entry.getKey()) ||
                        TextUtils.isEmpty(entry.getValue()) ||
                        !validationHelper.isValidFieldLength(label.length(), 1, 45)) {

                    invalidElements.add("challengeSelectInfo");
                }
            }
        }
        if (messageExtensions != null) {
            // Each raw extension object is checked against MessageExtension's format annotations.
            // This relies on jsonObject holding the same "messageExtension" array that filled
            // messageExtensions. The deserializer sets the list only when that key is a JSON
            // array.
            for (JsonElement element : jsonObject.get("messageExtension").getAsJsonArray()) {
                if (!validationHelper.validationReasonsByFormatAnnotation(
                        MessageExtension.class, element.getAsJsonObject()).isEmpty()) {
                    invalidElements.add("messageExtension");
                }
            }

            // A second pass runs the parsed extensions' own isInvalid check. Both passes report
            // the same single name.
            for (MessageExtension extension : messageExtensions) {
                if (extension.isInvalid()) {
                    invalidElements.add("messageExtension");
                }
            }
        }

        // Up to 10 extensions are accepted, and an 11th makes the element invalid.
        if (messageExtensions != null && messageExtensions.size() > 10) {
            invalidElements.add("messageExtension");
        }

        // An empty set gives the default valid result. Otherwise every collected name travels with
        // INVALID_FORMAT_OF_ELEMENTS.
        return invalidElements.isEmpty() ?
                new ValidationResult() :
                new ValidationResult(Error.INVALID_FORMAT_OF_ELEMENTS, invalidElements);
    }

    /**
     * Returns the names of the extensions marked critical. Two critical extensions with the same
     * name produce one entry.
     */
    private Set<String> criticalExtensionNames(final List<MessageExtension> messageExtensions) {
        Set<String> names = new HashSet<>();
        for (MessageExtension extension : messageExtensions) {
            if (extension.isCritical()) {
                names.add(extension.getName());
            }
        }
        return names;
    }

    /**
     * Check content of message
     */
    private ValidationResult validateContent(final Context context,
                                             final SdkTransactionContext transaction) {
        // A missing or empty counter is reported as a decryption failure before any other check
        // runs.
        if (TextUtils.isEmpty(acsCounterAtoS)) {
            return buildError(Error.DATA_DECRYPTION_FAILURE, "acsCounterAtoS");
        }
        // These calls only record missing names inside validationHelper. Nothing is returned until
        // the set is read after all the presence checks.
        validationHelper.checkPresenceRequiredElement("sdkTransID", sdkTransId);
        validationHelper.checkPresenceRequiredElement("threeDSServerTransID", threeDsServerTransId);
        validationHelper.checkPresenceRequiredElement("acsTransID", acsTransId);
        validationHelper.checkPresenceRequiredElement("challengeCompletionInd",
                challengeCompletionInd);
        // completionIndicator comes from challengeCompletionInd during deserialization. Only a
        // completed challenge must carry transStatus.
        if (completionIndicator == ChallengeCompletionIndicator.COMPLETED) {
            validationHelper.checkPresenceRequiredElement("transStatus",
                    transStatus);
        }
        // An unfinished challenge needs a UI type, plus the fields that type renders. If the UI
        // type code is unknown, getUiType() is null, so the header and info text are still
        // required by the non-HTML branch below.
        if (completionIndicator == ChallengeCompletionIndicator.NOT_COMPLETED) {
            validationHelper.checkPresenceRequiredElement("acsUiType",
                    acsUiType);
            if (getUiType() != UIType.HTML) {
                validationHelper.checkPresenceRequiredElement("challengeInfoHeader",
                        challengeInfoHeader);
                validationHelper.checkPresenceRequiredElement("challengeInfoText",
                        challengeInfoText);
            }
            // Screens that take an answer need a label for the entry field and a submit label.
            if (getUiType() == UIType.TEXT || getUiType() == UIType.SINGLE_SELECT || getUiType() == UIType.MULTI_SELECT) {
                validationHelper.checkPresenceRequiredElement("challengeInfoLabel",
                        challengeInfoLabel);
                validationHelper.checkPresenceRequiredElement("submitAuthenticationLabel",
                        submitAuthenticationLabel);
            }
            // The select screens need their option list as well.
            if (getUiType() == UIType.SINGLE_SELECT || getUiType() == UIType.MULTI_SELECT) {
                validationHelper.checkPresenceRequiredElement("challengeSelectInfo",
                        challengeSelectInfo);
            }
            if (getUiType() == UIType.OOB) {
                validationHelper.checkPresenceRequiredElement("oobContinueLabel",
                        oobContinueLabel);
            }
            if (getUiType() == UIType.HTML) {
                validationHelper.checkPresenceRequiredElement("acsHTML",
                        acsHtml);
            }
        }
        // Missing required elements take priority over format errors, so the format checks never
        // run on an incomplete message.
        Set<String> invalidElementsNames = validationHelper.getInvalidElementsNames();
        if (!invalidElementsNames.isEmpty()) {
            return new ValidationResult(Error.REQUIRED_ELEMENT_MISSING,
                    invalidElementsNames);
        }
        // The transaction parameter is passed along, while every format check reads this object's
        // own fields.
        ValidationResult result = buildValidationResult(transaction);
        if (!result.isValid()) {
            return result;
        }
        // Because && binds tighter than ||, each identifier is compared only when it is non-empty.
        // Any single mismatch with the transaction's SDK, 3DS Server or ACS ID fails the whole
        // message with a localized message text.
        if ((!TextUtils.isEmpty(sdkTransId) && !transaction.getSdkTransactionId()
                .equals(sdkTransId) ||
                !TextUtils.isEmpty(threeDsServerTransId) &&
                        !transaction.getChallengeParameters()
                                .get3DSServerTransactionID()
                                .equals(threeDsServerTransId) ||
                !TextUtils.isEmpty(acsTransId) &&
                        !transaction.getChallengeParameters()
                                .getAcsTransactionID()
                                .equals(acsTransId))) {
            return buildError(Error.TRANSACTION_ID_NOT_RECOGNIZED,
                    context.getString(R.string.msg_invalid_transaction_id));
        } else if (messageExtensions != null) {
            Set<String> criticalNames = criticalExtensionNames(messageExtensions);
            if (!criticalNames.isEmpty()) {
                return new ValidationResult(Error.CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED,
                        criticalNames);
            }
        }
        return new ValidationResult();
    }

    @Nullable
    TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Full validation for {@link ChallengeResponseMessage}.
     */
    @Override
    @NonNull
    ValidationResult validate(final Context context,
                              final SdkTransactionContext transaction) {
        // The parent's checks come first. Their failure is returned unchanged, so content checks
        // never run on a message the parent already rejected.
        ValidationResult superResult = super.validate(context, transaction);

        //if super.validate() already returned invalid - do not continue
        if (!superResult.isValid()) {
            return superResult;
        }


        return validateContent(context, transaction);
    }

    @Nullable
    public UIType getUiType() {
        return uiType;
    }

    @Nullable
    Integer getAcsCounter() {
        return acsCounter;
    }

    @Nullable
    String getChallengeInfoHeader() {
        return challengeInfoHeader;
    }

    @Nullable
    String getResendInformationLabel() {
        return resendInformationLabel;
    }

    @Nullable
    String getSubmitAuthenticationLabel() {
        return submitAuthenticationLabel;
    }

    /**
     * Returns "" rather than null when the element is absent. Callers such as setTextOrHide then
     * hide the view, and setTextValue clears it. The other text getters below follow the same
     * pattern.
     */
    @Nullable
    String getChallengeInfoText() {
        if(challengeInfoText  == null)
            return "";
        return challengeInfoText;
    }

    @Nullable
    String getChallengeAddInfo() {
        if(challengeAddInfo  == null)
            return "";
        return challengeAddInfo;
    }

    @Nullable
    String getChallengeInfoLabel() {
        if(challengeInfoLabel  == null)
            return "";
        return challengeInfoLabel;
    }

    @Nullable
    String getWhyInfoLabel() {
        if(whyInfoLabel == null)
            return "";
        return whyInfoLabel;
    }

    @Nullable
    String getWhyInfoText() {
        if(whyInfoText == null)
            return "";
        return whyInfoText;
    }

    @Nullable
    String getExpandInfoLabel() {
        if(expandInfoLabel == null)
            return "";
        return expandInfoLabel;
    }

    @Nullable
    String getExpandInfoText() {
        if(expandInfoText == null)
            return "";
        return expandInfoText;
    }

    @Nullable
    String getOobContinueLabel() {
        return oobContinueLabel;
    }

    @Nullable
    String getAcsHtmlDecoded() {
        return acsHtmlDecoded;
    }

    @Nullable
    public String getAcsHtmlRefreshDecoded() {
        return acsHtmlRefreshDecoded;
    }

    @Nullable
    Map<String, String> getChallengeSelectMap() {
        return challengeSelectMap;
    }

    @Nullable
    ImageSelector getIssuerImageHolder() {
        return issuerImageHolder;
    }

    @Nullable
    ImageSelector getPsImageHolder() {
        return psImageHolder;
    }

    @Nullable
    ChallengeCompletionIndicator getCompletionIndicator() {
        return completionIndicator;
    }

    /**
     * Builds a ChallengeResponseMessage by hand instead of by reflection-based Gson binding. This
     * lets it keep the raw string of every element and still derive typed values that validation
     * can compare against.
     */
    static class ChallengeResponseDeserializer implements JsonDeserializer {
        private final Logger logger = new Logger(ChallengeResponseDeserializer.class);

        @Override
        public ChallengeResponseMessage deserialize(final JsonElement data,
                                                    final Type typeOfT,
                                                    final JsonDeserializationContext context) {
            ChallengeResponseMessage obj = new ChallengeResponseMessage();
            JsonObject jsonObj = data.getAsJsonObject();
            // For each field with @SerializedName, any field type that accepts a String gets a
            // primitive's string form or, for arrays and objects, the element's JSON text. So
            // challengeSelectInfo holds text such as [{"1":"SMS"}]. Any other field type gets
            // getAsInt.
            for (Field field : obj.validationHelper.getAllFields(ChallengeResponseMessage.class)) {
                // This is needed so that field.set can write fields that are not public.
                field.setAccessible(true);
                SerializedName annotation = field.getAnnotation(SerializedName.class);
                if (annotation != null) {
                    try {
                        JsonElement jsonElement = jsonObj.get(annotation.value());
                        if (jsonElement != null) {
                            Object value = field.getType()
                                    .isAssignableFrom(String.class) ?
                                    (jsonElement.isJsonPrimitive() ?
                                            jsonElement.getAsString() :
                                            jsonElement.toString()) :
                                    jsonElement.getAsInt();
                            field.set(obj, value);
                        }
                    } catch (IllegalAccessException castError) {
                        // This is reached only if setAccessible did not grant write access.
                        throw new RuntimeException("That is impossible situation", castError);
                    }
                }
            }
            try {
                // Leading zeros are dropped, so "007" becomes 7. A null or non-numeric counter
                // throws NumberFormatException and leaves acsCounter null, which validation then
                // reports.
                obj.acsCounter = Integer.valueOf(obj.acsCounterAtoS);
            } catch (NumberFormatException e) {
                // Ignored: an unparsable counter is reported during validation.
            }
            // The enum fields are derived from their raw codes. Validation treats a null result
            // for a present code as an unknown value.
            obj.transactionStatus = EnumUtils.fromValue(TransactionStatus.class, obj.transStatus);
            obj.completionIndicator = EnumUtils.fromValue(ChallengeCompletionIndicator.class,
                    obj.challengeCompletionInd);
            obj.uiType = EnumUtils.fromValue(UIType.class, obj.acsUiType);

            // Each array entry must be a non-empty object, and only its first key/value pair is
            // used, with a primitive value. For example, [{"1":"SMS"},{"2":"Email"}] becomes
            // {1=SMS, 2=Email}, and the LinkedHashMap keeps display order. A repeated key
            // overwrites the earlier value but keeps its position. If the value is not an array,
            // the map stays null.
            JsonElement selectInfo = jsonObj.get("challengeSelectInfo");
            if (selectInfo != null && selectInfo.isJsonArray()) {
                obj.challengeSelectMap = new LinkedHashMap<>();
                for (JsonElement el : selectInfo.getAsJsonArray()) {
                    if (el != null && el.isJsonObject() && el.getAsJsonObject().size() > 0) {
                        Map.Entry<String, JsonElement> mapping = el.getAsJsonObject()
                                .entrySet()
                                .iterator()
                                .next();
                        if (mapping.getValue()
                                .isJsonPrimitive()) {
                            obj.challengeSelectMap.put(mapping.getKey(),
                                    mapping.getValue()
                                            .getAsString());
                        }
                    }
                }
            }

            // The indicator enum is parsed only when its key exists, so an absent key leaves both
            // fields null and passes validation.
            if (jsonObj.get("challengeInfoTextIndicator") != null) {
                obj.challengeInfoTextIndicator = EnumUtils.fromValue(
                        ChallengeInfoTextIndicator.class,
                        obj.challengeInfoTextIndicatorCode);
            }

            // The holder is built from the original JSON element, while the String field keeps
            // only that element's JSON text for format checks.
            JsonElement issuerImageElement = jsonObj.get("issuerImage");
            if (issuerImageElement != null) {
                obj.issuerImageHolder = ImageSelector.fromJson(issuerImageElement);
            }

            JsonElement psImageElement = jsonObj.get("psImage");
            if (psImageElement != null) {
                obj.psImageHolder = ImageSelector.fromJson(psImageElement);
            }

            // The list is deserialized through the Gson context, so it uses whatever adapter that
            // context has for MessageExtension. A non-array value leaves the list null.
            JsonElement extensionsElements = jsonObj.get("messageExtension");
            if (extensionsElements != null && extensionsElements.isJsonArray()) {
                obj.messageExtensions = context.deserialize(
                        extensionsElements, new TypeToken<List<MessageExtension>>() {}.getType());
            }

            // A decode failure is only logged. acsHtmlDecoded stays null, and
            // buildValidationResult then reports "acsHTML".
            if (obj.acsHtml != null) {
                try {
                    obj.acsHtmlDecoded = Base64Util.decode(obj.acsHtml);
                } catch (Exception e) {
                    logger.error("Can't make de-base64 for acsHtml", e);
                }
            }

            // This works the same way: a failed decode leaves acsHtmlRefreshDecoded null, so
            // "acsHTMLRefresh" is flagged during validation.
            if (obj.acsHtmlRefresh != null) {
                try {
                    obj.acsHtmlRefreshDecoded = Base64Util.decode(obj.acsHtmlRefresh);
                } catch (Exception e) {
                    logger.error("Can't make de-base64 for acsHtmlRefresh", e);
                }
            }

            return obj;
        }
    }
}

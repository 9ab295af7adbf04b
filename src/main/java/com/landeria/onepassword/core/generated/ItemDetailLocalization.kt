/*
 * Models a closed set of localizable text keys for an item's detail view as a
 * kotlinx.serialization sealed hierarchy, so a payload naming one key decodes into exactly one
 * Kotlin type. Each variant is a data class with a single content property, and the type of that
 * property sets which arguments the text takes: most take the empty arguments type, and a few take
 * website, link or count arguments. Decoding picks the variant from the serial name in the class
 * discriminator, then decodes content with that variant's own arguments serializer; no state is
 * shared and no call order is needed.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the class is sealed and serializable, the plugin builds a polymorphic serializer over
 * exactly the subclasses declared here, so an unknown serial name is rejected unless the
 * serializers module supplies a default.
 */
@Serializable
public sealed class ItemDetailLocalization {

    /**
     * Encoded data carries the SerialName strings, not the Kotlin class names. Renaming a class
     * therefore leaves the wire format unchanged, but changing a SerialName breaks decoding of
     * payloads already written with the old string. Under a Json instance with the default
     * discriminator, this variant encodes as an object with type set to Website plus a content
     * field.
     */
    @Serializable
    @SerialName("Website")
    public data class Website(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * Belongs to the same label family as Website but carries website arguments instead of empty
     * ones, so a payload that has those arguments must use the WebsiteNumbered name.
     */
    @Serializable
    @SerialName("WebsiteNumbered")
    public data class WebsiteNumbered(val content: ItemDetailLocalizationArgumentsWebsite) : ItemDetailLocalization()

    @Serializable
    @SerialName("Username")
    public data class Username(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("Password")
    public data class Password(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("OneTimePassword")
    public data class OneTimePassword(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("FileSize")
    public data class FileSize(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("Tags")
    public data class Tags(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("Notes")
    public data class Notes(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("Address")
    public data class Address(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * Nine strength variants follow, from None to Fantastic; each is a distinct type with empty
     * arguments and no numeric field, so no ranking between them is encoded beyond declaration
     * order.
     */
    @Serializable
    @SerialName("PasswordStrengthNone")
    public data class PasswordStrengthNone(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("PasswordStrengthTerrible")
    public data class PasswordStrengthTerrible(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("PasswordStrengthWeak")
    public data class PasswordStrengthWeak(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("PasswordStrengthFair")
    public data class PasswordStrengthFair(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("PasswordStrengthGood")
    public data class PasswordStrengthGood(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("PasswordStrengthVeryGood")
    public data class PasswordStrengthVeryGood(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("PasswordStrengthExcellent")
    public data class PasswordStrengthExcellent(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("PasswordStrengthFantastic")
    public data class PasswordStrengthFantastic(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * Titles and descriptions are separate variants for each topic, and nothing in this type links
     * a title to its matching description, so callers pick each one on their own.
     */
    @Serializable
    @SerialName("WatchtowerCompromisedDomainTitle")
    public data class WatchtowerCompromisedDomainTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * @property content args
     */
    @Serializable
    @SerialName("WatchtowerHaveIBeenPwnedTitle")
    public data class WatchtowerHaveIBeenPwnedTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * @property content args
     */
    @Serializable
    @SerialName("WatchtowerDuplicatePasswordTitle")
    public data class WatchtowerDuplicatePasswordTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerWeakPasswordTitle")
    public data class WatchtowerWeakPasswordTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerUnsecuredWebsiteTitle")
    public data class WatchtowerUnsecuredWebsiteTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerTwoFactorAvailableTitle")
    public data class WatchtowerTwoFactorAvailableTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerExpiredTitle")
    public data class WatchtowerExpiredTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerExpiringSoonTitle")
    public data class WatchtowerExpiringSoonTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * Unlike its title, this description decodes content with the
     * ItemDetailLocalizationArgumentsLink serializer rather than the empty one.
     */
    @Serializable
    @SerialName("WatchtowerCompromisedDomainDescription")
    public data class WatchtowerCompromisedDomainDescription(val content: ItemDetailLocalizationArgumentsLink) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerHaveIBeenPwnedDescription")
    public data class WatchtowerHaveIBeenPwnedDescription(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerDuplicatePasswordDescription")
    public data class WatchtowerDuplicatePasswordDescription(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerWeakPasswordDescription")
    public data class WatchtowerWeakPasswordDescription(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerUnsecuredWebsiteDescription")
    public data class WatchtowerUnsecuredWebsiteDescription(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * Only this description and the compromised-domain one take link arguments; every other
     * description takes empty arguments.
     */
    @Serializable
    @SerialName("WatchtowerTwoFactorAvailableDescription")
    public data class WatchtowerTwoFactorAvailableDescription(val content: ItemDetailLocalizationArgumentsLink) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerExpiredDescription")
    public data class WatchtowerExpiredDescription(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerExpiringSoonDescription")
    public data class WatchtowerExpiringSoonDescription(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerButtonUseHttps")
    public data class WatchtowerButtonUseHttps(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerButtonIgnoreHttp")
    public data class WatchtowerButtonIgnoreHttp(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerButtonUseScanQrCode")
    public data class WatchtowerButtonUseScanQrCode(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerButtonUseDontSaveIn1Password")
    public data class WatchtowerButtonUseDontSaveIn1Password(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * The only variant whose content uses ItemDetailLocalizationArgumentsCount; the other button
     * variants all take empty arguments.
     */
    @Serializable
    @SerialName("WatchtowerButtonOtherItems")
    public data class WatchtowerButtonOtherItems(val content: ItemDetailLocalizationArgumentsCount) : ItemDetailLocalization()

    /**
     * To add a variant, declare another serializable subclass with its own SerialName; two
     * subclasses that share a serial name are rejected when the sealed serializer is built.
     */
    @Serializable
    @SerialName("SshPublicKeyLabel")
    public data class SshPublicKeyLabel(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("SshFingerprintLabel")
    public data class SshFingerprintLabel(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("SshPrivateKeyLabel")
    public data class SshPrivateKeyLabel(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("SshKeyTypeLabel")
    public data class SshKeyTypeLabel(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * Declared empty so extension functions can be attached to ItemDetailLocalization.Companion;
     * the serialization plugin also places the base type's serializer() accessor here.
     */
    companion object
}

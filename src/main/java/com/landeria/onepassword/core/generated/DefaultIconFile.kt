/*
 * Lists the icon names that can be exchanged as JSON, pairing each Kotlin constant with the exact
 * camelCase text it reads and writes through kotlinx.serialization. The string property repeats
 * that text so callers can get the wire value without a serializer. DefaultIconSource holds one of
 * these values in its file field.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DefaultIconFile(val string: String) {
    @SerialName("login") Login("login"),
    @SerialName("creditCard") CreditCard("creditCard"),
    @SerialName("creditCardAmex") CreditCardAmex("creditCardAmex"),
    @SerialName("creditCardDiscover") CreditCardDiscover("creditCardDiscover"),
    @SerialName("creditCardMastercard") CreditCardMastercard("creditCardMastercard"),
    @SerialName("creditCardVisa") CreditCardVisa("creditCardVisa"),
    @SerialName("secureNote") SecureNote("secureNote"),
    @SerialName("identity") Identity("identity"),
    @SerialName("password") Password("password"),
    @SerialName("document") Document("document"),
    @SerialName("tombstone") Tombstone("tombstone"),
    @SerialName("placeholder") Placeholder("placeholder"),
    @SerialName("softwareLicense") SoftwareLicense("softwareLicense"),
    @SerialName("bankAccount") BankAccount("bankAccount"),
    @SerialName("database") Database("database"),
    @SerialName("driverLicense") DriverLicense("driverLicense"),
    @SerialName("outdoorLicense") OutdoorLicense("outdoorLicense"),
    @SerialName("membership") Membership("membership"),
    @SerialName("passport") Passport("passport"),
    @SerialName("rewards") Rewards("rewards"),
    @SerialName("socialSecurityNumber") SocialSecurityNumber("socialSecurityNumber"),
    @SerialName("router") Router("router"),
    @SerialName("server") Server("server"),
    @SerialName("email") Email("email"),
    /**
     * UnknownCategory is decoded only from the literal name "unknownCategory"; other unlisted
     * names do not fall back to it.
     */
    @SerialName("unknownCategory") UnknownCategory("unknownCategory"),
    @SerialName("vault") Vault("vault"),
    @SerialName("accountIndividual") AccountIndividual("accountIndividual"),
    @SerialName("accountFamily") AccountFamily("accountFamily"),
    @SerialName("accountTeam") AccountTeam("accountTeam"),
    @SerialName("everything") Everything("everything"),
    @SerialName("watchtowerCompromisedDomain") WatchtowerCompromisedDomain("watchtowerCompromisedDomain"),
    @SerialName("watchtowerVulnerablePassword") WatchtowerVulnerablePassword("watchtowerVulnerablePassword"),
    @SerialName("watchtowerReusedPassword") WatchtowerReusedPassword("watchtowerReusedPassword"),
    @SerialName("watchtowerWeakPassword") WatchtowerWeakPassword("watchtowerWeakPassword"),
    @SerialName("watchtowerUnsecuredWebsite") WatchtowerUnsecuredWebsite("watchtowerUnsecuredWebsite"),
    @SerialName("watchtowerTwoFactorAvailable") WatchtowerTwoFactorAvailable("watchtowerTwoFactorAvailable"),
    @SerialName("watchtowerExpiring") WatchtowerExpiring("watchtowerExpiring"),
    @SerialName("watchtowerExpiringCreditCard") WatchtowerExpiringCreditCard("watchtowerExpiringCreditCard"),
    @SerialName("watchtowerExpiringDriversLicense") WatchtowerExpiringDriversLicense("watchtowerExpiringDriversLicense"),
    @SerialName("watchtowerExpiringOutdoorLicense") WatchtowerExpiringOutdoorLicense("watchtowerExpiringOutdoorLicense"),
    @SerialName("watchtowerExpiringMembership") WatchtowerExpiringMembership("watchtowerExpiringMembership"),
    @SerialName("watchtowerExpiringPassport") WatchtowerExpiringPassport("watchtowerExpiringPassport"),
    @SerialName("trash") Trash("trash"),
}

/*
 * Models a closed set of displayable UI pieces as a sealed class that kotlinx.serialization
 * encodes polymorphically. Each subclass's @SerialName string is the discriminator value that
 * selects that subclass on decode. Every variant is a data class holding a single content payload,
 * so its equality and hashing follow that payload. A when expression over Element must cover every
 * variant, so adding one breaks such matches until they handle it.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// An element represents a piece of UI content to display.
@Serializable
sealed class Element {
  /**
   * Serial names must stay unique across variants: kotlinx.serialization rejects two sealed
   * subclasses with the same serial name when it builds the serializer.
   */
  @Serializable
  @SerialName("Watchtower")
  data class Watchtower(val content: ElementWatchtower) : Element()

  @Serializable
  @SerialName("InboxBanner")
  data class InboxBanner(val content: ElementInboxBanner) : Element()

  /**
   * The title of the display.
   */
  @Serializable
  @SerialName("Title")
  data class Title(val content: ElementTitle) : Element()

  /**
   * The account and vault selector.
   */
  @Serializable
  @SerialName("Vault")
  data class Vault(val content: ElementAccountVaultSelector) : Element()

  /**
   * A section header.
   */
  @Serializable
  @SerialName("SectionHeader")
  data class SectionHeader(val content: ElementSectionHeader) : Element()

  // Variants that each wrap a single `content` value; serialized under their simple names.
  @Serializable
  @SerialName("Url")
  data class Url(val content: ElementUrl) : Element()

  @Serializable
  @SerialName("Text")
  data class Text(val content: ElementText) : Element()

  @Serializable
  @SerialName("SectionFooter")
  data class SectionFooter(val content: ElementSectionFooter) : Element()

  /**
   * Email wraps ElementText, the same payload type as Text, so in encoded form only the
   * discriminator tells the two apart.
   */
  @Serializable
  @SerialName("Email")
  data class Email(val content: ElementText) : Element()

  @Serializable
  @SerialName("Address")
  data class Address(val content: ElementAddress) : Element()

  @Serializable
  @SerialName("Date")
  data class Date(val content: ElementDate) : Element()

  @Serializable
  @SerialName("MonthYear")
  data class MonthYear(val content: ElementMonthYear) : Element()

  @Serializable
  @SerialName("Password")
  data class Password(val content: ElementPassword) : Element()

  @Serializable
  @SerialName("Totp")
  data class Totp(val content: ElementTotp) : Element()

  /**
   * Phone also carries ElementText, so swapping its serial name with Email's would decode existing
   * data as the wrong variant without any error.
   */
  @Serializable
  @SerialName("Phone")
  data class Phone(val content: ElementText) : Element()

  /**
   * CreditCardNumber is a fourth variant over ElementText and follows the same rule.
   */
  @Serializable
  @SerialName("CreditCardNumber")
  data class CreditCardNumber(val content: ElementText) : Element()

  @Serializable
  @SerialName("Menu")
  data class Menu(val content: ElementMenu) : Element()

  @Serializable
  @SerialName("Document")
  data class Document(val content: ElementDocument) : Element()

  @Serializable
  @SerialName("LinkedItem")
  data class LinkedItem(val content: ElementLinkedItem) : Element()

  @Serializable
  @SerialName("Attachment")
  data class Attachment(val content: ElementAttachment) : Element()

  @Serializable
  @SerialName("Tags")
  data class Tags(val content: ElementTagList) : Element()

  @Serializable
  @SerialName("Note")
  data class Note(val content: ElementNote) : Element()

  @Serializable
  @SerialName("Metadata")
  data class Metadata(val content: ElementMetadata) : Element()

  @Serializable
  @SerialName("AddMore")
  data class AddMore(val content: ElementAddMore) : Element()

  @Serializable
  @SerialName("InterFieldSpacing")
  data class InterFieldSpacing(val content: ElementInterFieldSpacing) : Element()
}

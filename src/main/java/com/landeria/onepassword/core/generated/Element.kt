package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// An element represents a piece of UI content to display.
@Serializable
sealed class Element {
  /**
   * Serial names are the type tags on the wire; keep them stable.
   */
  @Serializable
  @SerialName("Watchtower")
  data class Watchtower(val content: ElementWatchtower) : Element()

  @Serializable
  @SerialName("InboxBanner")
  data class InboxBanner(val content: ElementInboxBanner) : Element()
}

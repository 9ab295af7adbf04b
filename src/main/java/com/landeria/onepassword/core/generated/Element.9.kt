package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class Element {

  /**
   * Each SerialName is the encoded type tag; renaming one breaks already-serialized data.
   */
  @Serializable
  @SerialName("AddMore")
  public data class AddMore(val content: ElementAddMore) : Element()

  @Serializable
  @SerialName("InterFieldSpacing")
  public data class InterFieldSpacing(val content: ElementInterFieldSpacing) : Element()
}

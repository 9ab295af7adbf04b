package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// UI Specific models

@Serializable
enum class ElementBorderStyle(val string: String) {
    /// The view is the top of a list of views.
    @SerialName("Top") Top("Top"),
    /// The view is in the middle of a list of views.
    @SerialName("Middle") Middle("Middle"),
    /// The view is the bottom of a list of views.
    @SerialName("Bottom") Bottom("Bottom"),
    /// The view is the only view in the list.
    @SerialName("TopAndBottom") TopAndBottom("TopAndBottom")
}

/*
 * A serializable class with no fields, so its instances carry no data.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable() public class ItemDetailLocalizationArgumentsEmpty

package com.landeria.onepassword.core

import com.landeria.onepassword.core.generated.ItemDetailLocalization
import kotlinx.serialization.SerialName
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneratedModelJsonTest {

    /**
     * The merged ItemDetailLocalization (one sealed class from its pieces): every variant class is in the
     * serializer once, and JSON tagged with a variant's SerialName decodes to that variant and encodes back
     * to the same JSON, with the Json configuration the core uses (XplatformUtils: the defaults).
     */
    @Test
    fun everyLocalizationVariantRoundTripsUnderItsSerialName() {
        val json = Json { }
        val serializer = ItemDetailLocalization.serializer()
        val variantClasses = ItemDetailLocalization::class.java.declaredClasses
            .filter { ItemDetailLocalization::class.java.isAssignableFrom(it) }
        val variants = serializer.descriptor.getElementDescriptor(1)
        val tags = (0 until variants.elementsCount).map { variants.getElementName(it) }

        assertEquals(variantClasses.size, tags.size)
        assertEquals(tags.size, tags.toSet().size)
        for (i in tags.indices) {
            val content = variants.getElementDescriptor(i).getElementDescriptor(0)
            val input = JsonObject(mapOf("type" to JsonPrimitive(tags[i]), "content" to sampleOf(content)))

            val decoded = json.decodeFromString(serializer, input.toString())
            val encoded = json.parseToJsonElement(json.encodeToString(serializer, decoded)).jsonObject

            assertEquals(tags[i], decoded.javaClass.getAnnotation(SerialName::class.java).value)
            assertEquals(tags[i], encoded["type"]!!.jsonPrimitive.content)
            assertEquals(input, encoded)
        }
    }

    /** A JSON object with a value for every property of the descriptor. */
    private fun sampleOf(descriptor: SerialDescriptor): JsonObject =
        JsonObject((0 until descriptor.elementsCount).associate { i ->
            descriptor.getElementName(i) to when (descriptor.getElementDescriptor(i).kind) {
                PrimitiveKind.STRING -> JsonPrimitive("https://example.com")
                PrimitiveKind.BOOLEAN -> JsonPrimitive(true)
                else -> JsonPrimitive(3)
            }
        })
}

/*
 * Wraps a file attachment as a FILE item property. The superclass stores the attributes' string
 * form as the value, but getValue reports only the file name, or empty text when the attributes or
 * the name are missing. setValue keeps both in step.
 */
package com.landeria.onepassword.item

import com.landeria.onepassword.b5.files.FileAttributes
import com.landeria.onepassword.enums.Enumerations

/**
 * A null fileAttributes reaches the superclass as the text "null", because Kotlin's toString on a
 * null reference returns that string.
 */
class ItemPropertyFile(key: String, labelStr: String, fileAttributes: FileAttributes?) : ItemProperty(key, labelStr, fileAttributes.toString(), Enumerations.ItemPropertyTypeEnum.FILE) {
    var fileAttributes: FileAttributes?

    override fun getValue(): String? {
        return if (fileAttributes == null || fileAttributes!!.getFileName() == null) "" else fileAttributes!!.getFileName()
    }

    fun setValue(attributes: FileAttributes) {
        fileAttributes = attributes
        value = attributes.toString()
    }

    /**
     * Never null: when no attributes are set, a FileAttributes built from empty text stands in.
     */
    val fileAttribute: FileAttributes
        get() = if (fileAttributes == null) {
            FileAttributes("")
        } else fileAttributes!!

    init {
        this.fileAttributes = fileAttributes
    }
}

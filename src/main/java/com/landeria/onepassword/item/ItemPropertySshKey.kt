/*
 * Turns an SSH key field JSON object into a guarded item property whose key is the field's "n"
 * value and whose own label is empty. On construction it reads the nested "a" and then
 * sshKeyAttributes objects and builds child properties for the public key, the fingerprint, a
 * password-typed private key and, when present, the key type. Callers read these through
 * getPropertyList. asJson returns the same sshField object it was given rather than rebuilding
 * JSON.
 */
package com.landeria.onepassword.item

import android.content.Context

import com.landeria.onepassword.R
import com.landeria.onepassword.enums.Enumerations

import java.util.Locale

import org.json.JSONObject

/**
 * Class representing a "sshKey" attribute of the item. This attribute doesn't really take "key"/"value" form
 * and therefore super class of this class is declared like this: super(sshField.optString("n"), "", Enumerations.ItemPropertyTypeEnum.SSH_KEY);
 */
class ItemPropertySshKey(val sshField: JSONObject, context: Context) : ItemProperty(sshField.optString("n"), "", Enumerations.ItemPropertyTypeEnum.SSH_KEY) {
    private val mPropertyList: MutableList<ItemProperty> = ArrayList()

    companion object {
        private const val JSON_KEY_SSH_KEY_ATTRIBUTES = "sshKeyAttributes"
        private const val JSON_KEY_ATTRIBUTE_PUBLIC_KEY_ATTRIBUTE = "publicKey"
        private const val JSON_KEY_ATTRIBUTE_FINGERPRINT_ATTRIBUTE = "fingerprint"
        private const val JSON_KEY_ATTRIBUTE_PRIVATE_KEY = "privateKey"
        private const val JSON_KEY_ATTRIBUTE_KEY_TYPE_ATTRIBUTE = "keyType"
        private const val JSON_KEY_KEY_TYPE = "t"
        private const val JSON_KEY_KEY_CONTENT = "c"
        private const val RSA_KEY_TYPE = "RSA"
        private const val KEY_TYPE_DELIMITER = ","
    }


    /**
     * Exposes the mutable list as a read-only List; entries are only added during init, so the
     * contents are fixed after construction.
     */
    fun getPropertyList(): List<ItemProperty> = mPropertyList

    override fun asJson() = sshField

    override fun isGuarded(): Boolean {
        return true
    }

    init {
        // If either "a" or sshKeyAttributes is absent, no children are added and the list stays
        // empty. org.json's optString yields empty text for a missing public key, fingerprint or
        // private key.
        with (sshField.optJSONObject("a")?.optJSONObject(JSON_KEY_SSH_KEY_ATTRIBUTES)) {
            if (this != null) {
                mPropertyList.add(ItemProperty(JSON_KEY_ATTRIBUTE_PUBLIC_KEY_ATTRIBUTE, R.string.lbl_ssh_public_key, optString("publicKey")))
                mPropertyList.add(ItemProperty(JSON_KEY_ATTRIBUTE_FINGERPRINT_ATTRIBUTE, R.string.lbl_ssh_fingerprint, optString("fingerprint")))
                // The private key is typed PWD_SSH_PRIVATE_KEY rather than added as a plain
                // property; the result of setValue is what gets added, so that call must return
                // the property itself.
                mPropertyList.add(ItemPropertyPassword(JSON_KEY_ATTRIBUTE_PRIVATE_KEY, R.string.lbl_ssh_private_key, Enumerations.ItemPropertyTypeEnum.PWD_SSH_PRIVATE_KEY).setValue(optString("privateKey")))
                //if key type is present, add respective key-string into list
                optJSONObject(JSON_KEY_ATTRIBUTE_KEY_TYPE_ATTRIBUTE)?.let { constJsonObject ->
                    val sshKeyType = StringBuilder(constJsonObject.optString(JSON_KEY_KEY_TYPE).uppercase(Locale.US))
                    // The comparison is made after upper-casing, so "rsa" matches too. For
                    // example, t "rsa" with c "2048" yields "RSA, 2048" followed by the localized
                    // suffix, while t "ed25519" stays plain "ED25519".
                    if (sshKeyType.toString() == RSA_KEY_TYPE)  // in case of RSA append the key content and suffix
                        sshKeyType.append(KEY_TYPE_DELIMITER).append(' ').append(constJsonObject.optString(JSON_KEY_KEY_CONTENT)).append(context.getString(R.string.ssh_key_type_suffix))
                    mPropertyList.add(ItemProperty(JSON_KEY_ATTRIBUTE_KEY_TYPE_ATTRIBUTE, R.string.lbl_ssh_key_type, sshKeyType.toString()))
                }
            }
        }
    }
}

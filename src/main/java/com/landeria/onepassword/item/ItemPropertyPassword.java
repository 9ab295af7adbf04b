/*
 * A password-like property whose type encodes two choices: whether a generator is offered and
 * whether the value is numeric. The four combinations map to PWD, PWD_NUMBER, PWD_NO_GENERATOR and
 * PWD_NUMBER_NO_GENERATOR, and asJson writes all of them as the password field type. It also
 * carries a PasswordStrength, which is only stored and returned here.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.PasswordStrength;

public class ItemPropertyPassword extends ItemProperty {
    private PasswordStrength mPasswordStrength;

    /**
     * The default is a generated, non-numeric password, that is PWD.
     */
    public ItemPropertyPassword(String key, int labelResId) {
        this(key, labelResId, true, false);
    }

    public ItemPropertyPassword(String key, int labelResId, boolean generate) {
        this(key, labelResId, generate, false);
    }

    public ItemPropertyPassword(String key, int labelResId, boolean generate, boolean numeric) {
        this(key, labelResId, generate ?
                              (numeric ? Enumerations.ItemPropertyTypeEnum.PWD_NUMBER : Enumerations.ItemPropertyTypeEnum.PWD)
                              : (numeric ? Enumerations.ItemPropertyTypeEnum.PWD_NUMBER_NO_GENERATOR : Enumerations.ItemPropertyTypeEnum.PWD_NO_GENERATOR));
    }

    public ItemPropertyPassword(String key, int labelResId, Enumerations.ItemPropertyTypeEnum type) {
        super(key, labelResId, type);
    }

    public ItemPropertyPassword(String key, String label, Enumerations.ItemPropertyTypeEnum type) {
        super(key, label, type);
    }

    public void setPasswordStrength(PasswordStrength passwordStrength) {
        mPasswordStrength = passwordStrength;
    }

    public PasswordStrength getPasswordStrength() {
        return mPasswordStrength;
    }
}

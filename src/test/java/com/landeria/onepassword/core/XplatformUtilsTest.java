package com.landeria.onepassword.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.landeria.onepassword.core.generated.GeneratePasswordRequest;
import com.landeria.onepassword.core.generated.PasswordType;
import com.landeria.onepassword.core.generated.TotpGeneratorResponse;
import com.landeria.onepassword.support.TotpException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * XplatformUtils as the app calls it, through the native core's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class XplatformUtilsTest {

    /** RFC 6238 vector (SHA-1, secret "12345678901234567890", T = 59 s), as EditNodeTotp calls it. */
    @Test
    public void totpForKnownSecretAndTime() throws Exception {
        TotpGeneratorResponse totp = XplatformUtils.INSTANCE.generateTotp(
                "otpauth://totp/Example:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&digits=8&period=30", 59);
        assertEquals("94287082", totp.getOneTimePassword());
        assertEquals(1, totp.getRemaining());
    }

    /**
     * A bad one-time password secret reaches EditNodeTotp as TotpException (it then shows the raw value);
     * a refused password request ends as null (the generator then clears its field).
     */
    @Test
    public void errorRepliesReachTheCallersAsTheyHandleThem() {
        try {
            XplatformUtils.INSTANCE.generateTotp("otpauth://totp/x?secret=not*base32", 59);
            fail("TotpException expected");
        } catch (TotpException expected) {
        }
        assertNull(XplatformUtils.INSTANCE.generatePassword(
                new GeneratePasswordRequest(PasswordType.Characters, 0L, null, null, null, null, null, null)));
    }
}

/*
 * Carries a one-time password with its period and remaining values. Jackson binds them to and from
 * JSON under the keys named in the annotations, not the method names.
 */
package com.landeria.onepassword.support.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings({"UnusedDeclaration"})
public class TOTPGeneratorResult {

    private String oneTimePassword;
    // Period and remaining are primitive longs, so JSON that omits them leaves them at 0 rather
    // than null.
    private long period;
    private long remaining;

    @JsonProperty("oneTimePassword")
    public String getOneTimePassword() {
        return oneTimePassword;
    }

    @JsonProperty("period")
    public long getPeriod() {
        return period;
    }

    @JsonProperty("remaining")
    public long getRemaining() {
        return remaining;
    }

    @JsonProperty("oneTimePassword")
    public void setOneTimePassword(String oneTimePassword) {
        this.oneTimePassword = oneTimePassword;
    }

    @JsonProperty("period")
    public void setPeriod(long period) {
        this.period = period;
    }

    @JsonProperty("remaining")
    public void setRemaining(long remaining) {
        this.remaining = remaining;
    }
}

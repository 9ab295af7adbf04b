/*
 * Holds a JSON request's timestamp and URL, which Jackson fills through the annotated setters and
 * writes out through the getters.
 */
package com.landeria.onepassword.support.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings({"UnusedDeclaration"})
public class TOTPGeneratorRequest {

    // A boxed Long, so it stays null when the JSON has no timestamp.
    private Long timestamp;
    private String url;

    @JsonProperty("timestamp")
    public Long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("url")
    public String getURL() {
        return url;
    }

    @JsonProperty("timestamp")
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty("url")
    public void setURL(String url) {
        this.url = url;
    }
}

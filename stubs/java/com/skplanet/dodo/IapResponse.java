package com.skplanet.dodo;

/** Stand-in for the T store plugin's response: its JSON text. */
public class IapResponse {
    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public String getContentToString() {
        return content;
    }
}

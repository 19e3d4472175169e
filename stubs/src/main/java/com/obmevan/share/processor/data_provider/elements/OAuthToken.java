/* Stand-in for one of the maker's data elements (the real library is not available here). */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An authorised account of an OAuth service. */
public class OAuthToken extends Element {

    @JsonProperty("service")
    private String _service;
    @JsonProperty("token")
    private String _token;
    @JsonProperty("secret")
    private String _secret;

    private OAuthToken() {
    }

    public OAuthToken(String service, String token, String secret) {
        _service = service;
        _token = token;
        _secret = secret;
    }
}

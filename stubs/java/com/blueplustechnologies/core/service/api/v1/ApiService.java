/*
 * Stand-in for the maker's REST client library, which is not served anywhere reachable: what its
 * services share. Each talks JSON over the RestTemplate that it is given, to the API whose root
 * URL is the system property "api.url" (a server on this machine by default).
 */
package com.blueplustechnologies.core.service.api.v1;

import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class ApiService {
    protected RestTemplate restTemplate;

    public void setRestTemplate(RestTemplate restTemplate) {
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        this.restTemplate = restTemplate;
    }

    protected String url(String path) {
        return System.getProperty("api.url", "http://localhost:8080/api/v1") + path;
    }
}

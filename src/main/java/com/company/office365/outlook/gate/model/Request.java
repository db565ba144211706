package com.company.office365.outlook.gate.model;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpMethod;

/**
 * One entry of a $batch request: {id, method, url, headers, body, dependsOn}. The url is relative
 * to the version root, e.g. "users/{id}/messages".
 */
public class Request {

    /**
     * Other entries name this one by this id in dependsOn.
     */
    private String id;

    private HttpMethod method;

    private String url;

    /**
     * Created on the first addHeader, so a request without headers sends none.
     */
    private Map<String, String> headers;

    /**
     * Typed as Object so it takes any model object or Map.
     */
    private Object body;

    /**
     * Ids of entries in the same batch that must run before this one.
     */
    private List<String> dependsOn;

    /**
     * A later value for the same name replaces the earlier one.
     */
    public void addHeader(String name, String value) {
        if (Objects.isNull(headers)) {
            // Headers keep the order in which each name was first added.
            headers = new LinkedHashMap<>();
        }
        headers.put(name, value);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reading "method" back goes through HttpMethod.valueOf(String), which Jackson finds on its
     * own.
     */
    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    /**
     * Spring's HttpMethod is a class, not an enum, so Jackson cannot write it as a value; Graph
     * wants the bare name, e.g. "GET".
     */
    @JsonProperty("method")
    public String getMethodName() {
        // A request without a method writes null.
        return Objects.isNull(method) ? null : method.name();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Written as a JSON object inside the batch, so it must be a model object or a Map, not a
     * JSON string.
     */
    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public List<String> getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(List<String> dependsOn) {
        this.dependsOn = dependsOn;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}

/*
 * Pairs the content text with its format as a Serializable bean; both fields start null and change
 * only through the setters, which Jackson uses too.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * A message or event body. contentType says whether content is HTML or plain text.
 */
public class Body implements Serializable {

    private static final long serialVersionUID = -5591530236470712473L;

    /**
     * Read and written through BodyType's lower-case value, so the JSON "html" lands here as HTML.
     */
    private BodyType contentType;

    private String content;

    public BodyType getContentType() {
        return contentType;
    }

    public void setContentType(BodyType contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}

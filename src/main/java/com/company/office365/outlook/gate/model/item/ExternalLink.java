/*
 * Wraps the single href string of a link as a bean that Jackson maps by the field name; href stays
 * null when the key is absent.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * A link of a OneNote notebook or page, {"href": "..."}.
 */
public class ExternalLink implements Serializable {

    private static final long serialVersionUID = 8337011416870384061L;

    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}

/*
 * Model carrying two external links, one for the client app and one for the web page.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

public class Link extends BaseResponse {

    private static final long serialVersionUID = 8910884244930924920L;

    /**
     * Both links use ExternalLink. Either may be null if the reply omits it.
     */
    private ExternalLink oneNoteClientUrl;

    private ExternalLink oneNoteWebUrl;

    public ExternalLink getOneNoteClientUrl() {
        return oneNoteClientUrl;
    }

    public void setOneNoteClientUrl(ExternalLink oneNoteClientUrl) {
        this.oneNoteClientUrl = oneNoteClientUrl;
    }

    public ExternalLink getOneNoteWebUrl() {
        return oneNoteWebUrl;
    }

    public void setOneNoteWebUrl(ExternalLink oneNoteWebUrl) {
        this.oneNoteWebUrl = oneNoteWebUrl;
    }

    /**
     * Delegates to the shared reflection-based helper.
     */
    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}

package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * The Graph error object {code, message, innerError}. Inside this package the name hides
 * java.lang.Error.
 */
public class Error implements Serializable {

    private static final long serialVersionUID = 2317569401826157093L;

    private String code;

    private String message;

    /**
     * InnerError is not Serializable, so Java serialization leaves it out; Jackson still maps it
     * through the accessors.
     */
    private transient InnerError innerError;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Free text for people; branch on code instead.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null after Java deserialization even if it was set before, since the field is transient;
     * allow for null.
     */
    public InnerError getInnerError() {
        return innerError;
    }

    public void setInnerError(InnerError innerError) {
        this.innerError = innerError;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}

/*
 * Model for an application identity. It adds a display name and an identity-type enum to the
 * fields inherited from User.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

public class Application extends User {

    private static final long serialVersionUID = -3132732784295679028L;

    private String name;

    /**
     * Serialized through the enum's JsonValue strings, not the constant names.
     */
    private ApplicationIdentityType applicationIdentityType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ApplicationIdentityType getApplicationIdentityType() {
        return applicationIdentityType;
    }

    public void setApplicationIdentityType(ApplicationIdentityType applicationIdentityType) {
        this.applicationIdentityType = applicationIdentityType;
    }

    /**
     * Delegates to the shared ReflectionUtils.asString, as the other model classes in this package
     * do.
     */
    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}

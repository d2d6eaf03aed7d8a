/*
 * Defines a fixed set of profile section types, each identified by the JSON key its section uses
 * in a stored profile. The private constructor limits instances to the six constants. getTypes
 * returns them in a new array on each call, in the order RemoveProfileCommand visits them. WIFI
 * and CREDENTIALS override isAllowsMultiple to return true.
 */
package com.ralvebex.android.policycontroller.common;

public class PayloadType {
    public static final PayloadType GENERAL = new PayloadType("Configuration");
    public static final PayloadType PASSWORD = new PayloadType("Password");
    public static final PayloadType RESTRICTIONS = new PayloadType("Restrictions");
    public static final PayloadType PERMISSION_POLICY =
            new PayloadType("PermissionPolicy");
    public static final PayloadType WIFI = new PayloadType("WiFi") {
        @Override public boolean isAllowsMultiple() {
            return true;
        }
    };
    public static final PayloadType CREDENTIALS = new PayloadType("Credentials") {
        @Override public boolean isAllowsMultiple() {
            return true;
        }
    };

    public static PayloadType[] getTypes() {
        return new PayloadType[] {
                GENERAL, PASSWORD, RESTRICTIONS, WIFI, PERMISSION_POLICY, CREDENTIALS
        };
    }

    public final String key;

    private PayloadType(String key) {
        this.key = key;
    }

    /**{@inheritDoc}*/
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the key, matching equals; a null key contributes 0, which gives 31.
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    /**{@inheritDoc}*/
    @Override public boolean equals(Object obj) {
        if(this==obj) {
            return true;
        }

        if(obj==null) {
            return false;
        }

        // Because the classes must match exactly, WIFI and CREDENTIALS, being anonymous
        // subclasses, never equal a plain PayloadType even when the keys match.
        if(getClass()!=obj.getClass()) {
            return false;
        }

        PayloadType other = (PayloadType)obj;
        if(key==null) {
            if(other.key!=null) {
                return false;
            }
        } else if(!key.equals(other.key)) {
            return false;
        }

        return true;
    }

    public boolean isAllowsMultiple() {
        return false;
    }
}

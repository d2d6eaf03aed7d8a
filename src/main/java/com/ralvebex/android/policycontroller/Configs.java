/*
 * Holds shared string constants grouped by area: preference keys for registration state, the push
 * token key, keys for tracking installed profiles and restricted apps, and broadcast actions for a
 * new push token and for compliance changes.
 */
package com.ralvebex.android.policycontroller;

public final class Configs {

    public static final String ACTION_NEW_PUSH_TOKEN = "emm.token.registration";

    public static class Registration {

        public static final String PREF_SERVER_URL = "mdmServerUrl";
        public static final String PREF_ACCOUNT_NAME = "accountEmail";
        public static final String PREF_DEVICE_REGISTERED = "deviceRegistered";

    }

    public static class Fcm {

        public static final String PUSH_TOKEN = "pushToken";

    }

    public static class Profile {

        public static final String INSTALLED_PROFILES = "InstalledProfiles";
        public static final String PAYLOAD_UUID = "PayloadUUID";

    }

    public static class AppRestriction {

        public static final String APPS_WITH_RESTRICTIONS = "AppWithRestrictions";

    }

    public static class Compliance {

        /**
         * Action that DeviceAdminService listens for with ComplianceReceiver; PREF_COMPLIANT_STATE
         * is the matching preference key.
         */
        public static final String ACTION_COMPLIANCE_CHANGED =
                "com.ralvebex.android.policycontroller.COMPLIANCE_CHANGED";
        public static final String PREF_COMPLIANT_STATE = "isCompliant";

    }
}

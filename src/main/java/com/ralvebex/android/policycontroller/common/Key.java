/*
 * Holds the JSON field names used when building the device's messages, such as those made in
 * Payloads, so every sender uses the same spelling; the class has only constants.
 */
package com.ralvebex.android.policycontroller.common;

public final class Key {
    public static final String MessageType = "MessageType";
    public static final String UDID = "UDID";
    public static final String User = "User";
    public static final String Token = "Token";
    public static final String SerialNumber = "SerialNumber";
    public static final String CommandUUID = "CommandUUID";
    public static final String Status = "Status";
    public static final String ErrorChain = "ErrorChain";
    public static final String OSVersion = "OSVersion";
    public static final String DeviceModel = "DeviceModel";
    public static final String ProductName = "ProductName";
    public static final String BuildVersion = "BuildVersion";
    public static final String DeviceOwner = "DeviceOwner";
    public static final String ProfileOwner = "ProfileOwner";
    public static final String IsCompliant = "IsCompliant";
    public static final String Payload = "Payload";
    public static final String RequestType = "RequestType";

    /**
     * Private constructor: the class holds constants only and cannot be instantiated from outside.
     */
    private Key() {
    }
}

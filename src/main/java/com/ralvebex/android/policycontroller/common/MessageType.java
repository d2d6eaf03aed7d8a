/*
 * Values sent, by name, in the MessageType field of the messages Payloads builds.
 */
package com.ralvebex.android.policycontroller.common;

public enum MessageType {
    Authorize, Authenticate, CheckOut, Compliance, TokenUpdate
}

/*
 * Result states: commands set Error on failure, and forCommand sends Idle.
 */
package com.ralvebex.android.policycontroller.common;

public enum Status {
    Acknowledged, Error, Idle, Unknown
}

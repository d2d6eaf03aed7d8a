/*
 * Command kinds the server can request; ProfileListCommand uses the ProfileList name as its
 * response key.
 */
package com.ralvebex.android.policycontroller.common;

public enum RequestType {
    EraseDevice, RestartDevice, DeviceLock, ClearPassword, SecurityInfo,
    DeviceInformation, InstalledApplicationList, TokenRefresh,
    AllowPackageUninstall, ApplicationVisibility, ApplicationRestrictions,
    PermissionGrantState, ProfileList, InstallProfile, RemoveProfile
}

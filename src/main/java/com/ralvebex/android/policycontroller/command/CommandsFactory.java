/*
 * Maps the request's "RequestType" string to a new command object on each call. An unknown type,
 * or a failure to read the field, yields an InvalidCommand. Either way the caller gets a command
 * it can run, and an unrecognised request reports Status.Unknown instead of throwing.
 */
package com.ralvebex.android.policycontroller.command;

import android.util.Log;

import com.ralvebex.android.policycontroller.common.RequestType;

import org.json.JSONObject;

public final class CommandsFactory {

    private static final String TAG = CommandsFactory.class.getSimpleName();

    /**
     * The private constructor keeps this class static-only.
     */
    private CommandsFactory() {
    }

    public static AbstractCommand createCommand(JSONObject request) {
        AbstractCommand command;
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // and getString throws when the key is missing; both cases end in the catch. For
            // example, "DeviceLock" gives a DeviceLockCommand, while "devicelock" gives an
            // InvalidCommand.
            RequestType type = RequestType.valueOf(request.getString("RequestType"));
            switch (type) {
                case EraseDevice:
                    command = new EraseDeviceCommand();
                    break;
                case RestartDevice:
                    command = new RestartDeviceCommand();
                    break;
                case DeviceLock:
                    command = new DeviceLockCommand();
                    break;
                case ClearPassword:
                    command = new ClearPasscodeCommand();
                    break;
                case SecurityInfo:
                    command = new SecurityInfoCommand();
                    break;
                case DeviceInformation:
                    command = new DeviceInformationCommand();
                    break;
                case InstalledApplicationList:
                    command = new InstalledApplicationListCommand();
                    break;
                case TokenRefresh:
                    command = new TokenRefreshCommand();
                    break;
                case AllowPackageUninstall:
                    command = new AllowPackageUninstallCommand();
                    break;
                case ApplicationVisibility:
                    command = new ApplicationVisibilityCommand();
                    break;
                case ApplicationRestrictions:
                    command = new ApplicationRestrictionsCommand();
                    break;
                case PermissionGrantState:
                    command = new PermissionGrantStateCommand();
                    break;
                case ProfileList:
                    command = new ProfileListCommand();
                    break;
                case InstallProfile:
                    command = new InstallProfileCommand();
                    break;
                case RemoveProfile:
                    command = new RemoveProfileCommand();
                    break;
                // Catches any enum constant that has no command mapped above.
                default:
                    command = new InvalidCommand();
            }
        } catch (Exception e) {
            // The exception is only logged; the server still gets a reply from the InvalidCommand.
            Log.e(TAG, "Exception creating command.", e);
            command = new InvalidCommand();
        }
        // A fresh instance is needed on each call, because an AsyncTask can be executed only once.
        return command;
    }
}

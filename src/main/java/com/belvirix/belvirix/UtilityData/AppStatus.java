/*
 * Holds two mutable boolean flags, one for permission state and one for login state, each readable
 * and writable directly as a public field or through its getter and setter.
 */
package com.belvirix.belvirix.UtilityData;

public class AppStatus {
    public boolean permissionStatus;

    public boolean loginStatus;

    public boolean getPermissionStatus() {
        return permissionStatus;
    }

    public void setPermissionStatus(boolean permissionStatus) {
        this.permissionStatus = permissionStatus;
    }

    public boolean getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(boolean loginStatus) {
        this.loginStatus = loginStatus;
    }
}

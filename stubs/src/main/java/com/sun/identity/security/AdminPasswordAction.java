// Stand-in for the identity server SDK's AdminPasswordAction: the admin password from
// SystemProperties.
package com.sun.identity.security;

import com.meltatra.am.util.SystemProperties;

import java.security.PrivilegedAction;

public class AdminPasswordAction implements PrivilegedAction<String> {
    public String run() {
        return SystemProperties.get("admin.password");
    }
}

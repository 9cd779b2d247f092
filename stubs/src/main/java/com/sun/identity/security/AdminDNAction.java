// Stand-in for the identity server SDK's AdminDNAction: the admin DN from SystemProperties.
package com.sun.identity.security;

import com.meltatra.am.util.SystemProperties;

import java.security.PrivilegedAction;

public class AdminDNAction implements PrivilegedAction<String> {
    public String run() {
        return SystemProperties.get("admin.dn");
    }
}

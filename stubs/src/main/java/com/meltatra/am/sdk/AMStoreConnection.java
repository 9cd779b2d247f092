// Stand-in for the identity server SDK's AMStoreConnection, opened with a valid token.
package com.meltatra.am.sdk;

import com.meltatra.am.util.SystemProperties;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

public class AMStoreConnection {
    public AMStoreConnection(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("Invalid token");
        }
    }

    /** The DN of the organization with that name, below startDN when one is given. */
    public String getOrganizationDN(String name, String startDN) throws AMException {
        String dn = SystemProperties.get("org." + name + ".dn");
        if (dn == null || (startDN != null && !dn.toLowerCase().endsWith(startDN.toLowerCase()))) {
            throw new AMException("No organization " + name);
        }
        return dn;
    }

    public AMOrganization getOrganization(String dn) throws AMException {
        AMOrganization org = AMOrganization.find(dn);
        if (org == null) {
            throw new AMException("No organization " + dn);
        }
        return org;
    }

    /** A user's DN is uid=<uid>,ou=People,<organization DN>. */
    public AMObject getUser(String dn) throws AMException {
        int people = dn.toLowerCase().indexOf(",ou=people,");
        return new AMObject(dn, getOrganization(people < 0 ? "" : dn.substring(people + 11)));
    }
}

// Stand-in for the identity server SDK's AMTemplate: one service's template of an organization.
package com.meltatra.am.sdk;

import java.util.HashSet;
import java.util.Set;

public class AMTemplate extends AMObject {
    private final String serviceName;

    AMTemplate(AMOrganization org, String serviceName) {
        super("cn=" + serviceName + "," + org.dn, org);
        this.serviceName = serviceName;
    }

    public Set getPolicyNames() throws AMException {
        Set<String> names = org.policies.get(serviceName);
        if (names == null) {
            throw new AMException("No policies for " + serviceName + " in " + org.dn);
        }
        return new HashSet<>(names);
    }

    public void delete() {
        org.templates.remove(serviceName);
    }
}

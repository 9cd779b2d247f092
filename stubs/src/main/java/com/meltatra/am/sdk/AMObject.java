// Stand-in for the identity server SDK's AMObject: an entry of an organization in the stand-in's
// in-memory data.
package com.meltatra.am.sdk;

public class AMObject {
    final String dn;
    final AMOrganization org;

    /** An organization passes null for org: it is its own organization. */
    AMObject(String dn, AMOrganization org) {
        this.dn = dn;
        this.org = org == null ? (AMOrganization) this : org;
    }

    public String getOrganizationDN() {
        return org.dn;
    }

    /** The organization's template of a registered service, null when it has none. */
    public AMTemplate getTemplate(String serviceName, int type) {
        return org.templates.contains(serviceName) ? new AMTemplate(org, serviceName) : null;
    }

    public void delete() throws AMException {
        throw new AMException("The stand-in deletes only templates, not " + dn);
    }
}

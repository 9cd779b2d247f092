/*
 * Removes the IM and presence services, in that order, from one organization. For each service it
 * unassigns and deletes the organization's named policies, asks the amadmin tool to delete the
 * same policies through a generated XML request, and then unregisters the service. main stores the
 * org DN, the XML header and footer and the admin credentials in static fields that doRemove and
 * unregisterService read, so main must fill them first. Errors generally print a stack trace and
 * end the JVM with a nonzero status.
 */
package com.sun.im.identity.util;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMObject;
import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMTemplate;
import com.meltatra.am.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Set;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;

public class RemoveService {
    /**
     * These service names are passed to doRemove and also go into the temp-file names.
     */
    static String IM_SERVICE = "SunIM";
    static String PRESENCE_SERVICE = "SunPresence";
    static String ORG_REQ_HEADER = null;
    static String ORG_REQ_FOOTER = null;
    static String orgDN = null;
    static String _adminDN = null;
    static String _password = null;


    public static void main(String args[]) {
        try {
            // With no argument it prints the usage and exits 1 before any connection is made.
            if (args.length < 1) {
                System.out.println("Usage:\n RemoveService orgDN");
                System.exit(1);
            }

            orgDN = args[0];
            ORG_REQ_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<!DOCTYPE Requests PUBLIC \"-//iPlanet//Sun ONE Identity Server 6.0 Admin CLI DTD//EN\"" +
                    "\n\"jar://com/meltatra/am/admin/cli/amAdmin.dtd\">\n" +
                    "<Requests>\n"+
                    "\t<OrganizationRequests DN=\"";
            ORG_REQ_FOOTER = "\t</OrganizationRequests>\n"+
                    "</Requests>";

            _adminDN = Auth.getAdminDN();
            _password = Auth.getAdminPassword();

            AMStoreConnection amsc = Auth.getAdminStoreConnection(
                                            _adminDN, _password);
            AMOrganization org = amsc.getOrganization(orgDN);
            doRemove(org, IM_SERVICE);
            doRemove(org, PRESENCE_SERVICE);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Unregisters the service only when amadmin exits 0; a nonzero amadmin status becomes this
     * JVM's own exit status.
     */
    private static void doRemove(AMOrganization org, String serviceName) {
        try {
            AMTemplate policyTemplate = org.getPolicyTemplate(serviceName);
            Set policies = null;
            // If the policy names cannot be read, the policy step is skipped and the service is
            // only unregistered.
            try {
                policies = policyTemplate.getPolicyNames();
            } catch (AMException e) {
                unregisterService(org, serviceName);
                return;
            }
            org.unassignAllPolicies(serviceName, policies);
            // The request is a DeletePolicy element for orgDN with one PolicyName per policy,
            // wrapped in the header and footer built in main.
            StringBuffer xmlBuffer = new StringBuffer(ORG_REQ_HEADER);
            xmlBuffer.append(orgDN);
            xmlBuffer.append("\">\n");
            xmlBuffer.append("\t\t<DeletePolicy deleteDN=\"");
            xmlBuffer.append(orgDN);
            xmlBuffer.append("\">\n");
            Iterator iter = policies.iterator();
            while (iter.hasNext()) {
                String policyName = (String)iter.next();
                // The short name lies between the first "ou=" and the first comma. For
                // "ou=Chat,o=corp", firstOU is 0 and the comma is at 7, so substring(3, 7) gives
                // "Chat".
                int firstOU = policyName.indexOf("ou=");
                String name =
                    policyName.substring(firstOU+3, policyName.indexOf(","));
                xmlBuffer.append("\t\t\t<PolicyName name= \"");
                xmlBuffer.append(name);
                xmlBuffer.append("\" />\n");
                // Each policy's templates are deleted here, inside the loop and before amadmin
                // runs.
                org.deleteAllNamedPolicyTemplates(policyName);
            }
            xmlBuffer.append("\t\t</DeletePolicy>\n");
            xmlBuffer.append(ORG_REQ_FOOTER);
            // A new file that only this user can read, in the temp directory; amadmin is later
            // pointed at this same path through --data.
            File tempXMLFile = Files.createTempFile("delete"+serviceName+"Policies", ".xml").toFile();
            FileWriter fw = new FileWriter(tempXMLFile);
            fw.write(xmlBuffer.toString());
            fw.flush();
            fw.close();

            // The amadmin binary is found under the directory in the com.meltatra.am.installdir
            // property.
            String amadminBin = SystemProperties.get("com.meltatra.am.installdir")+
                        "/bin/amadmin";
            // The password goes to amadmin in a file that only this user can read, not in its
            // arguments.
            File passwordFile = Files.createTempFile("amadmin", ".pw").toFile();
            passwordFile.deleteOnExit();
            fw = new FileWriter(passwordFile);
            fw.write(_password);
            fw.close();
            String amadminCmd[] = {amadminBin, "--runasdn", _adminDN,
                                    "--passwordfile", passwordFile.getPath(), "--verbose", "--data",
                                    tempXMLFile.getPath()};
            System.out.println("Deleting named policies" + serviceName);
            // Standard error is inherited, so only standard output needs draining. Reading it to
            // the end before waitFor keeps the child from blocking on a full pipe.
            Process processHandle = new ProcessBuilder(amadminCmd)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Output is echoed while the process runs, and its exit code decides what happens
            // next.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                                            processHandle.getInputStream()));
            String s;
            while ((s = br.readLine()) != null) {
                System.out.println(s);
            }
            processHandle.waitFor();
            int value = processHandle.exitValue();
            // The XML file is deleted only on success, so after a failed run it stays in the temp
            // directory. The password file is removed at JVM exit either way.
            if (value == 0) {
                unregisterService(org, serviceName);
                tempXMLFile.delete();
            } else {
                System.exit(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Acts only if the service is still registered. The template fetched for the service is
     * deleted first, an AMException there is ignored, and the service is unregistered anyway.
     */
    private static void unregisterService(AMOrganization org, String serviceName) {
        try {
            if (org.getRegisteredServiceNames().contains(serviceName)) {
                System.out.println("Unregistering the service");
                AMObject template = org.getTemplate(serviceName,
                    303);
                try {
                    if (template != null) {
                        template.delete();
                    }
                } catch (AMException e) {
                    // ignore
                }
                org.unregisterService(serviceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Connects with LDAP version 3 and removes the named object class from the schema at schemadn.
     * The finally block disconnects, so the connection is closed even when fetching or removing
     * throws.
     */
    protected void removeServiceObjectClass(
            String binddn,
            String password,
            String ldaphost,
            int port,
            String objectClassName,
	    String schemadn) throws LDAPException {

        LDAPConnection ld = new LDAPConnection();
        ld.connect(3, ldaphost, port, binddn, password);
        try {
            LDAPSchema dirSchema = new LDAPSchema();
            dirSchema.fetchSchema(ld, schemadn);
            LDAPObjectClassSchema cs =
                dirSchema.getObjectClass(objectClassName); 
            cs.remove(ld, schemadn);
        } finally {
            ld.disconnect();
        }
    }
}

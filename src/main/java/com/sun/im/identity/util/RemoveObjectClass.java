/*
 * A command-line tool that deletes one object class from an LDAP server's schema and, with -a,
 * each optional and required attribute that the class lists. main fills the static fields through
 * parseCommand, and then doit binds, fetches the schema and issues the removals. The exit status
 * is 0 on success and 1 on any exception, and that exception is not printed.
 */
package com.sun.im.identity.util;

import java.util.Enumeration;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;
import netscape.ldap.LDAPSchemaElement;

public class RemoveObjectClass {
	static String binddn = "cn=Directory Manager";
    static String password = null;
    static String ldaphost = "localhost";
    static int port = LDAPConnection.DEFAULT_PORT;
    static String oc = null;
    static String schemadn = "cn=schema";
    static boolean removeAttributes = false;

    public static void main(String[] args) {
        try {
            parseCommand(args,0);
            doit();
            System.exit(0);
        } catch (Exception e) {
            System.exit(1);
        }
    }

    /**
     * Options match without regard to case, so -d works like -D. Later options override earlier
     * ones, and unknown words are skipped. A flag with no value after it, a non-numeric -p or a
     * missing -O throws, and each of these prints the usage line and exits 1.
     */
    public static void parseCommand(String[] args,int start) {
        try {
            for(int i = start;i < args.length;i++) {
                if (args[i].equalsIgnoreCase("-h")) {
                    i++;
                    ldaphost = args[i];
                } else if (args[i].equalsIgnoreCase("-p")) {
                    i++;
                    port = Integer.parseInt(args[i]);
                } else if (args[i].equalsIgnoreCase("-D")) {
                    i++;
                    binddn = args[i];
                } else if (args[i].equalsIgnoreCase("-w")) {
                    i++;
                    password = args[i];
                } else if (args[i].equalsIgnoreCase("-O")) {
                    i++;
                    oc = args[i];
                } else if (args[i].equalsIgnoreCase("-b")) {
                    i++;
                    schemadn = args[i];
                } else if (args[i].equalsIgnoreCase("-a")) {
                    removeAttributes = true;
                }
            }
            if (oc == null) {
                throw new Exception("Object class not specified");
            }
        } catch (Exception e) {
            System.out.println("Usage: RemoveObjectClass -O name [ -h ldaphost ] [ -p port ] [ -D binddn ] [ -w password ] [ -b schemadn ] [ -a ]");
            System.exit(1);
        }
    }

    private static void doit() throws LDAPException {
        LDAPConnection ld = new LDAPConnection();
        // Binds with LDAP protocol version 3, using binddn and password.
        ld.connect(3,ldaphost,port,binddn,password);
        LDAPSchema dirSchema = new LDAPSchema();
        dirSchema.fetchSchema(ld,schemadn);
        LDAPObjectClassSchema cs = dirSchema.getObjectClass(oc);
        // An object class that is not in the fetched schema is left alone, and nothing is removed.
        if (cs != null) {
            cs.remove(ld,schemadn);
            // The attribute names come from cs as fetched before the class was removed. Each
            // attribute is removed only if the fetched schema has one of that name, and a removal
            // that fails throws and stops the rest.
            if (removeAttributes) {
                Enumeration e = cs.getOptionalAttributes();
                if (e != null) {
                    for(;e.hasMoreElements();) {
                        LDAPSchemaElement at = dirSchema.getAttribute((String)e.nextElement());
                        if (at != null) {
                            at.remove(ld,schemadn);
                        }
                    }
                }
                e = cs.getRequiredAttributes();
                if (e != null) {
                    for(;e.hasMoreElements();) {
                        LDAPSchemaElement at = dirSchema.getAttribute((String)e.nextElement());
                        if (at != null) {
                            at.remove(ld,schemadn);
                        }
                    }
                }


            }
        }
        ld.disconnect();
    }
}

/*
 * Prints the admin DN and password from Auth's privileged lookups as quoted NAME="value" lines.
 */
package com.sun.im.identity.util;

public class GetCred {
    public static void main(String[] args) {
        String adminDN = Auth.getAdminDN();
        String passwd = Auth.getAdminPassword();
	System.out.println("ADMIN_DN="+ '"' + adminDN + '"');
	System.out.println("PASSPHRASE="+ '"' + passwd + '"');
    }
}

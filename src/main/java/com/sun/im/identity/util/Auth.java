/*
 * Gets identity-server SSO tokens and store connections in two ways: a name-and-password login
 * against an organization, or an admin token built directly from a DN and password. getSSOToken
 * drives an AuthContext through login, fills the callbacks through addLoginCallbackMessage and
 * submits them once. The admin helpers read the DN and password through privileged actions and
 * wrap a MyPrincipal-based token in an AMStoreConnection. main chains getSearchBase and
 * getSSOToken to run a login check from the command line.
 */
package com.sun.im.identity.util;

import com.meltatra.am.sdk.AMObject;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.security.AdminDNAction;
import com.sun.identity.security.AdminPasswordAction;

import java.security.AccessController;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

public class Auth {
    /**
     * Each NameCallback gets uid and each PasswordCallback gets the characters of password; other
     * callback types are left as they are. Any exception, such as one from a null password, stops
     * the loop at that callback and is dropped, so the caller still submits the partly filled
     * array.
     */
    private static void addLoginCallbackMessage(Callback[] callbacks,
            String uid, String password) throws
                        UnsupportedCallbackException {
	try {
            for(int i =0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof NameCallback) {
                    ((NameCallback)callbacks[i]).setName(uid);
                } else if (callbacks[i] instanceof PasswordCallback) {
                    ((PasswordCallback)callbacks[i]).setPassword(
                        password.toCharArray());
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns null instead of throwing when login cannot start, and also when the status after
     * submitting is not SUCCESS.
     */
    public static SSOToken getSSOToken(
            String orgDN,
            String userName,
            String password
        ) throws UnsupportedCallbackException, LoginException, Exception {

        AuthContext ac = null;
        try {
            ac = new AuthContext(orgDN);
            ac.login();
        } catch (LoginException ex) {
            return null;
        }
        Callback[] callbacks = null;
        // Only one round of requirements is answered, so a module that asks for more never reaches
        // SUCCESS and the method returns null.
        if (ac.hasMoreRequirements()) {
            callbacks = ac.getRequirements();
            if (callbacks != null) {
                addLoginCallbackMessage(callbacks, userName, password);
                ac.submitRequirements(callbacks);
            }
        }
        if (ac.getStatus() == AuthContext.Status.SUCCESS) {
            return ac.getSSOToken();
        } else {
            return null;
        }
    }

    /**
     * Get admin store connection.
     */
    public static AMStoreConnection getAdminStoreConnection(
            String adminDN,
            String adminPasswd
        ) throws SSOException {
            // The token comes straight from the DN and password with no AuthContext round, and an
            // SSOException goes to the caller.
            SSOToken adminSSOToken =
                SSOTokenManager.getInstance().createSSOToken(
                    new MyPrincipal(adminDN), adminPasswd);
            return new AMStoreConnection(adminSSOToken);
    }

    /**
     * Get admin store connection.
     */
    public static AMStoreConnection getAdminStoreConnection()
                throws SSOException {
            return getAdminStoreConnection(getAdminDN(), getAdminPassword());
    }

    /**
     * Get admin DN.
     */
    public static String getAdminDN() {
        // doPrivileged runs the action with this class's own permissions, so callers do not need
        // to hold them.
        return AccessController.doPrivileged(new AdminDNAction());
    }

    /**
     * Get admin password.
     */
    public static String getAdminPassword() {
        return AccessController.doPrivileged(new AdminPasswordAction());
    }

    /**
     * Get admin SSO token.
     */
    public static SSOToken getAdminSSOToken(String adminDN, String adminPasswd)
                throws SSOException {
        return SSOTokenManager.getInstance().createSSOToken(
            new MyPrincipal(adminDN), adminPasswd);
    }

     /**
     * Returns organization DN for the logged in user.
     * @param tokenID SSO token ID of the user
     * @return String of organization DN, or null on failure
     */

    public static String getOrganizationDN(String tokenID) {
        // The token ID is turned into a token, and its principal name is used as the user's DN for
        // the lookup. Any failure on the way, such as a bad ID or an unknown user, falls into the
        // empty catch and gives null.
        try {
            SSOToken token = SSOTokenManager.getInstance().createSSOToken(
                tokenID);
            AMStoreConnection amsc = new AMStoreConnection(token);
            String userDN = token.getPrincipal().getName();
            AMObject user = amsc.getUser(userDN);
            return user.getOrganizationDN();
        } catch (Exception e) {
        }
        return null;
    }

    public static String getSearchBase(String orgDN) throws Exception {
        return getAdminStoreConnection().getOrganizationDN(orgDN, null);
    }

    public static void main(String[] args) {
        try {
            // Expects the user name, password and organization in args[0], args[1] and args[2];
            // with fewer arguments an ArrayIndexOutOfBoundsException is thrown and printed below.
            SSOToken token = getSSOToken(getSearchBase(args[2]), args[0], args[1]);
            SSOTokenManager mgr = SSOTokenManager.getInstance();
            // Success needs both a returned token and the manager still judging it valid.
            if ((token != null) && (mgr.isValidToken(token))) {
                System.out.println("Authentication successful");
            } else {
                System.out.println("Authentication failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class MyPrincipal implements Principal {
        String name;
        MyPrincipal(String name) {
            this.name = name;
        }
        public String getName(){
            return name;
        }
        public String toString(){
            return name;
        }
        /**
         * Compares the other object's toString with name, so any object whose text matches is
         * equal, whether it is a String or another MyPrincipal.
         */
        public boolean equals(Object another){
            if(another == null) {
                return false;
            } else {
                return another.toString().equals(name);
            }
        }
        public int hashCode() {
            return name.hashCode();
        }
    }
}

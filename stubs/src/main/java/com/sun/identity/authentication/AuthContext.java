// Stand-in for the identity server SDK's AuthContext: one round of name and password, checked
// against the users of the organization in server.properties.
package com.sun.identity.authentication;

import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

public class AuthContext {
    public enum Status { IN_PROGRESS, SUCCESS, FAILED }

    private final AMOrganization org;
    private Status status;
    private SSOToken token;

    public AuthContext(String orgDN) throws LoginException {
        org = AMOrganization.find(orgDN);
        if (org == null) {
            throw new LoginException("No organization " + orgDN);
        }
    }

    public void login() {
        status = Status.IN_PROGRESS;
    }

    public boolean hasMoreRequirements() {
        return status == Status.IN_PROGRESS;
    }

    /**
     * This stub always asks for the same name and password callbacks, whereas the real AuthContext
     * returns whatever the configured authentication modules request.
     */
    public Callback[] getRequirements() {
        return new Callback[] {new NameCallback("User name: "), new PasswordCallback("Password: ", false)};
    }

    public void submitRequirements(Callback[] callbacks) {
        String uid = null;
        String password = null;
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                uid = ((NameCallback) callback).getName();
            } else if (callback instanceof PasswordCallback && ((PasswordCallback) callback).getPassword() != null) {
                password = new String(((PasswordCallback) callback).getPassword());
            }
        }
        status = org.isUser(uid, password) ? Status.SUCCESS : Status.FAILED;
        if (status == Status.SUCCESS) {
            String userDN = "uid=" + uid + ",ou=People," + org.getOrganizationDN();
            token = SSOTokenManager.getInstance().issue(() -> userDN);
        }
    }

    public Status getStatus() {
        return status;
    }

    public SSOToken getSSOToken() {
        return token;
    }
}

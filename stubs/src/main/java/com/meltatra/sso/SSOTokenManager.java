// Stand-in for the identity server SDK's SSOTokenManager: issues tokens and knows them for the life
// of this JVM.
package com.meltatra.sso;

import com.meltatra.am.util.SystemProperties;

import java.security.Principal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SSOTokenManager {
    private static final SSOTokenManager INSTANCE = new SSOTokenManager();
    private final Map<String, SSOToken> tokens = new ConcurrentHashMap<>();

    public static SSOTokenManager getInstance() {
        return INSTANCE;
    }

    /** A token for the admin; any other name or password is refused. */
    public SSOToken createSSOToken(Principal principal, String password) throws SSOException {
        if (!principal.getName().equalsIgnoreCase(SystemProperties.get("admin.dn"))
                || !SystemProperties.get("admin.password").equals(password)) {
            throw new SSOException("Invalid credentials for " + principal.getName());
        }
        return issue(principal);
    }

    public SSOToken createSSOToken(String tokenID) throws SSOException {
        SSOToken token = tokens.get(tokenID);
        if (token == null) {
            throw new SSOException("No token " + tokenID);
        }
        return token;
    }

    public boolean isValidToken(SSOToken token) {
        return token != null && tokens.get(token.getTokenID()) == token;
    }

    /** Issues a token for a principal whose login has already been checked. */
    public SSOToken issue(Principal principal) {
        SSOToken token = new SSOToken(principal, UUID.randomUUID().toString());
        tokens.put(token.getTokenID(), token);
        return token;
    }
}

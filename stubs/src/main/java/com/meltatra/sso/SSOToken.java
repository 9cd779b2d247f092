// Stand-in for the identity server SDK's SSOToken: a principal and the ID it was issued under.
package com.meltatra.sso;

import java.security.Principal;

public class SSOToken {
    private final Principal principal;
    private final String tokenID;

    SSOToken(Principal principal, String tokenID) {
        this.principal = principal;
        this.tokenID = tokenID;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public String getTokenID() {
        return tokenID;
    }
}

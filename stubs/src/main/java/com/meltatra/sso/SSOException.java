// Stand-in for the identity server SDK's SSOException.
package com.meltatra.sso;

public class SSOException extends Exception {
    public SSOException(String message) {
        super(message);
    }
}

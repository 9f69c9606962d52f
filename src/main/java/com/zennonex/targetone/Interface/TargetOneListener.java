/*
 * Listener told of a new token string through onTokenRefresh.
 */
package com.zennonex.targetone.Interface;

public interface TargetOneListener {
    void onTokenRefresh(String token);
}

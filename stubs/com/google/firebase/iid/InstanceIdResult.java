/*
 * Stand-in for Firebase's instance id result (the push server is not rebuilt).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}

/*
 * Callback with an empty no-argument success hook and an empty error-message hook, for overriding.
 */
package edu.ralvenor.scanple.libs;

public class SyncImageListCallback {
    public void onSuccess() {

    }

    public void onFailure(String sErrorMessage) {

    }
}

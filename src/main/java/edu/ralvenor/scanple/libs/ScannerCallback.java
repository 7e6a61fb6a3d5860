/*
 * Callback with empty start, result-string and error hooks; callers override the ones they need.
 */
package edu.ralvenor.scanple.libs;

public class ScannerCallback {

    public void onSuccess(String checkString) {

    }

    public void onFailure(String sErrorMessage) {

    }

    public void onStart() {

    }

}

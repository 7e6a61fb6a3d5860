/*
 * Callback with empty hooks for a ScanpleFile list result or an error message; callers override
 * the ones they need.
 */
package edu.ralvenor.scanple.libs;

import edu.ralvenor.scanple.models.ScanpleFile;

import java.util.ArrayList;

public class GetScanpleFileListCallback {
    public void onSuccess(ArrayList<ScanpleFile> aImageList) {

    }

    public void onFailure(String sErrorMessage) {

    }
}

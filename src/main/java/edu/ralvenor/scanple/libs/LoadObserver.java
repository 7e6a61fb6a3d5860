/*
 * Contract for receiving a loaded list of ScanpleFile entries or a failure message.
 */
package edu.ralvenor.scanple.libs;

import edu.ralvenor.scanple.models.ScanpleFile;

import java.util.List;

public interface LoadObserver {

    void onSuccess(List<ScanpleFile> listImage);

    void onFail(String failMessage);
}

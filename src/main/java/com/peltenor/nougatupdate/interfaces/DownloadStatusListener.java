/*
 * Declares the callbacks that report a download's start, completion and failure, each passing the
 * shared DownloadModel.
 */
package com.peltenor.nougatupdate.interfaces;

import com.peltenor.nougatupdate.models.DownloadModel;

import java.io.FileNotFoundException;

public interface DownloadStatusListener {
    void onDownloadStarted(DownloadModel model);

    void onDownloadComplete(DownloadModel model) throws FileNotFoundException;

    void onDownloadFailed(DownloadModel model);
}

/*
 * Describes one download for subscribers: which request it serves, its status, and the download
 * reference that identifies it for status checks.
 */
package com.peltenor.nougatupdate.models;

import com.peltenor.nougatupdate.common.enums.RequestTypeEnum;
import com.peltenor.nougatupdate.common.enums.StatusEnum;

public class DownloadModel {
    private StatusEnum mStatusEnum;
    /**
     * A boxed Long, so it stays null until setDownloadReference is called.
     */
    private Long mDownloadRef;
    private RequestTypeEnum mTag;

    public DownloadModel() {
    }

    public RequestTypeEnum getTag() {
        return mTag;
    }

    public void setTag(RequestTypeEnum tag) {
        this.mTag = tag;
    }

    public Long getDownloadReference() {
        return mDownloadRef;
    }

    public void setDownloadReference(Long downloadReference) {
        this.mDownloadRef = downloadReference;
    }

    public StatusEnum getStatus() {
        return mStatusEnum;
    }

    public void setStatus(StatusEnum status) {
        this.mStatusEnum = status;
    }
}

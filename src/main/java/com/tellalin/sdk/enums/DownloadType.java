package com.tellalin.sdk.enums;

/**
 * What a cached offer file is; it picks the offer table column the file path goes into.
 */
public enum DownloadType {
    /**
     * Adding a type means giving it its own offer table column.
     */
    VIDEO_DOWNLOAD
}

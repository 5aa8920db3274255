/*
 * Carries one download request as a Serializable bean so it can travel in an Intent extra: the
 * source URL, the local file path, a version label and an int status.
 */
package com.melrolor.sdk.api.download;

import java.io.Serializable;

/**
 * One download handed to DownloadService in the DOWNLOAD_MODEL extra.
 */
public class DownloadModel implements Serializable {
    /**
     * Fixed, so a serialized model stays readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int status;
    /**
     * DownloadService ignores a model whose url or path is null.
     */
    private String url;
    private String version;
    /**
     * DownloadService uses the path as the key that blocks a second download of the same file.
     */
    private String path;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

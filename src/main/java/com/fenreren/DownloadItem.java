package com.fenreren;

/**
 * One file of the "threadDownSize" list: a download that has started and not yet ended.
 */
class DownloadItem {
    private final String fileName;

    /**
     * Only the bare file name is kept, so entries match by name and not by folder.
     */
    DownloadItem(String fileName) {
        this.fileName = fileName;
    }

    String getFileName() {
        return fileName;
    }
}

// Stand-in for the masking engine's REST client (not available here): an uploaded file.
package com.selvonia.masking.model;

public class FileUpload {

    private String fileReferenceId;

    public FileUpload() {
    }

    public FileUpload(String fileReferenceId) {
        this.fileReferenceId = fileReferenceId;
    }

    public String getFileReferenceId() {
        return fileReferenceId;
    }
}

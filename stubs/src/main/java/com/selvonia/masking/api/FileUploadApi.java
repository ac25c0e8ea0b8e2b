// Stand-in for the masking engine's REST client (not available here): POST /file-uploads, the
// file sent as multipart form data.
package com.selvonia.masking.api;

import com.selvonia.masking.ApiException;
import com.selvonia.masking.Configuration;
import com.selvonia.masking.model.FileUpload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class FileUploadApi {

    public FileUpload uploadFile(File file) throws ApiException {
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(file.toPath()));
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ApiException(0, e.toString());
        }
        return Configuration.getDefaultApiClient().invoke("POST", "/file-uploads",
                HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()),
                "multipart/form-data; boundary=" + boundary, FileUpload.class);
    }
}

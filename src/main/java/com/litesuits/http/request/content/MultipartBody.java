/*
 * Writes files as a multipart/form-data body: each part is a boundary line, disposition and type
 * headers, a blank line, the raw file bytes and a line end, and a final boundary closes the body.
 * LiteHttpClient sends getContentType as the header so the server reads the same boundary.
 */
package com.litesuits.http.request.content;

import com.litesuits.http.request.content.multi.FilePart;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data body made of file parts.
 */
public class MultipartBody {

    /**
     * Fixed when the body is made, so getContentType and writeTo always use the same value.
     */
    private final String boundary = "----LiteBoundary" + System.currentTimeMillis();
    private final List<FilePart> parts = new ArrayList<>();

    public MultipartBody addPart(FilePart part) {
        parts.add(part);
        return this;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (FilePart part : parts) {
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + part.name + "\"; filename=\""
                    + part.file.getName() + "\"\r\n"
                    + "Content-Type: " + part.mimeType + "\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            // Each file is copied in 8 KB chunks rather than read whole; a missing file throws
            // here, after its part headers are already written.
            InputStream in = new FileInputStream(part.file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        // With no parts, only this closing line is written.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }
}

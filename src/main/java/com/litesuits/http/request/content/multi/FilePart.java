/*
 * One upload part for MultipartBody: the form field name, the file whose name and bytes are sent,
 * and the part's Content-Type.
 */
package com.litesuits.http.request.content.multi;

import java.io.File;

/**
 * A file sent as one part of a multipart body.
 */
public class FilePart {

    public final String name;
    public final File file;
    public final String mimeType;

    public FilePart(String name, File file, String mimeType) {
        this.name = name;
        this.file = file;
        this.mimeType = mimeType;
    }
}

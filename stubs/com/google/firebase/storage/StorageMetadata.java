// Stand-in for Firebase cloud storage (see FirebaseStorage): what is known of one object.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String name, path, contentType;
    private final long sizeBytes;

    StorageMetadata(String name, String path, long sizeBytes, String contentType) {
        this.name = name;
        this.path = path;
        this.sizeBytes = sizeBytes;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getContentType() {
        return contentType;
    }
}

// Stand-in for Firebase cloud storage: serves a folder on this machine as the bucket. The folder is
// the system property storage.bucket, by default stubs/bucket; the bucket URL names no folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /**
     * Ignores the url, while Firebase picks the bucket it names.
     */
    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(new File(System.getProperty("storage.bucket", "stubs/bucket")));
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}

// Stand-in for Firebase cloud storage (see FirebaseStorage): StorageReference.getFile succeeds with a TaskSnapshot.
package com.google.firebase.storage;

public class FileDownloadTask {
    public static class TaskSnapshot {
    }
}

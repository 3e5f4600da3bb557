// Stand-in for Firebase cloud storage (see FirebaseStorage): an object is a file under the bucket folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String name) {
        // Slashes in name are kept as given, while Firebase normalizes them.
        return new StorageReference(root, path.isEmpty() ? name : path + "/" + name);
    }

    public Task<StorageMetadata> getMetadata() {
        File file = new File(root, path);
        if (!file.isFile()) {
            // A missing object fails with FileNotFoundException here, where Firebase gives a
            // StorageException.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return Tasks.forResult(new StorageMetadata(file.getName(), path, file.length(),
                type == null ? "application/octet-stream" : type));
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        try {
            Files.copy(new File(root, path).toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}

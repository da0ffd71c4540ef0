// Stand-in for Firebase Cloud Storage's StorageReference, written for this project: a path to a file below the
// local storage folder. All reads and writes happen at once, in the calling thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    /** Slash-separated, without a leading or trailing slash; "" is the root. */
    private final String path;

    StorageReference(String path) {
        StringBuilder clean = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (clean.length() > 0) clean.append('/');
            clean.append(part);
        }
        this.path = clean.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    private File file() {
        return new File(FirebaseStorage.root(), path);
    }

    private FileNotFoundException absent() {
        return new FileNotFoundException("No stored file at " + path);
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        try {
            File file = file();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            task.succeed(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    /** Reads the stream to its end and closes it. */
    public UploadTask putStream(InputStream stream) {
        UploadTask task = new UploadTask();
        try (InputStream in = stream) {
            File file = file();
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    /** Copies the stored file into destination; fails when nothing is stored here. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try {
            if (!file().isFile()) throw absent();
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    /** The updated time is the stored file's last-modified time. */
    public Task<StorageMetadata> getMetadata() {
        File file = file();
        return file.isFile() ? Tasks.forResult(new StorageMetadata(file.lastModified())) : Tasks.forException(absent());
    }

    /** A file:// URI of the stored file. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.forException(absent());
    }
}

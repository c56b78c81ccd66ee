// Stand-in for Firebase Storage: a path in the bucket folder. getBytes reads the file in the
// background and reports its bytes, or the failure, through a play-services Task.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class StorageReference internal constructor(private val bucket: File?, val path: String) {

    fun child(pathString: String) = StorageReference(bucket, if (path.isEmpty()) pathString else "$path/$pathString")

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = Tasks.call(executor, Callable {
        val folder = bucket ?: throw IOException("No storage bucket: set ${FirebaseStorage.BUCKET_PROPERTY}")
        val file = File(folder, path)
        if (file.length() > maxDownloadSizeBytes) throw IOException("$path is larger than $maxDownloadSizeBytes bytes")
        file.readBytes()
    })

    private companion object {
        val executor = Executors.newCachedThreadPool()
    }
}

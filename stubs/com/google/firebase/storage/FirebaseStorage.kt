// Stand-in for Firebase Storage, which no registry serves: the bucket is a folder on this machine,
// named by the system property firebase.storage.bucket. With none set (or an empty one) there is
// no bucket and every download fails.
package com.google.firebase.storage

import java.io.File

class FirebaseStorage private constructor(private val bucket: File?) {
    val reference: StorageReference
        get() = StorageReference(bucket, "")

    companion object {
        const val BUCKET_PROPERTY = "firebase.storage.bucket"

        @JvmStatic
        fun getInstance() = FirebaseStorage(System.getProperty(BUCKET_PROPERTY)?.takeIf { it.isNotEmpty() }?.let { File(it) })
    }
}

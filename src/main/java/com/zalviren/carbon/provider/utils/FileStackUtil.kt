package com.zalviren.carbon.provider.utils

import android.net.Uri
import com.filestack.Client
import com.filestack.Config
import com.filestack.FileLink
import com.filestack.StorageOptions
import com.filestack.transforms.ImageTransformTask
import com.filestack.transforms.tasks.ResizeTask
import com.drarerex.frame.provider.helper.BreadcrumbHelper
import com.drarerex.frame.provider.helper.Logger
import io.reactivex.Single
import java.io.File
import java.io.IOException

/**
 * Helper for uploading and transforming files with Filestack
 */
class FileStackUtil(val apiKey: String) {

    /**
     * Derived from the class name so log entries from this helper share one tag.
     */
    private val tag = FileStackUtil::class.java.simpleName

    /**
     * Lazy, so the Config and Client are built only on first use, and the Client always uses this
     * Config.
     */
    private val config: Config by lazy { Config(apiKey) }
    private val client: Client by lazy { Client(config) }

    /**
     * Both width and height of the standard resize are set to this value, e.g. 500 by 500.
     */
    private val transformSize: Int = 500

    /**
     * Resize task to generate smaller thumbnails
     */
    val standardResizeTask: ResizeTask = ResizeTask.Builder().height(transformSize).width(transformSize).build()

    private val FILESTACK_URL_PREFIX = "https://cdn.filestackcontent.com"

    /**
     * Builds the CDN url for a [handle] taken from [FileLink.getHandle]
     */
    fun buildUrlFromHandle(handle: String) = "$FILESTACK_URL_PREFIX/$handle"

    /**
     * Given an original source uri extract the file name
     * @param uri the image uri [Uri]
     */
    fun extractFileNameFromUri(uri: Uri): String = File(uri.path).name

    /**
     * Used to transform a [FileLink] based on one or many [ImageTransformTask]
     * @return [FileLink] the result of file transform
     */
    fun transformFileLink(fileLink: FileLink, vararg tasks: ImageTransformTask) : Single<FileLink>
            = Single.create { source ->
        try {
            // An empty task list is reported as an error through the Single instead of storing an
            // unchanged copy.
            if(tasks.isEmpty()){
                source.onError(IllegalArgumentException("No ImageTransformTasks Found, must have 1 or more"))
            } else {
                val transform = fileLink.imageTransform()
                tasks.forEach { task -> transform.addTask(task) }
                // Runs on whatever thread subscribes to the Single.
                val newLink = transform.store()
                Logger.d("Transformed ImageMessage:", buildUrlFromHandle(newLink.handle))
                source.onSuccess(newLink)
            }
        } catch (e: Throwable) {
            // Any Throwable, not only IOException, is recorded and passed to the subscriber.
            BreadcrumbHelper.e("Error with Transforming", e.message)
            source.onError(e)
        }
    }

    /**
     * @param path the local file path
     * @param options [StorageOptions] used for the upload
     * @return [FileLink] representing the upload action
     */
    fun uploadFile(path: String, options: StorageOptions) : Single<FileLink>
            = Single.create { source ->
        try {
            val fileLink = client.upload(path, false, options)
            Logger.d(tag, "Uploaded ImageMessage: ${buildUrlFromHandle(fileLink.handle)}")
            source.onSuccess(fileLink)
        } catch (e: IOException) {
            // Only IOException is recorded here.
            BreadcrumbHelper.e(tag, "Error with Uploading ${e.message}")
            source.onError(e)
        }
    }
}

/*
 * Stand-in for the core SDK's file storage: one folder per instance under the app's files/pushbase/
 * (shared through the FileProvider), with sub-folders such as one per campaign.
 */
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import java.io.File
import java.io.InputStream

class FileManager(context: Context, sdkInstance: SdkInstance) {
    private val root = File(context.filesDir, "pushbase/${sdkInstance.instanceMeta.instanceId}")

    fun doesDirectoryExists(directoryName: String): Boolean = File(root, directoryName).isDirectory

    fun deleteFolder(directoryName: String) {
        File(root, directoryName).deleteRecursively()
    }

    fun fileExistsInDirectory(directoryName: String, fileName: String): Boolean =
        getFileByName(directoryName, fileName).exists()

    fun getFileByName(directoryName: String, fileName: String): File = File(File(root, directoryName), fileName)

    fun saveFile(directoryName: String, fileName: String, inputStream: InputStream): File? {
        File(root, directoryName).mkdirs()
        val file = getFileByName(directoryName, fileName)
        inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }
}

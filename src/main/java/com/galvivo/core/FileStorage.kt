/*
 * Wraps whole-file reads, writes and deletes so that exceptions become null or false. Every method
 * is synchronized on this object, so two calls never run at the same time.
 */
package com.galvivo.core

import java.io.File

object FileStorage {

    @Synchronized
    fun isExistFile(targetFile: File): Boolean {
        return try {
            targetFile.exists() && !targetFile.isDirectory
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun read(sourceFile: File): ByteArray? {
        return try {
            sourceFile.readBytes()
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            null
        }
    }

    /**
     * writeBytes replaces any existing contents of the file rather than appending to them.
     */
    @Synchronized
    fun write(targetFile: File, contents: ByteArray): Boolean {
        return try {
            targetFile.writeBytes(contents)
            true
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            false
        }
    }

    @Synchronized
    fun delete(targetFile: File): Boolean {
        return try {
            targetFile.delete()
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            false
        }
    }
}

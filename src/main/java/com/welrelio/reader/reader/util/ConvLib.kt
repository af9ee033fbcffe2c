/*
 * Converts an FB2 book to EPUB through the native EbookConv library, which the init block loads
 * the first time the object is used. fb2ToEpub first copies the bundled css asset folder into the
 * app's files directory, so the converter gets stylesheets at a real path, and passes an empty
 * fonts directory. copyAssetDir does that copy and walks nested asset folders by recursion.
 */
package com.welrelio.reader.reader.util

import android.content.Context
import android.content.res.AssetManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ConvLib {
    external fun fb2ToEpubNative(
        fb2FileName: String, epubFileName: String, cssDir: String, fontsDir: String
    ): Int

    fun fb2ToEpub(fb2FileName: String, epubFileName: String, context: Context?): Int {
        if (context == null) {
            // A null context returns -500 without attempting a conversion.
            return -500
        }
        val cssAssetsDir: String = context.filesDir?.absolutePath + "/css"
        copyAssetDir(context, cssAssetsDir)
        return fb2ToEpubNative(fb2FileName, epubFileName, cssAssetsDir, "")
    }


    fun copyAssetDir(context: Context, targetDir: String, assetDir: String = "css"): Int {
        var success = 0
        val assets: AssetManager = context.assets
        var files: Array<String>? = null
        try {
            // Names come back relative to assetDir, so each one is joined back onto it below.
            files = assets.list(assetDir)
        } catch (ex: IOException) {
            return 0
        }
        if (files == null) {
            return 0
        }

        for (filename in files) {
            val assetFileName: String = "$assetDir/${filename}"

            try {
                val stream: InputStream = assets.open(assetFileName)
                val fileName: String = "$targetDir/$filename"
                File(fileName).parentFile?.mkdirs()
                val outs: OutputStream = FileOutputStream(fileName)
                copyFile(stream, outs)
                stream.close()
                outs.flush()
                outs.close()
                ++success
            } catch (ex: IOException) {
                val childDir = "$targetDir/$filename"
                success += copyAssetDir(context, childDir, assetFileName)
            }
        }

        // Counts copied files, nested ones included; two top-level files plus one in a subfolder
        // gives 3.
        return success
    }

    @Throws(IOException::class)
    private fun copyFile(cin: InputStream, cout: OutputStream) {
        val buffer = ByteArray(1024)
        var read = cin.read(buffer)
        while (read != -1) {
            cout.write(buffer, 0, read)
            read = cin.read(buffer)
        }
        cout.flush()
    }

    init {
        System.loadLibrary("EbookConv")
    }
}

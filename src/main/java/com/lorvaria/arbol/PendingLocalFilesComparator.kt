package com.lorvaria.arbol

import java.io.File

// Orders files by last modification time, newest first.
internal class PendingLocalFilesComparator : Comparator<File> {
    /**
     * Files whose time reads as zero, such as missing ones, sort last.
     */
    override fun compare(first: File, second: File) = second.lastModified().compareTo(first.lastModified())
}

/*
 * Orders File objects by name in reverse, so "b.jpg" comes before "a.jpg".
 */
package com.rallelor.face.viewmodel

import java.io.File

class FileNameComparator<T> : java.util.Comparator<T> {
    override fun compare(obj1: T, obj2: T): Int {
        val file1 = obj1 as File
        val file2 = obj2 as File
        return file2.name.compareTo(file1.name)
    }
}

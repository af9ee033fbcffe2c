@file:JvmName("BookTypeKt")

package com.welrelio.reader.reader.presentation

import com.welrelio.reader.reader.repositories.entities.Book

fun Book.toTypeEnum(): BookType {
    return BookType.from(this.type)
}

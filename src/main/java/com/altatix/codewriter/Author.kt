package com.altatix.codewriter

/** Who a write to the working tree comes from. */
enum class Author { USER }

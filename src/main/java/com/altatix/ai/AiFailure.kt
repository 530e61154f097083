package com.altatix.ai

/** A failed AI call, stated as a sentence, with a code. */
class AiFailure(
    val code: String,
    override val message: String,
) : RuntimeException(message)

package com.altatix.client.response.vcs

/** A proposed commit message and the style it follows. */
data class VcsMessageResponse(val text: String, val style: String)

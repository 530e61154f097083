package com.altatix.ai

/** The model provider: its OpenAI-compatible base URL, the model and the API key. */
data class AiSettings(val baseUrl: String? = null, val model: String = "", val apiKey: String = "") {
    /** True once a provider is chosen. */
    val available: Boolean get() = !baseUrl.isNullOrBlank()
}

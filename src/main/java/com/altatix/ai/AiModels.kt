/*
 * Turns one streaming chat call into a suspend function: each call builds a model from the
 * settings, forwards partial texts to the caller and resumes with the complete response. Failures,
 * whether thrown while building or reported by the stream, are logged to stderr with their cause
 * and rethrown as an AiFailure coded AI_FAILED that carries only a fixed sentence.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The chat model the [settings] choose, asked one request at a time. */
class AiModels(val settings: AiSettings) {

    /** Sends [request] for [purpose], hands each partial text to [onPartial], and returns the whole answer. */
    suspend fun stream(purpose: String, request: ChatRequest, onPartial: (String) -> Unit): ChatResponse =
        suspendCancellableCoroutine { answer ->
            fun failed(cause: Throwable) {
                // The sentence the caller sees names only the purpose; the cause reaches stderr
                // alone.
                val sentence = "The model could not answer the $purpose request. Check the AI settings and try again."
                System.err.println("AI: $sentence (${cause::class.simpleName}: ${cause.message})")
                answer.resumeWithException(AiFailure("AI_FAILED", sentence))
            }
            try {
                OpenAiStreamingChatModel.builder()
                    .baseUrl(settings.baseUrl)
                    .apiKey(settings.apiKey)
                    .modelName(settings.model)
                    .build()
                    .chat(request, object : StreamingChatResponseHandler {
                        override fun onPartialResponse(partial: String) = onPartial(partial)

                        // Partials are not gathered here; the complete response is what the caller
                        // gets.
                        override fun onCompleteResponse(response: ChatResponse) = answer.resume(response)

                        override fun onError(error: Throwable) = failed(error)
                    })
            } catch (error: RuntimeException) {
                failed(error)
            }
        }
}

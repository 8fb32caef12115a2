/*
 * Holds two lazily built OkHttp clients and a helper that runs a blocking call on the IO
 * dispatcher. Both clients use a 30-second connect timeout. The transcription client allows 120
 * seconds for reads and writes, and the api client allows 60.
 */
package com.ixnora.voicewriter.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal object Http {
    val api: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    val transcription: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The caller owns the returned Response and must close it, as both hosted providers do with
     * use.
     */
    suspend fun execute(client: OkHttpClient, request: Request): Response = withContext(Dispatchers.IO) {
        client.newCall(request).execute()
    }
}

package net.obralio.commander.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response

/** Body text of the response, or "" when there is no body. */
internal suspend fun Response.bodyText(): String = withContext(Dispatchers.IO) { body?.string().orEmpty() }

/*
 * Holds compile-time constants; API_KEY is the value ApiKeyInterceptor sends on every request.
 */
package config

object BuildFlags {
    const val IS_QA_AVAILABLE = true
    const val API_KEY = "placeholder-api-key"
}

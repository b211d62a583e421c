/*
 * Holds the JSON body that LogMethods posts to the log endpoint.
 */
package model

data class ErrorLog(val domain: String, val level: String, val message: String, val token: String?)

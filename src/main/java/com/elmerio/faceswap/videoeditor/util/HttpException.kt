/*
 * An exception that keeps the HTTP status code and body, and joins the two, separated by a space,
 * as its message.
 */
package com.elmerio.faceswap.videoeditor.util

class HttpException(val code: Int, val body: String) : Exception("$code $body")

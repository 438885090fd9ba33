/*
 * An exception that carries a message and an optional cause.
 */
package com.torravel.headswap.link.box

class BoxNoLinkException(message: String, cause: Throwable? = null) : Exception(message, cause)

package com.torravel.headswap.link

/**
 * Head-unit link setup failed.
 */
class LinkSetupException(msg: String) : Exception(msg)

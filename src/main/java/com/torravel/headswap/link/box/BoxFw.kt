/*
 * Describes one firmware image by name, size and MD5, and builds its download URL.
 */
package com.torravel.headswap.link.box

class BoxFw(val name: String, val size: Long, val md5: String) {
    val url: String get() = BoxFlashProto.FW_BASE + name
}

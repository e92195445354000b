/*
 * An IOException carrying a reason message and an optional underlying cause.
 */
package com.melratia.protection.vpn

import java.io.IOException

class DnsFailure(val reason: String, cause: Throwable? = null) : IOException(reason, cause)

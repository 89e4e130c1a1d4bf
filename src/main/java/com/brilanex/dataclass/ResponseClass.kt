/*
 * Plain error-and-message reply, used for put_location.
 */
package com.brilanex.dataclass

data class ResponseClass(val error: Int, val message: String?)

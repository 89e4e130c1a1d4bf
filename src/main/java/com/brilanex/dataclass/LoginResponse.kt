/*
 * Reply to login: error 0 means signed in, and r_id then holds the user's id.
 */
package com.brilanex.dataclass

data class LoginResponse(val error: Int, val message: String?, val r_id: String?)

/*
 * Reply to omd_details: the error flag, the message and the user's application rows.
 */
package com.brilanex.dataclass

data class OmdApplicationResponse(val error: Int, val message: String?, val omd_application: List<OmdApplicationData>)

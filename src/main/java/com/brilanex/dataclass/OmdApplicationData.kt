/*
 * One application row from omd_details. Every field, coordinates and status codes included, is a
 * nullable string, and rows may leave keys out.
 */
package com.brilanex.dataclass

data class OmdApplicationData(
    val omd_id: String?,
    val omd_unique: String?,
    val omd_latitude: String?,
    val omd_longitude: String?,
    val omd_scrutiny_status: String?,
    val omd_ae_status: String?,
    val omd_zonal_status: String?,
    val omd_competent_status: String?,
    val omd_ae_post_status: String?,
    val omd_app_address: String?,
    val typology: String?
)

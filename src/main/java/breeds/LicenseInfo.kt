package breeds

import java.io.Serializable

/** The licence data of an image, as its source states it; every field may be missing. */
data class LicenseInfo(
    val artist: String? = null,
    val attribution: String? = null,
    val attributionRequired: Boolean? = null,
    val copyrighted: Boolean? = null,
    val credit: String? = null,
    val dateTime: String? = null,
    val dateTimeOriginal: String? = null,
    val licenseName: String? = null,
    val licenseShortName: String? = null,
    val licenseUrl: String? = null,
    val permission: String? = null,
    val restrictions: String? = null,
    val usageTerms: String? = null
) : Serializable

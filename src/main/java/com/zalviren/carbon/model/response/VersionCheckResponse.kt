/*
 * Backend response carrying a Version; it is null until the reply sets it.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Version

class VersionCheckResponse : BaseResponse() {

    var version: Version? = null
}

/*
 * Backend response carrying one identifier string; it is null until set.
 */
package com.zalviren.carbon.model.response

class ReferIdentifierResponse : BaseResponse() {
    var identifier: String? = null
}

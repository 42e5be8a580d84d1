/*
 * Backend response that wraps one Description; the field is null until set.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Description

/** An event's overview. */
class DescriptionResponse : BaseResponse() {
    var description: Description? = null
}

/*
 * Backend response carrying one account; the field starts as null.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Account

class BaseAccountResponse : BaseResponse() {
    var account: Account? = null
}

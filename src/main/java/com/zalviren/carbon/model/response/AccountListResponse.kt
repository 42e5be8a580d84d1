/*
 * Backend response with an account list, which starts empty rather than null.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Account

class AccountListResponse : BaseResponse() {
    var accounts: List<Account> = ArrayList()
}

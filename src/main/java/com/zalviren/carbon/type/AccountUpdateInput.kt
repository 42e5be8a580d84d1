/*
 * Describes a partial account update in which id and attendeeId are always sent, while typeId and
 * detail are sent only when they are set.
 */
package com.zalviren.carbon.type

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter

/**
 * Account information object
 */
data class AccountUpdateInput(
  /**
   * Account entry id
   */
  val id: Int,
  /**
   * Attendee id of the account
   */
  val attendeeId: Int,
  /**
   * Account type id
   */
  val typeId: Input<Int> = Input.absent(),
  /**
   * Account detail
   */
  val detail: Input<String> = Input.absent()
) : InputType {
  override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
    override fun marshal(writer: InputFieldWriter) {
      writer.writeInt("id", id)
      writer.writeInt("attendeeId", attendeeId)
      // An absent Input is skipped, so that field is left out of the request rather than sent as
      // null. For example, setting only detail writes id, attendeeId and detail.
      if (typeId.defined) {
        writer.writeInt("typeId", typeId.value)
      }
      if (detail.defined) {
        writer.writeString("detail", detail.value)
      }
    }
  }
}

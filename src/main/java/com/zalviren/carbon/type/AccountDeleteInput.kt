/*
 * Identifies one account entry to delete, by attendee id and entry id, as a GraphQL input object.
 */
package com.zalviren.carbon.type

import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter

/**
 * Account to delete
 */
data class AccountDeleteInput(
  /**
   * Attendee id of the account
   */
  val attendeeId: Int,
  /**
   * Account entry id
   */
  val id: Int
) : InputType {
  /**
   * Both ids are always written, and the string keys must match the schema's field names.
   */
  override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
    override fun marshal(writer: InputFieldWriter) {
      writer.writeInt("attendeeId", attendeeId)
      writer.writeInt("id", id)
    }
  }
}

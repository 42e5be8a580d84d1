/*
 * Carries the fields for creating an account as a GraphQL input object, and Apollo writes them
 * into the request through its marshaller.
 */
package com.zalviren.carbon.type

import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter

/**
 * Account information object
 */
data class AccountCreateInput(
  /**
   * Attendee id of the account
   */
  val attendeeId: Int,
  /**
   * Account type id
   */
  val typeId: Int,
  /**
   * Account data
   */
  val detail: String
) : InputType {
  /**
   * All three fields are non-null, so each is written every time under its schema field name.
   */
  override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
    override fun marshal(writer: InputFieldWriter) {
      writer.writeInt("attendeeId", attendeeId)
      writer.writeInt("typeId", typeId)
      writer.writeString("detail", detail)
    }
  }
}

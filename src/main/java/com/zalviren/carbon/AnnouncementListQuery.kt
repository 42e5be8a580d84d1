/*
 * Describes one GraphQL query to Apollo's runtime. That covers the query text, its id and name,
 * the single Int variable component, and how a JSON reply becomes nested data classes, Data
 * holding AnnouncementsConnection holding a list of Node. SimpleOperationResponseParser asks
 * responseFieldMapper for a mapper, which calls Data's companion invoke. Each invoke then reads
 * its fields through the ResponseField entries of its own RESPONSE_FIELDS array, and each
 * marshaller writes them back through the same entries. Request bodies are built by
 * OperationRequestBodyComposer from this query and its variables.
 */
package com.zalviren.carbon

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * The announcements of a component (GraphQL operation AnnouncementList), in the shape Apollo's
 * code generator gives an operation.
 */
data class AnnouncementListQuery(
    val component: Int
) : Query<AnnouncementListQuery.Data, AnnouncementListQuery.Data, Operation.Variables> {

    @Transient
    private val variables: Operation.Variables = object : Operation.Variables() {
        // valueMap and the marshaller must agree. Both expose the one key "component", matching
        // $component in QUERY_DOCUMENT.
        override fun valueMap(): Map<String, Any?> = mapOf("component" to this@AnnouncementListQuery.component)

        override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
            override fun marshal(writer: com.apollographql.apollo.api.internal.InputFieldWriter) {
                writer.writeInt("component", this@AnnouncementListQuery.component)
            }
        }
    }

    override fun operationId(): String = OPERATION_ID

    override fun queryDocument(): String = QUERY_DOCUMENT

    /**
     * The wrapped data and the data are the same type, so wrapping returns its argument unchanged.
     */
    override fun wrapData(data: Data?): Data? = data

    override fun variables(): Operation.Variables = variables

    override fun name(): OperationName = OPERATION_NAME

    override fun responseFieldMapper(): ResponseFieldMapper<Data> = object : ResponseFieldMapper<Data> {
        override fun map(responseReader: ResponseReader): Data = Data(responseReader)
    }

    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
        SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

    /**
     * Wraps the bytes in an okio Buffer so that every parse overload ends in the same parser call.
     */
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
        parse(Buffer().write(byteString), scalarTypeAdapters)

    /**
     * The overloads without adapters use ScalarTypeAdapters.DEFAULT. The query reads only strings,
     * a list and an object, with no custom scalar.
     */
    override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

    override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

    override fun composeRequestBody(
        autoPersistQueries: Boolean,
        withQueryDocument: Boolean,
        scalarTypeAdapters: ScalarTypeAdapters
    ): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)

    /**
     * These shorter overloads pass false for autoPersistQueries and true for withQueryDocument, so
     * the body carries the full query text.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
        OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)

    override fun composeRequestBody(): ByteString =
        OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)

    data class Node(
        val __typename: String = "Announcement",
        val id: String
    ) {
        fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
            override fun marshal(writer: com.apollographql.apollo.api.internal.ResponseWriter) {
                // Writes the fields through the same RESPONSE_FIELDS entries that invoke reads.
                writer.writeString(RESPONSE_FIELDS[0], __typename)
                writer.writeString(RESPONSE_FIELDS[1], id)
            }
        }

        companion object {
            /**
             * In each forString call, the response name and field name are both given, there are
             * no arguments, optional is false and there are no conditions. A missing or null value
             * therefore fails in invoke.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forString("id", "id", null, false, null)
            )

            /**
             * The !! turns a null non-optional field into a NullPointerException while parsing.
             */
            operator fun invoke(reader: ResponseReader): Node = Node(
                __typename = reader.readString(RESPONSE_FIELDS[0])!!,
                id = reader.readString(RESPONSE_FIELDS[1])!!
            )
        }
    }

    data class AnnouncementsConnection(
        val __typename: String = "AnnouncementConnection",
        val nodes: List<Node>?
    ) {
        fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
            override fun marshal(writer: com.apollographql.apollo.api.internal.ResponseWriter) {
                writer.writeString(RESPONSE_FIELDS[0], __typename)
                // The list writer receives nodes as is. A null list writes nothing per item
                // because of value?.
                writer.writeList(RESPONSE_FIELDS[1], nodes) { value, listItemWriter ->
                    value?.forEach { listItemWriter.writeObject(it.marshaller()) }
                }
            }
        }

        companion object {
            /**
             * nodes is declared optional (true), so a null list in the reply becomes a null
             * property.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forList("nodes", "nodes", null, true, null)
            )

            /**
             * Each list item is read as a Node object. map { it!! } keeps a null list null but
             * throws if any element inside the list is null.
             */
            operator fun invoke(reader: ResponseReader): AnnouncementsConnection = AnnouncementsConnection(
                __typename = reader.readString(RESPONSE_FIELDS[0])!!,
                nodes = reader.readList<Node>(RESPONSE_FIELDS[1]) { item ->
                    item.readObject<Node> { nodeReader -> Node(nodeReader) }
                }?.map { it!! }
            )
        }
    }

    data class Data(
        val announcementsConnection: AnnouncementsConnection
    ) : Operation.Data {
        override fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
            override fun marshal(writer: com.apollographql.apollo.api.internal.ResponseWriter) {
                writer.writeObject(RESPONSE_FIELDS[0], announcementsConnection.marshaller())
            }
        }

        companion object {
            /**
             * The argument map binds the field's component argument to the operation variable
             * "component", mirroring (component: $component) in QUERY_DOCUMENT.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forObject(
                    "announcementsConnection", "announcementsConnection",
                    mapOf("component" to mapOf("kind" to "Variable", "variableName" to "component")), false, null
                )
            )

            /**
             * The connection is non-optional, so a reply without it throws here.
             */
            operator fun invoke(reader: ResponseReader): Data = Data(
                announcementsConnection = reader.readObject<AnnouncementsConnection>(RESPONSE_FIELDS[0]) { connectionReader ->
                    AnnouncementsConnection(connectionReader)
                }!!
            )
        }
    }

    companion object {
        const val OPERATION_ID: String = "announcement-list-query"

        /**
         * The dollar signs are escaped so Kotlin does not read $component as a string template.
         * The selected names must match the RESPONSE_FIELDS entries of the three classes.
         */
        val QUERY_DOCUMENT: String =
            "query AnnouncementList(\$component: Int!) { announcementsConnection(component: \$component) { __typename nodes { __typename id } } }"

        val OPERATION_NAME: OperationName = object : OperationName {
            override fun name(): String = "AnnouncementList"
        }
    }
}

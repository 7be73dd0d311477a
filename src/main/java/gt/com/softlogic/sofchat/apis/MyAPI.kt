/*
 * Declares the Retrofit endpoints the app calls: password login for an OAuth token, registering
 * and deleting a push token, listing and fetching conversations, assigning and finalizing one, and
 * posting messages and transaction requests. Methods marked form-encoded send their map as form
 * fields in the request body. Each method only builds a Call, and nothing is sent until the caller
 * enqueues or executes it.
 */
package gt.com.softlogic.sofchat.apis

import gt.com.softlogic.sofchat.models.AuthModel
import gt.com.softlogic.sofchat.models.ConversationModel
import gt.com.softlogic.sofchat.models.NewMessageModel
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface MyAPI {

    @FormUrlEncoded
    @POST("/oauth/token")
    fun login(@FieldMap params : HashMap<String, Any>):Call<AuthModel>


    @FormUrlEncoded
    @POST("/api/authusuarioonesignals")
    fun onesignalToken(@FieldMap params : HashMap<String, Any>):Call<String>


    /**
     * The token id is put into the URL path, and the request has no body.
     */
    @DELETE("/api/authusuarioonesignals/{id}")
    fun onesignalRemoveToken(
        @Path("id") tokenId: String
    ):Call<String>


    @GET("/api/conversations")
    fun getConversations(
    ):Call<ConversationModel>


    @GET("/api/conversations/{id}")
    fun getConversationDetail(
        @Path("id") conversationId: Int
    ):Call<ConversationModel>


    /**
     * PATCH carries the map as a form body, while the conversation id goes into the path.
     */
    @FormUrlEncoded
    @PATCH("/api/conversations/{id}")
    fun assignConversation(@Path("id") conversationId: Int, @FieldMap params : HashMap<String, Any>):Call<String>


    /**
     * This DELETE has no form body, so its map is sent as query-string parameters.
     */
    @DELETE("/api/conversations/{id}")
    fun finalizeConversation(
        @Path("id") conversationId: Int,
        @QueryMap params : HashMap<String, Any>
    ):Call<String>


    /**
     * This path has no leading slash, so Retrofit resolves it relative to the base URL's path
     * rather than the host root.
     */
    @FormUrlEncoded
    @POST("api/messages")
    fun sendMessage(@FieldMap params : HashMap<String, Any>):Call<NewMessageModel>


    @FormUrlEncoded
    @POST("/api/transactionrequest")
    fun transactionRequest(@FieldMap params : HashMap<String, Any>):Call<NewMessageModel>

}

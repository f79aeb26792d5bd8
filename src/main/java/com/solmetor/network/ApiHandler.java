/*
 * Builds three Retrofit clients, one per backend host, and declares the HTTP endpoints each
 * exposes as RxJava 2 Observables. Static initialization runs top to bottom. The shared
 * OkHttpClient is built first. The three base URLs are then read from system properties, with
 * built-in defaults. Only after that does the later static block create the Service, UserService
 * and UploadImageService proxies through create. All three clients share the same OkHttpClient,
 * Gson converter and IO scheduler, and most endpoints take the Authorization header value as a
 * plain string argument on every call.
 */
package com.solmetor.network;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.GsonBuilder;
import com.solmetor.brand.seco.model.CompatibilityCheckResponse;
import com.solmetor.brand.seco.model.CreateAuthenticateTokenResponse;
import com.solmetor.brand.seco.model.CreateCustomerResponse;
import com.solmetor.brand.seco.model.CreateNewProductResponse;
import com.solmetor.brand.seco.model.CreateUserResponse;
import com.solmetor.brand.seco.model.DestroyAuthenticateTokenResponse;
import com.solmetor.brand.seco.model.EditProductResponse;
import com.solmetor.brand.seco.model.EditUserProfileResponse;
import com.solmetor.brand.seco.model.PasswordResetResponse;
import com.solmetor.brand.seco.model.ScanResponse;
import com.solmetor.brand.seco.model.SearchResponse;
import com.solmetor.brand.seco.model.TokenResponse;
import com.solmetor.brand.seco.model.UploadImageResponse;
import com.solmetor.brand.seco.model.UserProfileResponse;
import com.solmetor.brand.seco.model.getProductDetailsSupportCountResponse;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public final class ApiHandler {

    /**
     * Eagerly created singleton whose constructor is empty, so creating it first in static order
     * does not depend on the URLs or services that are set later.
     */
    public static final ApiHandler INSTANCE = new ApiHandler();

    /**
     * These start empty and are replaced in the first static block. They must be set before the
     * second static block calls create, because Retrofit rejects an empty base URL.
     */
    private static String serverUrl = "";
    private static String fileServerUrl = "";
    private static String authenticationServerUrl = "";
    /**
     * One client is shared by every service, so connection pooling and the 60-second connect and
     * read limits apply to all three hosts. The write timeout stays at OkHttp's default.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Instance accessor for the shared client, reached through INSTANCE.
     */
    public final OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    static {
        // Each URL can be overridden with a JVM system property, and the default is used when the
        // property is unset. Retrofit requires a base URL ending in a slash, so an override
        // without one makes create throw during class initialization.
        serverUrl =
                System.getProperty("api.serverUrl", "https://prod-db-adapter.tagservice.example/");
        fileServerUrl = System.getProperty("api.fileServerUrl", "https://prod-file-server.tagservice.example/");
        authenticationServerUrl = System.getProperty("api.authenticationServerUrl", "https://prod-auth.tagservice.example/");
    }

    /**
     * These are final with no initializer, so they are assigned only in the second static block
     * and are usable once class initialization completes.
     */
    public final static Service service;
    public static final UserService userService;
    public static final UploadImageService uploadImageService;

    /**
     * Instance-style accessor, while getUserService is static; both return the same public static
     * fields.
     */
    public final UploadImageService getUploadImageService() {
        return  uploadImageService;
    }

    public static UserService getUserService() {
        return userService;
    }

    /**
     * Endpoints on the main data server. Relative paths without a leading slash are appended to
     * serverUrl's path, while paths starting with a slash resolve from the host root. Every method
     * returns a Response wrapper, so HTTP error statuses arrive in onNext and callers must check
     * isSuccessful rather than rely on onError.
     */
    public interface Service {
        @GET("v2/products/{uuid}/compatible/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<CompatibilityCheckResponse>> compatibilityCheck(
                @Header("Authorization") String authorization, @Path("uuid") String uuid, @Query("product") String product
        );

        @Headers({"Content-Type: application/json"})
        @PATCH("v2/products/external/{uuid}/")
        Observable<Response<CreateNewExternalProductResponse>> addNicknameToExternalProduct(
                @Header("Authorization") String authorization, @Path("uuid") String uuid, @Body AddNickNameRequest request
        );

        /**
         * No explicit Content-Type header is declared here; the Gson converter still labels the
         * body as application/json.
         */
        @PATCH("v2/products/internal/{uuid}/")
        Observable<Response<EditProductResponse>> editProduct(
                @Header("Authorization") String authorization, @Path("uuid") String uuid, @Body EditProductRequest request
        );

        @Headers({"Content-Type: application/json"})
        @POST("v2/products/internal/")
        Observable<Response<CreateNewProductResponse>> createNewProduct(@Header("Authorization") String authorization, @Body CreateNewProductRequest request);

        @Headers({"Content-Type: application/json"})
        @POST("v2/products/external/")
        Observable<Response<CreateNewExternalProductResponse>> createNewExternalProduct(
                @Header("Authorization") String authorization, @Body CreateNewExternalProductRequest request
        );

        @GET("v2/products/{uuid}/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<GetProductResponse>> getProductTemplate(@Header("Authorization") String authorization, @Path("uuid") String uuid);

        /**
         * A null tagId omits tag_id, so the request is sent with no query string.
         */
        @GET("v2/product-instances/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<ProductInstanceResult>> getProductInstance(@Header("Authorization") String authorization, @Query("tag_id") String tagId);

        /**
         * The limit is fixed in the path, so a single call asks for up to 1000 support entries and
         * no further pages are requested.
         */
        @GET("v2/products/{id}/product-supports/?limit=1000")
        @Headers({"Content-Type: application/json"})
        Observable<Response<SupportGetSupportHistory>> getProductDetailsSupportRequests(@Header("Authorization") String authorization, @Path("id") String id);

        @GET("v2/products/{id}/product-supports/count/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<getProductDetailsSupportCountResponse>> getProductDetailsSupportCount(@Header("Authorization") String authorization, @Path("id") String id);

        @GET("v2/product-supports/?limit=1000")
        @Headers({"Content-Type: application/json"})
        Observable<Response<SupportGetSupportHistory>> getProductSupportRequests(@Header("Authorization") String authorization);

        @GET("v2/products/events/deleted/?limit=1000")
        @Headers({"Content-Type: application/json"})
        Observable<Response<DeletedProductsList>> getDeletedProducts(@Header("Authorization") String authorization);

        /**
         * Deletion is a POST carrying a comment body rather than an HTTP DELETE. The Void body
         * means only the status code tells the caller whether it worked.
         */
        @POST("v2/products/{id}/delete/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<Void>> deleteProductTemplate(
                @Header("Authorization") String authorization, @Path("id") String id, @Body CommentData comment
        );

        @Headers({"Content-Type: application/json"})
        @POST("v2/products/events/deleted/{uuid}/restore/")
        Observable<Response<Void>> restoreProductTemplate(@Header("Authorization") String authorization, @Path("uuid") String uuid);

        // /customer-groups/

        @POST("v2/customer-groups/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<CreateCustomerResponse>> createCustomerGroup(@Header("Authorization") String authorization, @Body CreateCustomerGroup group);

        @Headers({"Content-Type: application/json"})
        @PATCH("v2/customer-groups/{group_uuid}/")
        Observable<Response<CreateCustomerResponse>> editGroupInformation(
                @Header("Authorization") String authorization, @Path("group_uuid") String groupUuid, @Body CreateCustomerGroup group
        );

        @GET("v2/customer-groups/roles/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<List<RoleData>>> getCustomerGroupRoles(@Header("Authorization") String authorization);

        /**
         * Same endpoint as getGroup below, parsed into a different response model; choose
         * whichever type holds the fields the caller reads.
         */
        @GET("v2/customer-groups/{group_uuid}/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<CreateCustomerResponse>> getGroupInformation(@Header("Authorization") String authorization, @Path("group_uuid") String groupUuid);

        @GET("v2/customer-groups/{group_uuid}/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<GroupDataResponse>> getGroup(@Header("Authorization") String authorization, @Path("group_uuid") String groupUuid);

        @Headers({"Content-Type: application/json"})
        @POST("v2/customer-groups/{group_uuid}/add-user/")
        Observable<Response<Void>> addGroupUsers(
                @Header("Authorization") String authorization, @Path("group_uuid") String groupUuid, @Body AddNewGroupUsers users
        );

        @GET("v2/users/{user_uuid}/customer-groups/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<UserGroupsListResponse>> getUserGroupList(@Header("Authorization") String authorization, @Path("user_uuid") String userUuid);

        /**
         * The answer is carried only by the HTTP status, since the body type is Void.
         */
        @Headers({"Content-Type: application/json"})
        @POST("v2/customer-groups/exists/")
        Observable<Response<Void>> getGroupExistence(@Header("Authorization") String authorization, @Body GroupExistance group);

        @Headers({"Content-Type: application/json"})
        @POST("v2/customer-groups/{group_uuid}/leave-group/")
        Observable<Response<Void>> leaveGroup(@Header("Authorization") String authorization, @Path("group_uuid") String groupUuid);

        @Headers({"Content-Type: application/json"})
        @POST("v2/customer-groups/{group_uuid}/change-role/")
        Observable<Response<Void>> changeRole(@Header("Authorization") String authorization, @Path("group_uuid") String groupUuid, @Body GroupRoleData role);

        @Headers({"Content-Type: application/json"})
        @POST("v2/customer-groups/{group_uuid}/delete-user/")
        Observable<Response<Void>> removeUserFromGroup(
                @Header("Authorization") String authorization, @Path("group_uuid") String groupUuid, @Body GroupUsersData users
        );

        //permission

        @Headers({"Content-Type: application/json"})
        @POST("v2/customer-groups/report-no-admin/")
        Observable<Response<Void>> reportAdminLeft(@Header("Authorization") String authorization, @Body ReportAdminLeftRequest request);

        /**
         * The leading slash makes this path resolve from the host root, ignoring any path segment
         * configured in serverUrl. The same holds for the product-instance calls further down
         * whose paths also start with a slash.
         */
        @Headers({"Content-Type: application/json"})
        @POST("/v2/customer-groups/request-admin-rights/")
        Observable<Response<Void>> requestAdminRights(@Header("Authorization") String authorization, @Body RequestAdminRights request);

        @GET("v2/permissions/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<PermissionList>> getPermissions(@Header("Authorization") String authorization);

        /**
         * The fields query narrows the product response to its scan history, which is parsed
         * straight into a list of tag events.
         */
        @GET("v2/products/{uuid}/?fields=tag_scan_history")
        Observable<Response<List<TagEventData>>> getScanTagHistory(@Header("Authorization") String authorization, @Path("uuid") String uuid);

        @Headers({"Content-Type: application/json"})
        @POST("/v2/product-instances/history/")
        Observable<Response<List<TagEventData>>> getTagHistory(
                @Header("Authorization") String authorization, @Body GetTagHistoryRequest request
        );

        @Headers({"Content-Type: application/json"})
        @POST("/v2/product-instances/sync/")
        Observable<Response<Void>> createTag(@Header("Authorization") String authorization, @Body SyncTagToProductRequest request);

        @Headers({"Content-Type: application/json"})
        @POST("/v2/product-instances/re-sync/")
        Observable<Response<Void>> editTagProduct(
                @Header("Authorization") String authorization, @Body ReSyncTagToProductRequest request
        );

        /**
         * No Content-Type header is declared here; the Gson converter still sends the body as
         * JSON.
         */
        @POST("/v2/product-instances/unsync/")
        Observable<Response<Void>> unsyncTag(
                @Header("Authorization") String authorization, @Body UnsyncTag request
        );

        @POST("create_scan/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<ScanResponse>> createScanProduct(@Header("Authorization") String authorization, @Body TagScanRequest request);

        /**
         * Sent without an Authorization header, so it can be called before any token exists.
         */
        @Headers({"Content-Type: application/json"})
        @POST("v2/version/android-version-check/")
        Observable<Response<CheckVersionResponse>> checkVersion(@Body CheckVersionRequest request);

        @Headers({"Content-Type: application/json"})
        @POST("products/")
        Observable<Response<List<SearchResponse>>> search(
                @Header("Authorization") String authorization, @Body SearchRequest request
        );

        /**
         * Asks the server to exclude deleted products and to return up to 1000 in one call.
         */
        @GET("v2/products/?limit=1000&deleted=False")
        Observable<Response<Products>> ownTags(@Header("Authorization") String authorization);

        @Headers({"Content-Type: application/json"})
        @POST("v2/product-instances/delete/")
        Observable<Response<Void>> deleteProductInstance(
                @Header("Authorization") String authorization, @Body DeleteProductInstanceData request
        );

        @Headers({"Content-Type: application/json"})
        @POST("v2/product-instances/restore/")
        Observable<Response<Void>> restoreProductInstance(
                @Header("Authorization") String authorization, @Body RestoreProductInstanceRequest request
        );

        // /product-supports/

        @Headers({"Content-Type: application/json"})
        @PATCH("v2/product-supports/{id}/")
        Observable<Response<SupportRequestDetail>> updateProductSupportRequest(
                @Header("Authorization") String authorization, @Path("id") String id, @Body SupportStatus status);


        /**
         * Creates a support request and returns the same detail model that
         * updateProductSupportRequest returns.
         */
        @Headers({"Content-Type: application/json"})
        @POST("v2/product-supports/")
        Observable<Response<SupportRequestDetail>> supportQuery(
                @Header("Authorization") String authorization, @Body SupportRequest request
        );
    }

    /**
     * Account and token endpoints on the authentication host. Registration, login, verification
     * and password-reset calls carry no Authorization header, while logout, profile, titles and
     * token calls require one. serverCenterToken alone returns the body without a Response
     * wrapper, so an HTTP error status reaches its subscribers as an HttpException in onError.
     */
    public interface UserService {
        //register
        @Headers({"Content-Type: application/json"})
        @POST("auth/users/create/")
        Observable<Response<CreateUserResponse>> createUser(@Body CreateUserRequest request);

        //login
        @Headers({"Content-Type: application/json"})
        @POST("auth/token/create/")
        Observable<Response<CreateAuthenticateTokenResponse>> createAuthenticateToken(
                @Body CreateAuthenticateTokenRequest request
        );

        //logout
        @Headers({"Content-Type: application/json"})
        @POST("auth/token/destroy/")
        Observable<Response<DestroyAuthenticateTokenResponse>> destroyAuthenticateToken(
                @Header("Authorization") String authorization
        );


        //get user info
        @GET("auth/me/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<UserProfileResponse>> getUserProfile(@Header("Authorization") String authorization);

        //edit user info
        @Headers({"Content-Type: application/json"})
        @PUT("auth/me/")
        Observable<Response<EditUserProfileResponse>> editUserProfile(
                @Header("Authorization") String authorization, @Body EditUserProfile profile
        );


        /**
         * The result is a plain map of string keys to string values. A null tag omits the query
         * parameter.
         */
        @GET("titles/")
        @Headers({"Content-Type: application/json"})
        Observable<Response<HashMap<String, String>>> getJobTitleListRequest(
                @Header("Authorization") String authorization, @Query("tag") String tag
        );


        //user verification
        @Headers({"Content-Type: application/json"})
        @POST("accounts/verify/")
        Observable<Response<Void>> userVerification(@Body UserVerification verification);

        //serverCenterToken
        @GET("accounts/token")
        @Headers({"Content-Type: application/json"})
        Observable<TokenResponse> serverCenterToken(@Header("Authorization") String authorization);


        //password reset api
        @POST("auth/api/password/reset/")
        Observable<Response<PasswordResetResponse>> passwordReset(@Body PasswordResetRequest request);

        /**
         * Void response: success or failure of the confirmation is read from the status code only.
         */
        @Headers({"Content-Type: application/json"})
        @POST("auth/password/reset/confirm/")
        Observable<Response<Void>> passwordResetConfirm(
                @Body PasswordResetConfirmRequest request
        );
    }

    /**
     * Single multipart upload endpoint on the file server.
     */
    public interface UploadImageService {
        /**
         * The time part goes through the Gson converter, so the long is sent as its JSON text. The
         * image part is a prebuilt MultipartBody.Part that must carry its own form-data name and
         * content type.
         */
        @Multipart
        @POST("upload/")
        Observable<Response<UploadImageResponse>> uploadImage(
                @Header("Authorization") String authorization, @Part("time") long time, @Part MultipartBody.Part image
        );
    }

    static {
        // This must run after the URL block above, because static initializers execute in textual
        // order. Moving it earlier would pass empty base URLs to create, which Retrofit rejects.
        service = create(serverUrl, Service.class);
        userService = create(authenticationServerUrl, UserService.class);
        uploadImageService = create(fileServerUrl, UploadImageService.class);
    }

    /**
     * Each call builds a separate Retrofit instance around the shared OkHttpClient. Calls
     * subscribe on the RxJava IO scheduler, so network work leaves the caller's thread, and
     * results are emitted there too unless callers add observeOn. Gson serializes nulls, so null
     * fields in request objects are sent as explicit JSON nulls instead of being omitted, which
     * matters for PATCH bodies.
     */
    private static <T> T create(String baseUrl, Class<T> serviceClass) {
        return new Retrofit.Builder().addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())).addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls().create())).baseUrl(baseUrl).client(okHttpClient).build().create(serviceClass);
    }

    /**
     * String permission names kept as constants; the private constructor leaves INSTANCE as the
     * only object.
     */
    public static final class permissionNames {
        public static final String PERMISSION_LOCATE_PRODUCT = "location_product";
        public static final String PERMISSION_EDIT_PRODUCT = "edit_product";
        public static final String PERMISSION_DELETE_PRODUCT_TEMPLATE_OR_INSTANCE = "delete_product";
        public static final String PERMISSION_RESTORE_PRODUCT = "restore_product";
        public static final permissionNames INSTANCE = new permissionNames();
        public static final String PERMISSION_SCAN_PRODUCT = "can_scan_tag";
        public static final String PERMISSION_SYNC_PRODUCT = "can_sync_tag";
        public static final String PERMISSION_UNSYNC = "can_unsync_tag";

        private permissionNames() {
        }
    }

    /**
     * Group role names; the member role's value is the string default.
     */
    public static final class apiConstants {
        public static final String ROLE_MEMBER = "default";
        public static final String ROLE_ADMIN = "admin";
        public static final apiConstants INSTANCE = new apiConstants();

        private apiConstants() {
        }
    }

    private ApiHandler() {
    }
}

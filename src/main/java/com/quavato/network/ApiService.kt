/*
 * Declares the Retrofit calls the app makes to its backend, grouped into auth, devices, control,
 * settings and timer, schedules, history and warranty, store, support and payments. Every method
 * is a suspend function that returns Retrofit's Response. An HTTP error code therefore arrives as
 * a response to inspect, not as a thrown exception, while a network failure still throws. Paths
 * have no leading slash, so they resolve against the base URL the Retrofit instance is built with.
 * Most device routes take the numeric device id as a path segment, and the schedule routes add a
 * second schedule id.
 */
package com.quavato.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // ---- Auth ----
    @POST("api/auth/signup")
    suspend fun signup(@Body r: SignupRequest): Response<AuthResponse>

    /**
     * Returns the same AuthResponse type as signup and verifyOtp, so callers read success, token,
     * error and needs_otp the same way for each of them.
     */
    @POST("api/auth/login")
    suspend fun login(@Body r: LoginRequest): Response<AuthResponse>

    @POST("api/auth/verify-otp")
    suspend fun verifyOtp(@Body r: OtpRequest): Response<AuthResponse>

    @POST("api/auth/resend-otp")
    suspend fun resendOtp(@Body r: EmailOnlyRequest): Response<AuthResponse>

    @POST("api/auth/forgot")
    suspend fun forgot(@Body r: EmailOnlyRequest): Response<AuthResponse>

    @POST("api/auth/reset")
    suspend fun resetPassword(@Body r: ResetRequest): Response<AuthResponse>

    @GET("api/auth/me")
    suspend fun me(): Response<MeResponse>

    // ---- Devices ----
    @GET("api/devices")
    suspend fun devices(): Response<DevicesResponse>

    /**
     * Fetches one device by numeric id, and renameDevice and unclaim address this same path with
     * PATCH and DELETE.
     */
    @GET("api/devices/{id}")
    suspend fun device(@Path("id") id: Int): Response<DeviceResponse>

    @POST("api/devices/claim")
    suspend fun claim(@Body body: ClaimRequest): Response<ClaimResponse>

    @PATCH("api/devices/{id}")
    suspend fun renameDevice(
        @Path("id") id: Int,
        @Body r: RenameRequest,
    ): Response<DeviceResponse>

    @DELETE("api/devices/{id}")
    suspend fun unclaim(@Path("id") id: Int): Response<UnclaimResponse>

    /**
     * Retrofit leaves out a null query value, so calling nearby() with no argument requests
     * api/devices/nearby with no net parameter.
     */
    @GET("api/devices/nearby")
    suspend fun nearby(
        @Query("net") net: String? = null
    ): Response<NearbyResponse>

    // ---- Control ----
    @POST("api/devices/{id}/command")
    suspend fun command(
        @Path("id") id: Int,
        @Body r: CommandRequest,
    ): Response<CommandResponse>

    @GET("api/devices/{id}/commands")
    suspend fun commands(@Path("id") id: Int): Response<CommandsResponse>

    // ---- Settings + Timer ----
    @GET("api/devices/{id}/settings")
    suspend fun settings(@Path("id") id: Int): Response<SettingsResponse>

    /**
     * Sends a PUT to the same path that settings reads, and the reply carries the stored settings
     * as a SettingsResponse.
     */
    @PUT("api/devices/{id}/settings")
    suspend fun updateSettings(
        @Path("id") id: Int,
        @Body body: SettingsUpdateRequest,
    ): Response<SettingsResponse>

    @GET("api/devices/{id}/timer")
    suspend fun timer(@Path("id") id: Int): Response<TimerResponse>

    // ---- Schedules ----
    @GET("api/devices/{id}/schedules")
    suspend fun schedules(@Path("id") id: Int): Response<SchedulesResponse>

    @POST("api/devices/{id}/schedules")
    suspend fun addSchedule(
        @Path("id") id: Int,
        @Body body: ScheduleRequest,
    ): Response<ScheduleResponse>

    /**
     * Both path values are required: id picks the device and sid picks the schedule, and the body
     * reuses the ScheduleRequest type from addSchedule.
     */
    @PATCH("api/devices/{id}/schedules/{sid}")
    suspend fun updateSchedule(
        @Path("id") id: Int,
        @Path("sid") sid: Int,
        @Body body: ScheduleRequest,
    ): Response<ScheduleResponse>

    @DELETE("api/devices/{id}/schedules/{sid}")
    suspend fun deleteSchedule(
        @Path("id") id: Int,
        @Path("sid") sid: Int,
    ): Response<DeleteResponse>

    // ---- History + Warranty ----
    @GET("api/devices/{id}/events")
    suspend fun events(@Path("id") id: Int): Response<EventsResponse>

    @GET("api/devices/{id}/warranty")
    suspend fun warranty(@Path("id") id: Int): Response<WarrantyResponse>

    // ---- Store + Orders ----
    @GET("api/store/products")
    suspend fun products(): Response<ProductsResponse>

    @GET("api/store/addresses")
    suspend fun addresses(): Response<AddressesResponse>

    @POST("api/store/addresses")
    suspend fun addAddress(@Body body: AddressRequest): Response<AddressResponse>

    @GET("api/store/orders")
    suspend fun orders(): Response<OrdersResponse>

    @GET("api/store/orders/{id}")
    suspend fun order(@Path("id") id: Int): Response<OrderResponse>

    @POST("api/store/orders")
    suspend fun createOrder(@Body body: OrderCreateRequest): Response<OrderResponse>

    // ---- Support ----
    @GET("api/support/tickets")
    suspend fun tickets(): Response<TicketsResponse>

    @POST("api/support/tickets")
    suspend fun createTicket(@Body body: TicketRequest): Response<TicketResponse>

    // ---- Payments ----
    @POST("api/store/orders/{id}/payment")
    suspend fun createPayment(@Path("id") id: Int): Response<PaymentCreateResponse>

    /**
     * Posts to a path under the same order id as createPayment, and the reply is the order rather
     * than a payment object.
     */
    @POST("api/store/orders/{id}/payment/verify")
    suspend fun verifyPayment(
        @Path("id") id: Int,
        @Body body: PaymentVerifyRequest,
    ): Response<OrderResponse>
}

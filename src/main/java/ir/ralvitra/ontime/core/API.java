/*
 * Declares the server's REST endpoints as a Retrofit service interface. Each method maps to one
 * relative path under the base URL, and every argument is sent as a URL query parameter, even on
 * POST. Calling a method only builds a Call, and nothing reaches the network until the caller
 * executes or enqueues it. ApplicationLoader.init stores an implementation in Cache.api, then uses
 * getSetting to read the newest app version and the change log. Each return type names what the
 * response is read into, and several endpoints return an untyped HashMap.
 */
package ir.ralvitra.ontime.core;

import ir.ralvitra.ontime.core.model.Address;
import ir.ralvitra.ontime.core.model.Command;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.core.model.Event;
import ir.ralvitra.ontime.core.model.Geofence;
import ir.ralvitra.ontime.core.model.Guarantee;
import ir.ralvitra.ontime.core.model.Instance;
import ir.ralvitra.ontime.core.model.KeyValue;
import ir.ralvitra.ontime.core.model.MessageCreate;
import ir.ralvitra.ontime.core.model.Messages;
import ir.ralvitra.ontime.core.model.Pm;
import ir.ralvitra.ontime.core.model.PmConfig;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.core.model.Positions;
import ir.ralvitra.ontime.core.model.Setting;
import ir.ralvitra.ontime.core.model.Stops;
import ir.ralvitra.ontime.core.model.SummaryReport;
import ir.ralvitra.ontime.core.model.TicketCreate;
import ir.ralvitra.ontime.core.model.Tickets;
import ir.ralvitra.ontime.core.model.Users;
import ir.ralvitra.ontime.core.model.Verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface API {

    /**
     * Exchanges a user id and verification code, plus the client id, type, version and language,
     * for a Verify result. loginByKey below reaches the same Verify type with an API key instead
     * of a code.
     */
    @POST("users/clientloginbycode")
    Call<Verify> loginByCode(
            @Query("userid") String userId,
            @Query("vercode") String code,
            @Query("clientid") String clientId,
            @Query("clienttype") String clientType,
            @Query("clientversion") int clientVersion,
            @Query("clientlanguage") String clientLanguage);

    @POST("users/clientloginbykey")
    Call<Verify> loginByKey(
            @Query("userid") String userId,
            @Query("apikey") String apiKey,
            @Query("clientversion") int clientVersion);

    @POST("users/verify")
    Call<Empty> verifyPhone(
            @Query("userid") String userId,
            @Query("type") String type);

    @POST("devices/init")
    Call<Empty> initDevice(
            @Query("serial") String serial,
            @Query("userid") String userId,
            @Query("phonenumber") String phoneNumber);

    @GET("users/getdevices")
    Call<Verify> getDevices(@Query("userid") String userId);

    /**
     * Returns the Instance records for a user. Cache.setInstance copies one of them into the
     * static instance fields.
     */
    @GET("users/instances")
    Call<List<Instance>> getInstances(
            @Query("userid") String userId,
            @Query("vercode") String verCode);

    @GET("devices/lastposition")
    Call<Position> getLastPosition(@Query("imei") String imei);

    @GET("guarantees/userinfo")
    Call<Guarantee> getUserInfo(@Query("userid") String userId);

    /**
     * addGuarantee sends the owner's personal details and vehicle data in one request, while
     * updateGuarantee below carries only the email and vehicle fields for the same IMEI.
     */
    @POST("guarantees/add")
    Call<Empty> addGuarantee(
            @Query("imei") String imei,
            @Query("userid") String userId,
            @Query("name") String name,
            @Query("lastname") String lastname,
            @Query("gender") String gender,
            @Query("nationalid") String nationalId,
            @Query("email") String email,
            @Query("vehiclebrand") String vehicleBrand,
            @Query("vehicletype") String vehicleType,
            @Query("vehiclecolor") String vehicleColor,
            @Query("plateid") String plateId);

    @POST("guarantees/update")
    Call<Empty> updateGuarantee(
            @Query("imei") String imei,
            @Query("email") String email,
            @Query("vehiclebrand") String vehicleBrand,
            @Query("vehicletype") String vehicleType,
            @Query("vehiclecolor") String vehicleColor);

    @POST("insurances/add")
    Call<Empty> addInsurance(
            @Query("imei") String imei,
            @Query("firstname") String firstname,
            @Query("lastname") String lastname,
            @Query("nationalcode") String nationalCode,
            @Query("address") String address);

    /**
     * Sends the whole device profile in one request. Because null Strings are dropped from the
     * query, the request carries only the fields the caller passes as non-null.
     */
    @POST("devices/config")
    Call<Empty> setDeviceConfig(
            @Query("imei") String imei,
            @Query("name") String name,
            @Query("brand") String brand,
            @Query("type") String type,
            @Query("color") String color,
            @Query("email") String email,
            @Query("phonenumber") String phoneNumber,
            @Query("plateid") String plateId,
            @Query("datasendmode") String dataSendMode);

    @POST("commands/add")
    Call<Empty> addCommand(
            @Query("imei") String imei,
            @Query("type") String type,
            @Query("attributes") String attributes);

    /**
     * addUserToGroup and removeUserFromGroup take the same two keys, so a membership is addressed
     * by the pair of user id and IMEI.
     */
    @POST("users/addtogroup")
    Call<Empty> addUserToGroup(
            @Query("userid") String userId,
            @Query("imei") String imei);

    @POST("users/deletefromgroup")
    Call<Empty> removeUserFromGroup(
            @Query("userid") String userId,
            @Query("imei") String imei);

    /**
     * The emptygroup flag is a primitive boolean, so it is sent on every setMaster call.
     */
    @POST("users/setmaster")
    Call<Empty> setMaster(
            @Query("imei") String imei,
            @Query("userid") String userId,
            @Query("emptygroup") boolean emptyGroup);

    @POST("devices/protection")
    Call<Empty> setProtection(
            @Query("imei") String imei,
            @Query("protectionmode") boolean protectionMode);

    /**
     * Carries both a centre point with radius and a points string in one request. The numeric
     * arguments are primitives, so they are sent on every call whatever the type string says.
     */
    @POST("geofences/set")
    Call<Geofence> setGeofence(
            @Query("geofenceid") int geofenceId,
            @Query("imei") String imei,
            @Query("userid") String userId,
            @Query("name") String name,
            @Query("type") String type,
            @Query("latitude") double latitude,
            @Query("longitude") double longitude,
            @Query("radius") int radius,
            @Query("points") String points);

    @POST("geofences/delete")
    Call<Empty> deleteGeofence(@Query("geofenceid") int geofenceId);

    /**
     * Returns raw maps rather than Geofence objects. Callers read each field by key and cast the
     * values themselves.
     */
    @GET("geofences/get")
    Call<ArrayList<HashMap>> getGeofences(
            @Query("imei") String imei,
            @Query("userid") String userId);

    /**
     * Returns a bare Boolean, which Retrofit's Response.body() gives as null when the response is
     * unsuccessful.
     */
    @GET("commands/checkpowercommand")
    Call<Boolean> checkPowerCommand(
            @Query("imei") String imei,
            @Query("type") String type);

    @POST("users/update")
    Call<Empty> updateUser(
            @Query("userid") String userId,
            @Query("name") String name,
            @Query("attributes") String attributes);

    /**
     * getPositions and getEvents take a start and end pair as long values, while the paged calls
     * below use an int endtime with limit and offset.
     */
    @GET("devices/positions")
    Call<Positions> getPositions(
            @Query("imei") String imei,
            @Query("start") long start,
            @Query("end") long end);

    @GET("events/getdevice")
    Call<List<Event>> getEvents(
            @Query("imei") String imei,
            @Query("start") long start,
            @Query("end") long end);

    /**
     * getCommands and getEventsLazy share the same endtime, limit and offset arguments in the same
     * order, so a caller pages both lists the same way.
     */
    @GET("commands/getdevice")
    Call<List<Command>> getCommands(
            @Query("imei") String imei,
            @Query("endtime") int endTime,
            @Query("limit") int limit,
            @Query("offset") int offset);

    @GET("events/getdevicelazy")
    Call<List<Event>> getEventsLazy(
            @Query("imei") String imei,
            @Query("endtime") int endTime,
            @Query("limit") int limit,
            @Query("offset") int offset);

    @GET("reports/summary")
    Call<SummaryReport> getSummaryReport(
            @Query("imei") String imei,
            @Query("starttime") long startTime,
            @Query("endtime") long endTime,
            @Query("limit") int limit);

    /**
     * Filters the stop report by duration bounds, engine and summary flags, and a sort given as
     * orderby and ordertype strings. Every int and boolean is sent on each call, so the caller
     * must pick a value even for a filter it does not need.
     */
    @GET("reports/stops")
    Call<Stops> getStopsReport(
            @Query("imei") String imei,
            @Query("starttime") long startTime,
            @Query("endtime") long endTime,
            @Query("minduration") int minDuration,
            @Query("maxduration") int maxDuration,
            @Query("onlyengineon") boolean onlyEngineOn,
            @Query("onlysummary") boolean onlySummary,
            @Query("orderby") String orderBy,
            @Query("ordertype") String orderType,
            @Query("limit") int limit,
            @Query("offset") int offset);

    /**
     * getDeviceNotifs and getDeviceConfig answer with an untyped HashMap, so callers look values
     * up by key name.
     */
    @GET("devices/notifs")
    Call<HashMap> getDeviceNotifs(@Query("imei") String imei);

    @GET("devices/config")
    Call<HashMap> getDeviceConfig(@Query("imei") String imei);

    @GET("devices/dailyspeed")
    Call<List<KeyValue>> getDailySpeed(@Query("imei") String imei);

    @GET("devices/dailyvoltage")
    Call<List<KeyValue>> getDailyVoltage(@Query("imei") String imei);

    /**
     * Sends every alert setting of a device in one request: two thresholds, minvoltage and
     * maxspeed, followed by twelve on/off switches. All of them are primitives, so each call
     * carries a value for every one.
     */
    @POST("devices/notifs")
    Call<Empty> setDeviceNotifs(
            @Query("imei") String imei,
            @Query("minvoltage") double minVoltage,
            @Query("lowvoltage") boolean lowVoltage,
            @Query("maxspeed") int maxSpeed,
            @Query("overspeed") boolean overSpeed,
            @Query("towing") boolean towing,
            @Query("geofenceenter") boolean geofenceEnter,
            @Query("geofenceexit") boolean geofenceExit,
            @Query("duepms") boolean duePms,
            @Query("engineon") boolean engineOn,
            @Query("engineoff") boolean engineOff,
            @Query("batterydisconnected") boolean batteryDisconnected,
            @Query("idling") boolean idling,
            @Query("alarmburglar") boolean alarmBurglar,
            @Query("unplug") boolean unplug);

    /**
     * Maintenance config is keyed by IMEI plus a pmkey string. setPmConfig sends the time and
     * odometer thresholds for one key, deletePmConfig names one key, and addPms packs several keys
     * into a single pmkeys string.
     */
    @POST("pms/config")
    Call<Empty> setPmConfig(
            @Query("imei") String imei,
            @Query("pmkey") String pmKey,
            @Query("timethreshold") int timeThreshold,
            @Query("odometerthreshold") int odometerThreshold);

    @GET("pms/config")
    Call<List<PmConfig>> getPmConfig(@Query("imei") String imei);

    @POST("pms/add")
    Call<Empty> addPms(
            @Query("imei") String imei,
            @Query("pmkeys") String pmKeys);

    @POST("pms/deleteconfig")
    Call<Empty> deletePmConfig(
            @Query("imei") String imei,
            @Query("pmkey") String pmKey);

    @GET("pms/get")
    Call<List<Pm>> getPm(
            @Query("imei") String imei,
            @Query("pmkey") String pmKey,
            @Query("time") long time);

    @GET("pms/getnext")
    Call<List<PmConfig>> getNextPms(@Query("imei") String imei);

    /**
     * The address lookup is keyed by a position id as a long, not by IMEI.
     */
    @GET("devices/positionaddress")
    Call<Address> getAddress(@Query("positionid") long positionId);

    @GET("users/group")
    Call<Users> getUsers(@Query("imei") String imei);

    @POST("tickets/add")
    Call<TicketCreate> createTicket(
            @Query("subject") String subject,
            @Query("body") String body,
            @Query("receiverid") String receiverId,
            @Query("type") String type);

    /**
     * The ticket and message lists take offset before limit, the reverse of the device paging
     * calls above. Both are ints, so swapping them compiles without error.
     */
    @GET("tickets/get")
    Call<Tickets> getTickets(
            @Query("offset") int offset,
            @Query("limit") int limit);

    @GET("tickets/getmessages")
    Call<Messages> getMessages(
            @Query("ticketid") int ticketId,
            @Query("offset") int offset,
            @Query("limit") int limit);

    @POST("tickets/addmessage")
    Call<MessageCreate> addMessage(
            @Query("ticketid") int ticketId,
            @Query("body") String body);

    /**
     * Reads one server setting by key. ApplicationLoader asks for androidversion and
     * androidchangelog and reads the result through getValue.
     */
    @GET("client/setting")
    Call<Setting> getSetting(@Query("key") String key);

}

/*
 * Wraps the asset and lock web services behind one shared instance that holds a single
 * Rest_Interface, so the base URL, session token and basic auth set during login apply to every
 * later call. login must run first: it sets the base URL, posts the credentials, and on success
 * caches the category list and stores basic auth. Each query then issues a GET, parses the body
 * with Gson into a Result wrapper and returns its payload. A query gives null when there is no
 * response, the status is not 200, or the result is empty.
 */
package com.elranix.glamble.Network;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elranix.glamble.Glam.MinimalLock;
import com.elranix.glamble.NVM_key;
import com.elranix.glamble.Utils.Utilities;
import com.elranix.glamble.glam.asset.Asset;
import com.elranix.glamble.glam.asset.AssetCategory;
import com.elranix.glamble.glam.asset.GlamAsset;
import com.elranix.glamble.glam.asset.Result;
import com.elranix.glamble.glam.asset.ServiceResult;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

public class Network_Interface {

    private static final String TAG = Network_Interface.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;


    private static final Network_Interface __instance = new Network_Interface();
    /**
     * Null until a login whose result code is 200 fetches them, and null again if that fetch
     * fails.
     */
    private AssetCategory[] Categories = null;

    /**
     * Shape of the login reply payload inside Result, filled by Gson by field name.
     */
    class LoginResponse {
        Boolean isActive;
        String token;
        String userId;
        String userName;

    }

    private Rest_Interface RestInterface = new Rest_Interface();

    public static Network_Interface getInstance() {
        return __instance;
    }

    private Network_Interface() {
    }

    // URL-encodes a value for use in a query string or form body
    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before encoding; UTF-8 is
            // always supported, so the catch does not run in practice.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public boolean pingHost() {
        String baseUrl = RestInterface.getBaseUrl();
        if (baseUrl == null)
            return false;

        Rest_Interface.Response response = RestInterface.get("/assetservice/system/ping");
        if (response != null) {
            if (response.isGood())
                return true;
        }
        return false;
    }

    public int login(String baseUrl, String port, String username, String password) {
        // The password is sent as its MD5 hash, both here and in the basic auth header built
        // below.
        String postBody = "username=" + encode(username) + "&password=" + Utilities.md5(password);

        RestInterface.parseBaseUrl(baseUrl, port);

        Rest_Interface.Response response = RestInterface.post("/assetservice/login", postBody, Rest_Interface.CONTENT_TYPE_X_WWW);
        // Returns -1 when there is no response at all, the HTTP status when it is not 200, the
        // service's rc when that is not 200, and otherwise the HTTP status, 200.
        if (response == null)
            return -1;
        if (!response.isGood()) // Bad Response
            return response.getResponseCode();


        Gson gson = new Gson();
        Type type = new TypeToken<Result<LoginResponse>>() {
        }.getType();

        Result<LoginResponse> result = gson.fromJson(response.getResponseBody(), type);
        int rCode = result.getRc();
        if (rCode == 200) {
            // Categories are fetched before basic auth is set, so this request carries only the
            // KSES-Token that post may have taken from the login reply.
            Categories = fetchCategories();
        }else{
            return rCode;
        }
        String basicAuth = Base64.encodeToString(new String(username + ":" + Utilities.md5(password)).getBytes(), Base64.NO_WRAP);
        RestInterface.setBasicAuth(basicAuth);

        return response.getResponseCode();
    }

    public void logout() {
        RestInterface.logout();
    }

    private AssetCategory[] fetchCategories() {
        Rest_Interface.Response response = RestInterface.get("/assetservice/scan/categories");
        if (response != null && response.isGood()) {
            Gson gson = new Gson();
            Type type = new TypeToken<Result<AssetCategory[]>>() {
            }.getType();

            Result<AssetCategory[]> result = gson.fromJson(response.getResponseBody(), type);
            if (result != null)
                return result.getResult();
        }

        return null;
    }

    public AssetCategory[] getCategories() {
        return Categories;
    }

    public Asset getAsset(long rfid) {
        // The rfid goes into the path as a decimal number, and the key serial from NVM_key goes in
        // as an unencoded query value.
        Rest_Interface.Response response = RestInterface.get("/assetservice/scan/" + rfid + "?keySerialNum=" + NVM_key.getInstance().getKey_SN());
        if(response == null || !response.isGood())
            return null;
        Gson gson = new Gson();
        Type type = new TypeToken<Result<Asset>>() {
        }.getType();

        Result<Asset> result = gson.fromJson(response.getResponseBody(), type);
        if (result != null)
            return result.getResult();

        return null;
    }

    public Asset postAsset(GlamAsset glamAsset) {
        // Every posted asset is marked as not deleted before it is serialized.
        glamAsset.setDeleted(false);

        Gson gson = new Gson();
        String json = gson.toJson(glamAsset);
        Log.e(TAG, "msg: " + json);
        Rest_Interface.Response response = RestInterface.post("/assetservice/scan", json, Rest_Interface.CONTENT_TYPE_JSON);
        // The status is not checked here: for a code of 400 or more the body stays null, Gson
        // parses null to null, and the method returns null.
        if (response == null)
            return null;

        Type type = new TypeToken<ServiceResult<Asset, Object>>() {}.getType();

        ServiceResult<Asset, Object> serviceResult = gson.fromJson(response.getResponseBody(), type);
        if (serviceResult != null) {
            Asset ret = serviceResult.getResult();
            if (ret != null) {
                return ret;
            }


        }

        return null;
    }

    public MinimalLock[] getAutoCompleteLocks(String queryFilter) {
        Rest_Interface.Response response = RestInterface.get("/glamservice/lock/auto/min/description?filter=" + encode(queryFilter));
        if(response == null || ! response.isGood())
            return null;
        Gson gson = new Gson();
        Type type = new TypeToken<Result<MinimalLock[]>>() {
        }.getType();

        Result<MinimalLock[]> result = gson.fromJson(response.getResponseBody(), type);
        if (result != null)
            return result.getResult();

        return null;
    }

    public MinimalLock getLockFromRfid(long rfid) {
        Rest_Interface.Response response = RestInterface.get("/glamservice/lock/find/by/rf/" + rfid);
        if(response == null || !response.isGood())
            return null;

        Gson gson = new Gson();
        Type type = new TypeToken<Result<MinimalLock>>() {
        }.getType();

        Result<MinimalLock> result = gson.fromJson(response.getResponseBody(), type);
        if (result != null)
            return result.getResult();

        return null;
    }

    public Rest_Interface.Response postScheduleRequest(String jsonData) {

        // Uses the two-argument post, so the body is sent as JSON.
        Rest_Interface.Response response = RestInterface.post("/glamservice/supervisor/schedule/keyholder", jsonData);

        // An error status or an empty body is handed on as it came
        if (response == null || !response.isGood())
            return response;

        Gson gson = new Gson();
        Type type = new TypeToken<Result<Object[]>>() {
        }.getType();

        Result<Object[]> result = gson.fromJson(response.getResponseBody(), type);
        if (result == null)
            return response;
        // Only Result Code_Response and Response message
        Rest_Interface.Response ret = new Rest_Interface.Response();
        ret.setResponseCode(result.getRc());
        ret.setResponseBody(result.getRm());

        return ret;
    }
}

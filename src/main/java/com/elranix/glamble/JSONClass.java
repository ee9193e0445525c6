/*
 * Talks to an HTTP asset service. The four-argument connect logs in with a form POST, takes the
 * session token from a response header and confirms it with a ping, then starts a thread that
 * fetches the category map. Every later call (re-ping, scan lookup, category list, asset post)
 * builds its URL from the stored server and port and sends the token as a request header, so that
 * connect must succeed before any of them. Each response is read whole into a string and parsed
 * with Gson or org.json. The lookup and post methods log any failure and return null instead of
 * throwing.
 */
package com.elranix.glamble;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elranix.glamble.glam.asset.Asset;
import com.elranix.glamble.glam.asset.GlamAsset;
import com.elranix.glamble.glam.asset.Result;
import com.elranix.glamble.glam.asset.ServiceResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one login session. The server, port and token fields are filled only by the four-argument
 * connect and are read by every request method.
 */
class JSONClass {
    /**
     * Set true after a ping parses and false when a ping throws; the lookup and post methods never
     * change it.
     */
    boolean valid = false;
    private String JsonServer;
    private String JsonPort;
    /**
     * Empty until connect runs, then the login response header value, which stays null if that
     * header was absent.
     */
    private String Token = "";
    /**
     * Raw body of the last getAsset or postAsset reply; both methods overwrite it, so it holds
     * whichever ran last.
     */
    private String instring = "";

    /**
     * Written by the thread started in connect, so it is null until that thread finishes, and also
     * when the category request fails.
     */
    private Map<String, String> categories;

    private static final String TAG = "JSONClass";

    /*
        classes/structs
    */
    private class cCategories {
        String[] result;

        String[] getResult() {
            return result;
        }
    }
    /**
     * Logs in, then pings with the new token; returns true or throws. A string with no colon gives
     * a one-element array, so reading the password throws ArrayIndexOutOfBoundsException after the
     * connection is opened but before the body is written.
     */
    boolean connect(String p_JsonServer, String p_JsonPort, String username_password) throws Exception {

        // split only at the first colon so the password may contain colons
        String[] splitter = username_password.split(":", 2);
        JsonServer = p_JsonServer;
        JsonPort = p_JsonPort;

        HttpURLConnection conn;

        if (!JsonServer.startsWith("http")) {
            JsonServer = "http://" + JsonServer;
        }
        URL url = new URL(JsonServer + ":" + JsonPort + "/assetservice/login/");

        conn = (HttpURLConnection) url.openConnection();
        conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Getting the output stream starts the request, so the method and headers above must be
        // set before this line.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        Log.i(TAG, "username=" + splitter[0]);
        // The username is URL-encoded. The password goes as the 32 uppercase hex digits from md5,
        // which need no encoding.
        writer.write("username=" + URLEncoder.encode(splitter[0], "UTF-8") + "&password=" + md5(splitter[1]));
        writer.close();
        os.close();
        // getInputStream throws IOException for an HTTP error status, so a rejected login usually
        // ends here rather than at the token check.
        InputStream iStream = conn.getInputStream();
        //check connection
        BufferedReader inReader = new BufferedReader(new InputStreamReader(iStream));
        String line;
        StringBuilder inBuilder = new StringBuilder();
        while ((line = inReader.readLine()) != null) {
            inBuilder.append(line);
            inBuilder.append("\n");
        }
        //connection complete;
        iStream.close();

        String loginResponse = inBuilder.toString(); // Json string that has been read
        Log.i(TAG, "instring: " + loginResponse);

        // The token comes from a response header, not the body; the body read above is only
        // logged.
        Token = conn.getHeaderField("KSES-Token");
        Log.i(TAG, "Token received: " + (Token != null));

        // The request was already made by getInputStream, so this call has no further effect.
        conn.connect();
        if (Token == null) {
            throw new Exception("Could not log in.");
        }

        // A second request proves the token works. Any failure clears valid and rethrows the same
        // exception to the caller.
        try {
            URL urlPing = new URL(JsonServer + ":" + JsonPort + "/assetservice/system/ping");

            HttpURLConnection conn2 = (HttpURLConnection) urlPing.openConnection();
            conn2.addRequestProperty("Content-Type", "application/json");
            conn2.addRequestProperty("KSES-Token", Token);

            InputStream iStream2 = conn2.getInputStream();
            //check connection
            BufferedReader inReader2 = new BufferedReader(new InputStreamReader(iStream2));
            String line2;
            StringBuilder inBuilder2 = new StringBuilder();
            while ((line2 = inReader2.readLine()) != null) {
                inBuilder2.append(line2);
                inBuilder2.append("\n");
            }
            //connection complete;
            iStream2.close();

            String pingResponse = inBuilder2.toString(); // Json string that has been read
            Log.i(TAG, "instring: " + pingResponse);


            Gson gson = new Gson();
            // Only parsing is checked; Rc is logged but not compared, so any parseable reply marks
            // the session valid. An empty body makes fromJson return null, and the getRc call then
            // throws, which the catch below turns into valid = false.
            Result result = gson.fromJson(pingResponse, Result.class);

            Log.i(TAG, "Rc + " + result.getRc());
            Log.i(TAG, "Rm + " + result.getRm());
            Log.i(TAG, "Src + " + result.getSrc());
            valid = true;
        } catch (SocketException se) {
            Log.e(TAG, "JSON Connect SE", se);
            valid = false;
            throw se;
        } catch (Exception e) {
            Log.e(TAG, "JSON Connect E", e);
            valid = false;
            throw e;
        }

        // Categories load after connect has returned, so getCategories may still give null right
        // after a successful connect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                categories = getCategory();
            }
        }).start();

        return true;
    }

    /**
     * Re-pings with the stored token without logging in again. Before a successful login, server
     * and port are null, so the URL cannot be built; the exception clears valid and is rethrown.
     */
    boolean connect() throws Exception {
        try {
            URL urlPing = new URL(JsonServer + ":" + JsonPort + "/assetservice/system/ping");

            //check connection
            HttpURLConnection conn2 = (HttpURLConnection) urlPing.openConnection();
            conn2.addRequestProperty("Content-Type", "application/json");
            conn2.addRequestProperty("KSES-Token", Token);

            InputStream iStream2 = conn2.getInputStream();
            //check connection
            BufferedReader inReader2 = new BufferedReader(new InputStreamReader(iStream2));
            String line2;
            StringBuilder inBuilder2 = new StringBuilder();
            while ((line2 = inReader2.readLine()) != null) {
                inBuilder2.append(line2 + "\n");
            }
            //connection complete;
            iStream2.close();

            String pingResponse = inBuilder2.toString(); // Json string that has been read
            Log.i("test02", "instring + " + pingResponse);

            Gson gson = new Gson();

            Result result = gson.fromJson(pingResponse, Result.class);

            Log.i("test02", "Rc + " + result.getRc());
            Log.i("test03", "Rm + " + result.getRm());
            Log.i("test03", "Src + " + result.getSrc());
            valid = true;

            return true;
        } catch (SocketException se) {
            Log.i("test02", "Error1 + " + se.getMessage());
            valid = false;
            throw se;
        } catch (Exception e) {
            valid = false;
            Log.i("test02", "Erro2r + " + e.getMessage());
            throw e;
        }
    }


    /**
     * Looks up one asset by scanned serial number, adding the key serial from NVM_key as a query
     * parameter. Returns the parsed result field, or null on any exception or an empty reply.
     */
    Asset getAsset(long sn) {
        try {
            Log.i("test02", "getasset");
            URL url = new URL(JsonServer + ":" + JsonPort + "/assetservice/scan/" + sn + "?keySerialNum=" + (int) NVM_key.getInstance().getKey_SN());
            Log.i("url: ", url.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("KSES-Token", Token);

            InputStream iStream = conn.getInputStream();
            //check connection
            BufferedReader inReader = new BufferedReader(new InputStreamReader(iStream));
            String line;
            StringBuilder inBuilder = new StringBuilder();
            while ((line = inReader.readLine()) != null) {
                inBuilder.append(line);
                inBuilder.append("\n");
            }
            //connection complete;
            iStream.close();

            instring = inBuilder.toString(); // set Json string that have been read

            Log.i("test02", "instring + " + instring);
            Gson gson = new Gson();
            // The anonymous TypeToken subclass lets Gson keep the Asset type argument;
            // Result.class alone would leave the result untyped.
            Type userListType = new TypeToken<Result<Asset>>() {
            }.getType();
            // fromJson returns null for an empty body, which the else branch logs.
            Result<Asset> result = gson.fromJson(instring, userListType);
            if (result != null) {
                Log.i("test2", "Rc + " + result.getRc());
                Log.i("test3", "Rm + " + result.getRm());
                Log.i("test3", "Src + " + result.getSrc());
                return result.getResult();
            } else {
                Log.i("test6", "test temp == null ");
            }
        } catch (Exception e) {
            Log.i("test2", "test + " + e.getLocalizedMessage());
            Log.i("test3", "test + " + e.getMessage());
            Log.i("test4", "test + " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Map from category id to name, as set by the background thread; null while loading or after a
     * failed load.
     */
    Map<String, String> getCategories() {
        return categories;
    }

    /**
     * Expects a JSON object whose "result" holds an array of objects, each with "id" and "name". A
     * missing key or a malformed body throws JSONException, which is logged, and null is returned.
     */
    private Map<String, String> getCategory() {
        try {
            Log.i("tessst", "getCategory");
            URL url = new URL(JsonServer + ":" + JsonPort + "/assetservice/scan/categories");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("KSES-Token", Token);
            InputStream iStream = conn.getInputStream();
            //check connection
            BufferedReader inReader = new BufferedReader(new InputStreamReader(iStream));

            String line;
            StringBuilder inBuilder = new StringBuilder();
            while ((line = inReader.readLine()) != null) {
                // Lines are joined with no separator. JSON does not need the newlines between
                // tokens, and its strings cannot hold raw newlines.
                inBuilder.append(line);
            }
            iStream.close();

            JSONObject jsonObject = new JSONObject(inBuilder.toString());

            // getString returns the array as text, which is then parsed again into a JSONArray.
            JSONArray jsonArray = new JSONArray(jsonObject.getString("result"));
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);
                // For a duplicate id the later entry's name replaces the earlier one.
                map.put(c.getString("id"), c.getString("name"));
            }
            return map;
        } catch (Exception e) {
            Log.e("tessst", "error", e);
        }
        return null;
    }

    /**
     * Posts the asset as JSON to the scan endpoint and returns the asset in the reply. Returns
     * null if the reply is empty, has no result, or any step throws.
     */
    Asset postAsset(Asset jSON) {
        try {

            URL url = new URL(JsonServer + ":" + JsonPort + "/assetservice/scan/");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("KSES-Token", Token);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            Gson gson = new Gson();
            // Gson writes straight into the writer. Closing it next flushes the body before the
            // response is requested.
            gson.toJson(jSON, writer);

            writer.close();
            os.close();
            InputStream iStream = conn.getInputStream();
            //check connection
            BufferedReader inReader = new BufferedReader(new InputStreamReader(iStream));
            String line;
            StringBuilder inBuilder = new StringBuilder();
            while ((line = inReader.readLine()) != null) {
                inBuilder.append(line);
                inBuilder.append("\n");
            }
            //connection complete;
            iStream.close();

            instring = inBuilder.toString(); // set Json string that have been read

            Log.i("test02", "instring + " + instring);

            // The reply is read as ServiceResult with Asset as its result type; the second type
            // argument is left as Object.
            Type userListType = new TypeToken<ServiceResult<Asset, Object>>() {
            }.getType();
            ServiceResult<Asset, Object> result = gson.fromJson(instring, userListType);

            if (result != null) {
                Log.i("test2", "Rc + " + result.getRc());
                Log.i("test3", "Rm + " + result.getRm());
                Log.i("test3", "Src + " + result.getSrc());
                if (result.getResult() != null) {
                    Log.i("test4", "AssetId + " + result.getResult().getAssetId());
                    Log.i("test4", "AssetDesc + " + result.getResult().getDescription());
                    Log.i("test4", "AssetName + " + result.getResult().getName());
                    Log.i("test4", "AssetTag + " + result.getResult().getTag());
                    Log.i("test4", "AssetType + " + result.getResult().getType());
                }
                return result.getResult();
            } else {
                Log.i("test6", "test temp == null ");
            }
        } catch (Exception e) {
            Log.e("JSON", "error", e);
        }
        return null;
    }

    /**
     * Same exchange as the Asset overload, but first calls setDeleted(false) on the object passed
     * in, before that object is serialised.
     */
    Asset postAsset(final GlamAsset jSON) {
        try {
            jSON.setDeleted(false);

            URL url = new URL(JsonServer + ":" + JsonPort + "/assetservice/scan/");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("KSES-Token", Token);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            Gson gson = new Gson();
            gson.toJson(jSON, writer);

            writer.close();
            os.close();
            InputStream iStream = conn.getInputStream();
            //check connection
            BufferedReader inReader = new BufferedReader(new InputStreamReader(iStream));
            String line;
            StringBuilder inBuilder = new StringBuilder();
            while ((line = inReader.readLine()) != null) {
                inBuilder.append(line);
                inBuilder.append("\n");
            }
            //connection complete;
            iStream.close();

            instring = inBuilder.toString(); // set Json string that have been read

            Log.i("test02", "instring + " + instring);

            Type userListType = new TypeToken<ServiceResult<Asset, Object>>() {
            }.getType();
            ServiceResult<Asset, Object> result = gson.fromJson(instring, userListType);

            if (result != null) {
                Log.i("test2", "Rc + " + result.getRc());
                Log.i("test3", "Rm + " + result.getRm());
                Log.i("test3", "Src + " + result.getSrc());
                if (result.getResult() != null) {
                    Log.i("test4", "AssetId + " + result.getResult().getAssetId());
                    Log.i("test4", "AssetDesc + " + result.getResult().getDescription());
                    Log.i("test4", "AssetName + " + result.getResult().getName());
                    Log.i("test4", "AssetTag + " + result.getResult().getTag());
                    Log.i("test4", "AssetType + " + result.getResult().getType());
                }
                return result.getResult();
            } else {
                Log.i("test6", "test temp == null ");
            }
        } catch (Exception e) {
            Log.e("JSON", "error", e);
        }
        return null;
    }

    /**
     * Returns the MD5 of the string as 32 uppercase hex digits, two per byte. The bytes come from
     * the platform default charset. If MD5 is unavailable, the stack trace is printed and an empty
     * string is returned.
     */
    private String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder hex = new StringBuilder();
            // b & 0xFF maps a negative byte into 0..255 so the format prints exactly two digits;
            // for example, byte -1 becomes 255 and prints "FF".
            for (byte b : bytes) hex.append(String.format("%02X", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}

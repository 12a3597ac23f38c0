/*
 * Turns engine requests into calls on the Auth SDK singleton and turns SDK results back into JSON
 * strings. executeNative is the entry point and picks a method by name. The getLoginType,
 * getAccount and setEmergencyMode methods run on the caller's thread and return their JSON
 * directly. Every other method is posted to the UI thread of the most recent activity and returns
 * "" right away. Those methods register a listener, and the listener later builds the response and
 * passes it to callEngine with the caller's targetObject, so the engine must match async results
 * by target rather than by return value.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.Permission;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Auth. Every response is built by HivePlugin.createResponse from
 * the SDK result and the original request. Async methods send the response to targetObject through
 * callEngine; sync methods return it.
 */
public class Auth {

    /**
     * Receives every asynchronous response. Each listener in this class calls it exactly once per
     * SDK callback with the targetObject captured when the request was made.
     */
    private ICallEngine callEngine;

    public Auth(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * The empty return value carries no information; the engine gets the real outcome only when
     * onAuthInitialize fires and forwards the JSON through callEngine.
     */
    public String initialize(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.INSTANCE.initialize(new com.galvivo.Auth.AuthInitializeListener() {
            @Override
            public void onAuthInitialize(ResultAPI result, com.galvivo.Auth.AuthInitResult authInitResult) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);
                try {
                    // A null init result is replaced with a default instance so that
                    // "authInitResult" is still written and the engine sees the same keys on every
                    // initialize response.
                    if (authInitResult == null)
                        authInitResult = new com.galvivo.Auth.AuthInitResult();

                    json.put("authInitResult", authInitResult.toJSON());
                } catch (JSONException e) { }

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            } // onAuthInitialize
        });
        return "";
    } // initialize

    /**
     * Runs synchronously and passes a null ResultAPI to createResponse, since there is no SDK
     * result here. The login type is sent as its enum constant name; if getLoginType() returned
     * null, name() would throw, the catch would swallow it, and the response would carry no
     * "getLoginType" key.
     */
    public String getLoginType(final String targetObject, final JSONObject jsonParam) {
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        try {
            json.put("getLoginType", com.galvivo.Auth.INSTANCE.getLoginType().name());
        } catch (Exception e) { }
        String values = json.toString();
        return values;
    } // getLoginType

    public String login(final String targetObject, final JSONObject jsonParam) {
        // valueOf throws IllegalArgumentException when "loginType" is missing or unrecognised,
        // because optString gives "" and no constant matches. That is logged and the call dropped
        // before any listener is registered, so the engine gets no callback. Upper-casing with
        // Locale.US keeps a value like "guest" mapping to GUEST even under a Turkish default
        // locale, where "i" would become a dotted capital I.
        com.galvivo.Auth.LoginType loginType;
        try {
            loginType = com.galvivo.Auth.LoginType.valueOf(jsonParam.optString("loginType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            com.galvivo.Logger.e("Plugin", "Auth.login: unrecognised loginType");
            return "";
        }
        // The listener's own loginType parameter shadows the parsed local value, so the response
        // reports the type the SDK says it used, not the one that was requested.
        com.galvivo.Auth.INSTANCE.login(loginType, new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account account) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);
                try {
                    // loginType is written first, so if it were null the exception would skip both
                    // account keys as well and the response would hold only the createResponse
                    // fields.
                    json.put("loginType", loginType.name());
                    if (currentAccount != null) json.put("currentAccount", currentAccount.toJSON());
                    // The SDK's fourth argument goes out under the key "usedAccount", which sits
                    // beside "currentAccount"; either key is left out when its account is null.
                    if (account != null) json.put("usedAccount", account.toJSON());
                } catch (Exception e) { }

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            } // onAuthLogin
        }); // login
        return "";
    } // login

    /**
     * optJSONObject yields null when a key is missing or is not an object, and both values go to
     * jsonToMap unchanged. The callback builds exactly the same payload shape as login, so the
     * engine can parse both with one handler.
     */
    public String showLoginSelection(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonCurrentData = jsonParam.optJSONObject("currentData");
        JSONObject jsonSelectData = jsonParam.optJSONObject("selectData");
        Map<String, Object> currentData = Android.INSTANCE.jsonToMap(jsonCurrentData);
        Map<String, Object> selectData = Android.INSTANCE.jsonToMap(jsonSelectData);
        com.galvivo.Auth.INSTANCE.showLoginSelection(currentData, selectData, new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account account) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);
                try {
                    json.put("loginType", loginType.name());
                    if (currentAccount != null) json.put("currentAccount", currentAccount.toJSON());
                    if (account != null) json.put("usedAccount", account.toJSON());
                } catch (Exception e) { }

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            } // onAuthLogin
        }); // showLoginSelection
        return "";
    } // showLoginSelection

    public String bindLogin(final String targetObject, final JSONObject jsonParam) {
        // optString returns "" when "selectedVid" is absent, and that empty string is passed to
        // bindLogin as is, with no check here.
        String selectedVid = jsonParam.optString("selectedVid");
        com.galvivo.Auth.INSTANCE.bindLogin(selectedVid, new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account account) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);
                try {
                    json.put("loginType", loginType.name());
                    if (currentAccount != null) json.put("currentAccount", currentAccount.toJSON());
                    if (account != null) json.put("usedAccount", account.toJSON());
                } catch (Exception e) { }

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            } // onAuthLogin
        }); // bindLogin
        return "";
    } // bindLogin

    public String logout(final String targetObject, final JSONObject jsonParam) {
        // The logout response holds only the fields createResponse derives from the result and
        // request, with no extra payload.
        com.galvivo.Auth.INSTANCE.logout(new com.galvivo.Auth.AuthLogoutListener() {
            @Override
            public void onAuthLogout(ResultAPI result) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            } // onAuthLogout
        }); // logout
        return "";
    } // logout

    public String getAccount(final String targetObject, final JSONObject jsonParam) {
        // When no account is available the "getAccount" key is left out rather than set to null,
        // so the engine has to treat a missing key as "no account".
        com.galvivo.Auth.Account account = com.galvivo.Auth.INSTANCE.getAccount();
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        try {
            if (account != null) json.put("getAccount", account.toJSON());
        } catch (Exception e) { }

        String values = json.toString();
        return values;
    } // getAccount

    public String showTerms(final String targetObject, final JSONObject jsonParam) {
        // Like logout, the response holds only the createResponse fields; the engine learns the
        // outcome from the result alone.
        com.galvivo.Auth.INSTANCE.showTerms(new com.galvivo.Auth.AuthShowTermsListener() {
            @Override
            public void onAuthShowTerms(ResultAPI result) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            }
        }); // showTerms
        return "";
    } // showTerms

    public String showAdultConfirm(final String targetObject, final JSONObject jsonParam) {
        // The outcome is carried only by the ResultAPI inside the createResponse fields; no
        // confirmation data is added.
        com.galvivo.Auth.INSTANCE.showAdultConfirm(new com.galvivo.Auth.AuthAdultConfirmListener() {
            @Override
            public void onAuthAdultConfirm(ResultAPI result) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            } // onAuthAdultConfirm
        }); // showAdultConfirm
        return "";
    } // showAdultConfirm

    public String checkMaintenance(final String targetObject, final JSONObject jsonParam) {
        // optBoolean gives false when "isShow" is missing or cannot be read as a boolean, and it
        // also accepts the string "true". For example, {"isShow":"true"} becomes true, while {}
        // becomes false. The value is autoboxed to Boolean for the SDK call.
        Boolean isShow = jsonParam.optBoolean("isShow");
        com.galvivo.Auth.INSTANCE.checkMaintenance(isShow, new com.galvivo.Auth.AuthMaintenanceListener() {
            @Override
            public void onAuthMaintenance(ResultAPI result, com.galvivo.Auth.AuthMaintenanceInfo authMaintenanceInfo) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);
                // Maintenance details are attached only when the SDK supplies them; otherwise the
                // response carries just the result fields.
                if (authMaintenanceInfo != null) {
                    try {
                        json.put("authMaintenanceInfo", authMaintenanceInfo.toJSON());
                    } catch (JSONException e) { }
                }

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            } // onAuthMaintenance
        }); // checkMaintenance
        return "";
    } // checkMaintenance

    public String requestPermissionViewData(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.INSTANCE.requestPermissionViewData(new Permission.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI result, Permission.PermissionViewData permissionViewData) {
                JSONObject json = HivePlugin.createResponse(result, jsonParam);
                // The nested object is built off to the side and is attached to the response only
                // as the final step inside the try block.
                JSONObject jsonData = new JSONObject();
                if (permissionViewData != null) {
                    try {
                        jsonData.put("contents", permissionViewData.getContents());

                        JSONArray jsonPermissions = new JSONArray();
                        List<Permission.PermissionViewUnitData> permissions = permissionViewData.getPermissions();
                        // Each permission entry is flattened into the same four fields used for
                        // the commons list below. A null list or a null category would throw, and
                        // the catch would swallow it.
                        for (Permission.PermissionViewUnitData item : permissions) {
                            JSONObject json2 = new JSONObject();
                            json2.put("contents", item.getContents());
                            json2.put("nativePermissionName", item.getNativePermissionName());
                            // The category is sent as its getId() value rather than an enum name,
                            // so the engine has to map ids back to categories itself.
                            json2.put("permissionCategory", item.getPermissionCategory().getId());
                            json2.put("title", item.getTitle());
                            jsonPermissions.put(json2);
                        }
                        jsonData.put("permissions", jsonPermissions);

                        JSONArray jsonCommons = new JSONArray();
                        List<Permission.PermissionViewUnitData> commons = permissionViewData.getCommons();
                        for (Permission.PermissionViewUnitData item : commons) {
                            JSONObject json2 = new JSONObject();
                            json2.put("contents", item.getContents());
                            json2.put("nativePermissionName", item.getNativePermissionName());
                            json2.put("permissionCategory", item.getPermissionCategory().getId());
                            json2.put("title", item.getTitle());
                            jsonCommons.put(json2);
                        }
                        jsonData.put("commons", jsonCommons);
                        // Because this put comes last, any exception during the loops means the
                        // engine receives no "data" key at all instead of a half-filled object.
                        json.put("data", jsonData);
                    } catch (Exception e) { }
                } // if (permissionViewData != null)

                String values = json.toString();
                callEngine.callEngine(targetObject, values);
            } // onPermissionViewData
        }); // requestPermissionViewData

        return "";
    } // requestPermissionViewData

    /**
     * Despite its name, this method passes no argument from jsonParam. It simply calls the SDK's
     * no-argument setEmergencyMode and returns whatever that call yields under "isEmergencyMode".
     */
    public String setEmergencyMode(final String targetObject, final JSONObject jsonParam) {
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        try {
            json.put("isEmergencyMode", com.galvivo.Auth.INSTANCE.setEmergencyMode());
        } catch (Exception e) { }
        String values = json.toString();
        return values;
    } // setEmergencyMode

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // The sync methods are checked first, so they still work before any activity is available
        // and return their JSON to the caller directly.
        if ("getLoginType".equals(method)) {
            return getLoginType(targetObject, jsonParam);
        } else if ("getAccount".equals(method)) {
            return getAccount(targetObject, jsonParam);
        } else if ("setEmergencyMode".equals(method)) {
            return setEmergencyMode(targetObject, jsonParam);
        }

        // Without an initialized activity, every async request is logged and dropped. The caller
        // still gets "", and no callback will ever reach targetObject.
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Posting to the activity's UI thread makes this method return before the SDK call even
        // starts, and the "" values returned by the dispatched methods are discarded. An
        // unrecognized method name matches no branch, so nothing runs and no callback is sent.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("initialize".equals(method)) {
                    initialize(targetObject, jsonParam);
                } else if ("login".equals(method)) {
                    login(targetObject, jsonParam);
                } else if ("showLoginSelection".equals(method)) {
                    showLoginSelection(targetObject, jsonParam);
                } else if ("bindLogin".equals(method)) {
                    bindLogin(targetObject, jsonParam);
                } else if ("logout".equals(method)) {
                    logout(targetObject, jsonParam);
                } else if ("showTerms".equals(method)) {
                    showTerms(targetObject, jsonParam);
                } else if ("showAdultConfirm".equals(method)) {
                    showAdultConfirm(targetObject, jsonParam);
                } else if ("checkMaintenance".equals(method)) {
                    checkMaintenance(targetObject, jsonParam);
                } else if ("requestPermissionViewData".equals(method)) {
                    requestPermissionViewData(targetObject, jsonParam);
                }
            }
        });

        return "";
    } // executeNative
}

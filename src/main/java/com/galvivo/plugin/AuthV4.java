/*
 * Exposes the authentication SDK singleton com.galvivo.AuthV4.INSTANCE and its static Helper to a
 * game engine through calls named by strings. An engine call enters executeNative with a method
 * name, a target object name and a JSON parameter object. A few queries answer at once with a JSON
 * string. Every other call is posted to the UI thread of HiveActivity's recent activity and
 * returns "" immediately. Each posted call unpacks its JSON, invokes the SDK with an anonymous
 * listener, builds a response with HivePlugin.createResponse, adds payloads converted by the
 * private toJson helpers, and pushes the string to targetObject through ICallEngine.callEngine.
 * The inner Helper class follows the same path for the helper flows and borrows the outer class's
 * converters and getAgeGateU13, so it can only be created inside an AuthV4 instance.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.Permission;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between the engine and com.galvivo.AuthV4. Methods take the engine's target object and JSON
 * parameters, and send results back as JSON strings through ICallEngine.
 */
public class AuthV4 {
    /**
     * Bridges Helper calls from the engine to com.galvivo.AuthV4.Helper. Each listener result is
     * wrapped with createResponse and sent back to targetObject as a JSON string.
     */
    public class Helper {
        /**
         * Engine handle for the Helper listeners. It is the same ICallEngine that the enclosing
         * AuthV4 constructor receives, so replies from Helper and from the outer class reach one
         * engine.
         */
        private ICallEngine callEngine;

        public Helper(ICallEngine engine) {
            callEngine = engine;
        }

        /**
         * Reads providerType from jsonParam, upper-cases it and resolves it to a ProviderType
         * before calling the SDK helper. optString yields "" for a missing key, so an absent
         * providerType fails the first check and nothing is sent back. The return value is "" on
         * every path; the outcome reaches the engine only through the listener, which reports the
         * result together with playerInfo.
         */
        public String syncAccount(final String targetObject, final JSONObject jsonParam) {
            String providerTypeStr = jsonParam.optString("providerType");
            if (!"".equals(providerTypeStr) && providerTypeStr != null) {
                // Locale.US makes the upper-casing independent of the device locale. Under a
                // Turkish locale, "i" would become a dotted capital and the name lookup could
                // miss. For example, "guest" becomes "GUEST" before getProviderType.
                String capitalProviderTypeStr = providerTypeStr.toUpperCase(Locale.US);
                if (!"".equals(capitalProviderTypeStr) && capitalProviderTypeStr != null) {
                    // A name that matches no ProviderType is skipped and no callback is sent.
                    com.galvivo.AuthV4.ProviderType providerType
                            = com.galvivo.AuthV4.ProviderType.getProviderType(capitalProviderTypeStr);
                    if (providerType == null) return "";

                    com.galvivo.AuthV4.Helper.syncAccount(
                            providerType,
                            new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                                @Override
                                public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                                    // createResponse receives the original jsonParam, so whatever
                                    // it carries over from the request travels back with the
                                    // result. playerInfo is added to that object afterwards.
                                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                    // playerInfoToJson catches its own exceptions, so a null
                                    // playerInfo yields an empty object here instead of throwing
                                    // out of the listener.
                                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                                    // A failed put is ignored; the response is still sent, only
                                    // without playerInfo.
                                    try {
                                        response.put("playerInfo", playerInfoJson);
                                    } catch (Exception e) {
                                    }

                                    String info = response.toString();
                                    // Helper.this reaches the Helper's own callEngine field from
                                    // inside the anonymous listener. The string goes to
                                    // targetObject, the name the engine supplied with this call.
                                    Helper.this.callEngine.callEngine(targetObject, info);
                                }
                            }
                    );
                }
            }
            // Blank or unknown provider names also end here with "", so the caller cannot tell a
            // skipped call from a started one by the return value.
            return "";
        }

        /**
         * Starts the helper sign-in flow without reading any field from jsonParam; jsonParam only
         * feeds createResponse. Returns "" at once, and the reply comes later through the listener
         * with the result and playerInfo.
         */
        public String signIn(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.signIn(
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                            try {
                                response.put("playerInfo", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            Helper.this.callEngine.callEngine(targetObject, info);
                        }
                    }
            );

            return "";
        }

        /**
         * Uses the same listener shape as signIn, so even a sign-out reply carries a playerInfo
         * entry. That entry is an empty object whenever the SDK passes null.
         */
        public String signOut(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.signOut(
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                            try {
                                response.put("playerInfo", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            Helper.this.callEngine.callEngine(targetObject, info);
                        }
                    }
            );

            return "";
        }

        /**
         * Deletes the player through the helper flow and answers in the shared helper format: the
         * result plus playerInfo.
         */
        public String playerDelete(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.playerDelete(
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                            try {
                                response.put("playerInfo", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            Helper.this.callEngine.callEngine(targetObject, info);
                        }
                    }
            );

            return "";
        }

        /**
         * Parses providerType the same way as syncAccount: blank or unknown names end the call
         * with "" and no callback. Otherwise Helper.connect runs, and its listener reports the
         * result and playerInfo.
         */
        public String connect(final String targetObject, final JSONObject jsonParam) {
            String providerTypeStr = jsonParam.optString("providerType");
            if (!"".equals(providerTypeStr) && providerTypeStr != null) {
                String capitalProviderTypeStr = providerTypeStr.toUpperCase(Locale.US);
                if (!"".equals(capitalProviderTypeStr) && capitalProviderTypeStr != null) {
                    com.galvivo.AuthV4.ProviderType providerType
                            = com.galvivo.AuthV4.ProviderType.getProviderType(capitalProviderTypeStr);
                    // getProviderType returns null for a name outside the known set, for example a
                    // misspelled provider. That case returns before any SDK call.
                    if (providerType == null) return "";

                    com.galvivo.AuthV4.Helper.connect(
                            providerType,
                            new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                                @Override
                                public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                                    try {
                                        response.put("playerInfo", playerInfoJson);
                                    } catch (Exception e) {
                                    }

                                    String info = response.toString();
                                    Helper.this.callEngine.callEngine(targetObject, info);
                                }
                            }
                    );
                }
            }
            return "";
        }

        /**
         * Mirrors connect with the same providerType parsing. The reply layout, the result plus
         * playerInfo, is the same as for every other Helper listener.
         */
        public String disconnect(final String targetObject, final JSONObject jsonParam) {
            String providerTypeStr = jsonParam.optString("providerType");
            if (!"".equals(providerTypeStr) && providerTypeStr != null) {
                String capitalProviderTypeStr = providerTypeStr.toUpperCase(Locale.US);
                if (!"".equals(capitalProviderTypeStr) && capitalProviderTypeStr != null) {
                    com.galvivo.AuthV4.ProviderType providerType
                            = com.galvivo.AuthV4.ProviderType.getProviderType(capitalProviderTypeStr);
                    if (providerType == null) return "";

                    com.galvivo.AuthV4.Helper.disconnect(
                            providerType,
                            new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                                @Override
                                public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                                    try {
                                        response.put("playerInfo", playerInfoJson);
                                    } catch (Exception e) {
                                    }

                                    String info = response.toString();
                                    Helper.this.callEngine.callEngine(targetObject, info);
                                }
                            }
                    );
                }
            }
            return "";
        }

        /**
         * Opens the SDK's leaderboard view. No request fields are read, and the reply has the same
         * result plus playerInfo layout as the other helper calls.
         */
        public String showLeaderboard(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.showLeaderboard(
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                            try {
                                response.put("playerInfo", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            Helper.this.callEngine.callEngine(targetObject, info);
                        }
                    }
            );

            return "";
        }

        /**
         * Opens the achievements view. Like showLeaderboard, it reads nothing from jsonParam and
         * answers with the result and playerInfo.
         */
        public String showAchievements(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.showAchievements(
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                            try {
                                response.put("playerInfo", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            Helper.this.callEngine.callEngine(targetObject, info);
                        }
                    }
            );

            return "";
        }

        /**
         * Builds the listener first so that both SDK overloads below share it. A non-empty
         * playerData object gives the conflict view a ConflictSingleViewInfo; a missing or empty
         * playerData uses the overload that takes only the listener.
         */
        public String showConflict(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.AuthV4HelperListener listener = new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                    try {
                        response.put("playerInfo", playerInfoJson);
                    } catch (Exception e) {
                    }

                    String info = response.toString();
                    Helper.this.callEngine.callEngine(targetObject, info);
                }
            };

            JSONObject playerDataJson = jsonParam.optJSONObject("playerData");
            // The length() != 0 test treats {} like a missing object: both take the else branch.
            if (playerDataJson != null && playerDataJson.length() != 0) {
                Android android = Android.INSTANCE;
                // The map form is used because player_id is read below as a plain Java Number.
                Map<String, Object> playerDataMap = android.jsonToMap(playerDataJson);

                // player_id must be present and numeric. For example, {"player_id":1024} gives
                // 1024L. A missing key leaves null, and longValue() on it throws before the SDK is
                // reached.
                long playerId = ((Number) playerDataMap.get("player_id")).longValue();
                com.galvivo.AuthV4.Helper.ConflictSingleViewInfo singleViewInfo
                        = new com.galvivo.AuthV4.Helper.ConflictSingleViewInfo(playerId);

                // game_data is optional. It is read from the JSON object directly, not from
                // playerDataMap, and is converted and attached only when it is present as an
                // object.
                JSONObject gameDataJson = playerDataJson.optJSONObject("game_data");
                if (gameDataJson != null) {
                    singleViewInfo.setGameData(android.jsonToMap(gameDataJson));
                }

                com.galvivo.AuthV4.Helper.showConflict(singleViewInfo, listener);
            } else {
                com.galvivo.AuthV4.Helper.showConflict(listener);
            }

            return "";
        }

        /**
         * Runs the helper account switch. Like signIn, it reads nothing from jsonParam and reports
         * the result plus playerInfo.
         */
        public String switchAccount(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.switchAccount(
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                            try {
                                response.put("playerInfo", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            Helper.this.callEngine.callEngine(targetObject, info);
                        }
                    }
            );

            return "";
        }

        /**
         * executeNative below maps the engine method name resolveConflict to this method, while
         * the outer class's executeNative maps the same name to the outer resolveConflict. This
         * reply includes playerInfo; the outer one does not.
         */
        public String helperResolveConflict(final String targetObject, final JSONObject jsonParam) {
            com.galvivo.AuthV4.Helper.resolveConflict(
                    new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                            try {
                                response.put("playerInfo", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            Helper.this.callEngine.callEngine(targetObject, info);
                        }
                    }
            );

            return "";
        }

        /**
         * Works on the calling thread. The IdP list is read from the SDK and the JSON string is
         * returned to the caller instead of going through callEngine, which is why
         * Helper.executeNative answers it before the activity check. createResponse gets null for
         * the result because no SDK result object exists here.
         */
        public String getIDPList(final String targetObject, final JSONObject jsonParam)
        {
            ArrayList<com.galvivo.AuthV4.ProviderType> idpList = com.galvivo.AuthV4.Helper.getIdpList();

            JSONObject response = HivePlugin.createResponse(null, jsonParam);
            // idpListToJSONArray returns null when the list cannot be iterated, for example when
            // the SDK hands back null.
            JSONArray json = idpListToJSONArray(idpList);
            try {
                response.put("idpList", json);
            } catch (Exception e) {
            }
            String info = response.toString();

            return info;
        }

        /**
         * Requires leaderboardId; when it is missing or empty, nothing is submitted. The handler
         * field picks the overload. With no handler, the score goes out without a listener and the
         * engine never hears back. With a handler, the listener sends the result plus playerInfo
         * to targetObject. The handler string is only tested for emptiness and is never passed on.
         */
        public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam) {
            final String leaderboard_id = jsonParam.optString("leaderboardId");
            // optLong falls back to 0 when score is absent or cannot be converted, so a request
            // without a score submits 0.
            final long score = jsonParam.optLong("score");

            if (TextUtils.isEmpty(leaderboard_id)) {
                return "";
            } else {
                String handler_function = jsonParam.optString("handler");
                if (TextUtils.isEmpty(handler_function)) {
                    com.galvivo.AuthV4.Helper.leaderboardsSubmitScore(leaderboard_id, score);
                } else {
                    com.galvivo.AuthV4.Helper.leaderboardsSubmitScore(
                            leaderboard_id,
                            score,
                            new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                                @Override
                                public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                                    try {
                                        response.put("playerInfo", playerInfoJson);

                                    } catch (Exception e) {
                                        // This listener prints the stack trace of a failed put,
                                        // but the response is still delivered.
                                        e.printStackTrace();
                                    }

                                    String info = response.toString();
                                    Helper.this.callEngine.callEngine(targetObject, info);
                                }
                            }
                    );
                }
            }
            return "";
        }

        /**
         * Follows the leaderboardsSubmitScore pattern. An empty achievementId stops the call, and
         * whether handler is present decides between the overload without a listener and the one
         * with a listener.
         */
        public String achievementsReveal(final String targetObject, final JSONObject jsonParam) {
            final String achievement_id = jsonParam.optString("achievementId");
            if (TextUtils.isEmpty(achievement_id)) {
                return "";
            } else {
                String handler_function = jsonParam.optString("handler");

                if (TextUtils.isEmpty(handler_function)) {
                    // No listener is passed on this branch, so this request never produces a
                    // callback to the engine.
                    com.galvivo.AuthV4.Helper.achievementsReveal(achievement_id);
                } else {
                    com.galvivo.AuthV4.Helper.achievementsReveal(
                            achievement_id,
                            new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                                @Override
                                public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                                    try {
                                        response.put("playerInfo", playerInfoJson);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    String info = response.toString();
                                    Helper.this.callEngine.callEngine(targetObject, info);
                                }
                            }
                    );
                }
            }
            return "";
        }

        /**
         * Same gate as achievementsReveal: achievementId is required, and handler decides whether
         * a reply is sent.
         */
        public String achievementsUnlock(final String targetObject, final JSONObject jsonParam) {
            final String achievement_id = jsonParam.optString("achievementId");
            if (TextUtils.isEmpty(achievement_id)) {
                return "";
            } else {
                String handler_function = jsonParam.optString("handler");

                if (TextUtils.isEmpty(handler_function)) {
                    com.galvivo.AuthV4.Helper.achievementsUnlock(achievement_id);
                } else {
                    com.galvivo.AuthV4.Helper.achievementsUnlock(
                            achievement_id,
                            new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                                @Override
                                public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                                    try {
                                        response.put("playerInfo", playerInfoJson);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    String info = response.toString();
                                    Helper.this.callEngine.callEngine(targetObject, info);
                                }
                            }
                    );
                }
            }
            return "";
        }

        /**
         * value is read with optInt, so a request without it passes 0 steps. For example,
         * {"achievementId":"a1","value":5,"handler":"h"} passes "a1" and 5 to the SDK, and the
         * reply goes to targetObject.
         */
        public String achievementsIncrement(final String targetObject, final JSONObject jsonParam) {
            final String achievement_id = jsonParam.optString("achievementId");
            final int current_steps = jsonParam.optInt("value");
            if (TextUtils.isEmpty(achievement_id)) {
                return "";
            } else {
                String handler_function = jsonParam.optString("handler");

                if (TextUtils.isEmpty(handler_function)) {
                    com.galvivo.AuthV4.Helper.achievementsIncrement(achievement_id, current_steps);
                } else {
                    com.galvivo.AuthV4.Helper.achievementsIncrement(
                            achievement_id,
                            current_steps,
                            new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                                @Override
                                public void onAuthV4Helper(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                                    try {
                                        response.put("playerInfo", playerInfoJson);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    String info = response.toString();
                                    Helper.this.callEngine.callEngine(targetObject, info);
                                }
                            }
                    );
                }
            }
            return "";
        }

        /**
         * Dispatches an engine call by method name. getIDPList runs on the calling thread and its
         * JSON is the return value. Every other name requires an initialized HiveActivity and is
         * posted with runOnUiThread, so the caller gets "" and the answer arrives later through
         * callEngine. An unknown name is posted too, but it matches no branch, so nothing runs and
         * no reply is sent.
         */
        public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
            if("getIDPList".equals(method)) {
                return getIDPList(targetObject, jsonParam);
            }

            HiveActivity hiveActivity = HiveActivity.INSTANCE;
            // Without an initialized activity there is no UI thread to post to. The call is logged
            // as an error and dropped, with no callback to the engine.
            if(hiveActivity.isActivityInitialized() == false) {
                com.galvivo.Logger logger = com.galvivo.Logger.INSTANCE;
                logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
                return "";
            }

            // The Runnable captures method, targetObject and jsonParam. The helper methods it
            // calls each return "", and those return values are discarded.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("syncAccount".equals(method)) {
                        syncAccount(targetObject, jsonParam);
                    } else if ("signIn".equals(method)) {
                        signIn(targetObject, jsonParam);
                    } else if ("signOut".equals(method)) {
                        signOut(targetObject, jsonParam);
                    } else if ("playerDelete".equals(method)) {
                        playerDelete(targetObject, jsonParam);
                    } else if ("connect".equals(method)) {
                        connect(targetObject, jsonParam);
                    } else if ("disconnect".equals(method)) {
                        disconnect(targetObject, jsonParam);
                    } else if ("leaderboardsSubmitScore".equals(method)) {
                        leaderboardsSubmitScore(targetObject, jsonParam);
                    } else if ("showLeaderboard".equals(method)) {
                        showLeaderboard(targetObject, jsonParam);
                    } else if ("achievementsReveal".equals(method)) {
                        achievementsReveal(targetObject, jsonParam);
                    } else if ("achievementsUnlock".equals(method)) {
                        achievementsUnlock(targetObject, jsonParam);
                    } else if ("achievementsIncrement".equals(method)) {
                        achievementsIncrement(targetObject, jsonParam);
                    } else if ("showAchievements".equals(method)) {
                        showAchievements(targetObject, jsonParam);
                    } else if ("showConflict".equals(method)) {
                        showConflict(targetObject, jsonParam);
                    } else if ("switchAccount".equals(method)) {
                        switchAccount(targetObject, jsonParam);
                    } else if ("resolveConflict".equals(method)) {
                        helperResolveConflict(targetObject, jsonParam);
                    } else if ("getAgeGateU13".equals(method)) {
                        // getAgeGateU13 belongs to the enclosing AuthV4 and returns its JSON
                        // instead of sending it, so this branch forwards the string with
                        // callEngine itself. Through the outer executeNative, the same query is
                        // returned directly.
                        Helper.this.callEngine.callEngine(targetObject, getAgeGateU13(targetObject, jsonParam));
                    }
                }
            });

            return "";
        }
    }

    /**
     * Engine handle used by the outer class's listeners. It is set in the constructor together
     * with helper, from the same engine.
     */
    private ICallEngine callEngine;
    /**
     * Created once per AuthV4 with the same engine. It gives the Helper calls their own
     * executeNative entry point.
     */
    public Helper helper;

    public AuthV4(ICallEngine engine) {
        helper = new Helper(engine);
        callEngine = engine;
    }

    /**
     * Initializes the SDK and reports isAutoSignIn, did and providerTypeList. The listener adds
     * these fields in that order inside one try block. If idpList is null, the loop throws, and
     * the response keeps isAutoSignIn and did but lacks providerTypeList.
     */
    public String setup(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.setup(
                new com.galvivo.AuthV4.AuthV4SetupListener() {
                    @Override
                    public void onAuthV4Setup(ResultAPI result, boolean isAutoSignIn, String did,
                                              ArrayList<com.galvivo.AuthV4.ProviderType> idpList) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        try {
                            response.put("isAutoSignIn", isAutoSignIn);
                            response.put("did", did);

                            JSONArray json = new JSONArray();
                            // Each ProviderType is put into the array as the enum object itself,
                            // in the order the SDK supplies.
                            for( com.galvivo.AuthV4.ProviderType providerType : idpList) {
                                JSONObject jsonObject = new JSONObject();
                                json.put(providerType);
                            }

                            response.put("providerTypeList", json);
                        } catch (Exception e) {}

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * Signs in with one named provider through the SDK singleton. The reply carries the result and
     * playerInfo.
     */
    public String signIn(final String targetObject, final JSONObject jsonParam) {
        String providerTypeStr = jsonParam.optString("providerType");
        // Same rule as the other provider calls: an empty or missing providerType means no SDK
        // call and no callback, and so does an unknown name.
        if(!"".equals(providerTypeStr) && providerTypeStr != null) {
            String capitalProviderTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if (!"".equals(capitalProviderTypeStr) && capitalProviderTypeStr != null) {
                com.galvivo.AuthV4.ProviderType providerType
                        = com.galvivo.AuthV4.ProviderType.getProviderType(capitalProviderTypeStr);
                if (providerType == null) return "";
                com.galvivo.AuthV4.INSTANCE.signIn(
                        providerType,
                        new com.galvivo.AuthV4.AuthV4SignInListener() {
                            @Override
                            public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                                JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                                try {
                                    response.put("playerInfo", playerInfoJson);
                                } catch (Exception e) {
                                }

                                String info = response.toString();
                                callEngine.callEngine(targetObject, info);
                            }
                        }
                );
            }
        }
        return "";
    }

    /**
     * Signs in with an authKey string taken from jsonParam as it is, with no upper-casing or
     * lookup. An empty or missing authKey means no SDK call and no callback.
     */
    public String signInWithAuthKey(final String targetObject, final JSONObject jsonParam) {
        String authKey = jsonParam.optString("authKey");

        if(!"".equals(authKey) && authKey != null) {
            com.galvivo.AuthV4.INSTANCE.signInWithAuthKey(
                    authKey,
                    new com.galvivo.AuthV4.AuthV4SignInListener() {
                        @Override
                        public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                            try {
                                response.put("playerInfo", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            callEngine.callEngine(targetObject, info);
                        }
                    }
            );
        }
        return "";
    }

    /**
     * The outer sign-out listener receives only a ResultAPI, so this reply has no playerInfo
     * field, unlike Helper.signOut.
     */
    public String signOut(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.signOut(
                new com.galvivo.AuthV4.AuthV4SignOutListener() {
                    @Override
                    public void onAuthV4SignOut(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * Uses the sign-out listener type, so the reply holds only what createResponse builds from the
     * result and jsonParam.
     */
    public String playerDelete(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.playerDelete(
                new com.galvivo.AuthV4.AuthV4SignOutListener() {
                    @Override
                    public void onAuthV4SignOut(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * Connects the provider named by providerType. The listener's PlayerInfo argument is stored
     * under conflictPlayer, not playerInfo. When the SDK passes null there, playerInfoToJson turns
     * it into an empty object, so the key is present with value {}.
     */
    public String connect(final String targetObject, final JSONObject jsonParam) {
        String providerTypeStr = jsonParam.optString("providerType");
        if(!"".equals(providerTypeStr) && providerTypeStr != null) {
            String capitalProviderTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if (!"".equals(capitalProviderTypeStr) && capitalProviderTypeStr != null) {
                com.galvivo.AuthV4.ProviderType providerType
                        = com.galvivo.AuthV4.ProviderType.getProviderType(capitalProviderTypeStr);
                if (providerType == null) return "";
                com.galvivo.AuthV4.INSTANCE.connect(
                        providerType,
                        new com.galvivo.AuthV4.AuthV4ConnectListener() {
                            @Override
                            public void onAuthV4Connect(ResultAPI result, com.galvivo.AuthV4.PlayerInfo conflictPlayer) {
                                JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                JSONObject playerInfoJson = playerInfoToJson(conflictPlayer);
                                try {
                                    response.put("conflictPlayer", playerInfoJson);
                                } catch (Exception e) {
                                }

                                String info = response.toString();
                                callEngine.callEngine(targetObject, info);
                            }
                        }
                );
            }
        }
        return "";
    }

    /**
     * The authKey counterpart of connect. A blank authKey skips the call; otherwise the reply
     * carries conflictPlayer exactly as connect does.
     */
    public String connectWithAuthKey(final String targetObject, final JSONObject jsonParam) {
        String authKey = jsonParam.optString("authKey");

        if(!"".equals(authKey) && authKey != null) {
            com.galvivo.AuthV4.INSTANCE.connectWithAuthKey(
                    authKey,
                    new com.galvivo.AuthV4.AuthV4ConnectListener() {
                        @Override
                        public void onAuthV4Connect(ResultAPI result, com.galvivo.AuthV4.PlayerInfo conflictPlayer) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);

                            JSONObject playerInfoJson = playerInfoToJson(conflictPlayer);
                            try {
                                response.put("conflictPlayer", playerInfoJson);
                            } catch (Exception e) {
                            }

                            String info = response.toString();
                            callEngine.callEngine(targetObject, info);
                        }
                    }
            );
        }
        return "";
    }

    /**
     * The provider name goes through the same upper-casing and lookup as connect. The reply holds
     * only the result.
     */
    public String disconnect(final String targetObject, final JSONObject jsonParam) {
        String providerTypeStr = jsonParam.optString("providerType");
        if(!"".equals(providerTypeStr) && providerTypeStr != null) {
            String capitalProviderTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if (!"".equals(capitalProviderTypeStr) && capitalProviderTypeStr != null) {
                com.galvivo.AuthV4.ProviderType providerType
                        = com.galvivo.AuthV4.ProviderType.getProviderType(capitalProviderTypeStr);
                if (providerType == null) return "";

                com.galvivo.AuthV4.INSTANCE.disconnect(
                        providerType,
                        new com.galvivo.AuthV4.AuthV4DisconnectListener() {
                            @Override
                            public void onAuthV4Disconnect(ResultAPI result) {
                                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                                String info = response.toString();
                                callEngine.callEngine(targetObject, info);
                            }
                        }
                );
            }
        }
        return "";
    }

    /**
     * Takes providerName as given, with no upper-casing and no ProviderType lookup, so names
     * outside the ProviderType set reach the SDK. Blank names send nothing.
     */
    public String disconnectWithName(final String targetObject, final JSONObject jsonParam) {
        String providerName = jsonParam.optString("providerName");

        if(!"".equals(providerName) && providerName != null) {
            com.galvivo.AuthV4.INSTANCE.disconnectWithName(
                    providerName,
                    new com.galvivo.AuthV4.AuthV4DisconnectListener() {
                        @Override
                        public void onAuthV4Disconnect(ResultAPI result) {
                            JSONObject response = HivePlugin.createResponse(result, jsonParam);
                            String info = response.toString();
                            callEngine.callEngine(targetObject, info);
                        }
                    }
            );
        }
        return "";
    }

    /**
     * selectedPlayerId comes from optLong, so a missing field selects player 0 instead of failing.
     * The listener reports the result and playerInfo.
     */
    public String selectConflict(final String targetObject, final JSONObject jsonParam) {
        long selectedPlayerId = jsonParam.optLong("selectedPlayerId");

        com.galvivo.AuthV4.INSTANCE.selectConflict(
                selectedPlayerId,
                new com.galvivo.AuthV4.AuthV4SignInListener() {
                    @Override
                    public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);

                        JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                        try {
                            response.put("playerInfo", playerInfoJson);
                        } catch (Exception e) {
                        }

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    /**
     * Answers on the calling thread: the outer executeNative returns this string to the engine
     * directly. createResponse gets null because no SDK result object exists.
     */
    public String isAutoSignIn(final String targetObject, final JSONObject jsonParam) {
        boolean isAutoSignIn = com.galvivo.AuthV4.INSTANCE.isAutoSignIn();

        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try {
            response.put("isAutoSignIn", isAutoSignIn);
        } catch (Exception e) {
        }
        String info = response.toString();

        return info;
    }

    /**
     * Answers on the calling thread and returns the SDK boolean under the key ageGateU13.
     * Helper.executeNative reuses this method and forwards its string through callEngine.
     */
    public String getAgeGateU13(final String targetObject, final JSONObject jsonParam) {
        boolean isAdult = com.galvivo.AuthV4.INSTANCE.getAgeGateU13();

        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try {
            response.put("ageGateU13", isAdult);
        } catch (Exception e) {
        }
        String info = response.toString();

        return info;
    }

    /**
     * Returns a snapshot of the current player on the calling thread. The JSON key is
     * getPlayerInfo, not the playerInfo used in listener replies. A null player becomes an empty
     * object through playerInfoToJson.
     */
    public String getPlayerInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.PlayerInfo playerInfo = com.galvivo.AuthV4.INSTANCE.getPlayerInfo();

        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        JSONObject playerInfoJson = playerInfoToJson(playerInfo);
        try {
            response.put("getPlayerInfo", playerInfoJson);
        } catch (Exception e) {
        }
        String info = response.toString();

        return info;
    }
    /**
     * Converts playerIdList into Long ids before the SDK call. Each element must arrive as a
     * string of digits, because it is cast to String and parsed. For example, ["101","202"]
     * becomes [101L, 202L]. A failing cast or parse throws before the SDK is reached, so no reply
     * is sent.
     */
    public String getProfile(final String targetObject, final JSONObject jsonParam) {
        JSONArray playerIdListJson = jsonParam.optJSONArray("playerIdList");
        Android android = Android.INSTANCE;
        List list = android.jsonToList(playerIdListJson);
        ArrayList<Long> idList = new ArrayList<Long>();
        for (Object str : list) {
            idList.add(Long.parseLong((String) str));
        }

        com.galvivo.AuthV4.INSTANCE.getProfile(
                idList,
                new com.galvivo.AuthV4.AuthV4GetProfileListener() {
                    @Override
                    public void onAuthV4GetProfile(ResultAPI result, ArrayList<com.galvivo.AuthV4.ProfileInfo> profileInfoData) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);

                        JSONArray json = new JSONArray();
                        try {
                            // The loop and the final put share one try block. A null profile list,
                            // or a failure part-way through, leaves profileInfoList out while the
                            // rest of the response is still sent.
                            for (com.galvivo.AuthV4.ProfileInfo profileInfo : profileInfoData) {
                                JSONObject profileInfoJson = profileInfoToJson(profileInfo);
                                json.put(profileInfoJson);
                            }
                            response.put("profileInfoList", json);
                        } catch (Exception e) {
                        }

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * Shows the SDK's own sign-in screen instead of naming a provider. The reply matches signIn:
     * the result plus playerInfo.
     */
    public String showSignIn(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.showSignIn(
            new com.galvivo.AuthV4.AuthV4SignInListener() {
                @Override
                public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject response = HivePlugin.createResponse(result, jsonParam);

                    JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                    try {
                        response.put("playerInfo", playerInfoJson);
                    } catch (Exception e) {
                    }

                    String info = response.toString();
                    callEngine.callEngine(targetObject, info);
                }
            }
        );
        return "";
    }

    /**
     * currentPlayerData and conflictPlayerData are each converted to a map only when present and
     * non-empty; otherwise null goes to the SDK for that side. For example,
     * {"currentPlayerData":{}} sends null for both sides. The listener answers like signIn.
     */
    public String showConflictSelection(final String targetObject, final JSONObject jsonParam) {
        JSONObject currentPlayerDataJson = jsonParam.optJSONObject("currentPlayerData");
        JSONObject conflictPlayerDataJson = jsonParam.optJSONObject("conflictPlayerData");

        Map<String, Object> currentPlayerData = null;
        Map<String, Object> conflictPlayerData = null;
        if (currentPlayerDataJson != null && currentPlayerDataJson.length() > 0) {
            currentPlayerData = Android.INSTANCE.jsonToMap(currentPlayerDataJson);
        }
        if (conflictPlayerDataJson != null && conflictPlayerDataJson.length() > 0) {
            conflictPlayerData = Android.INSTANCE.jsonToMap(conflictPlayerDataJson);
        }

        com.galvivo.AuthV4.INSTANCE.showConflictSelection(
                currentPlayerData,
                conflictPlayerData,
                new com.galvivo.AuthV4.AuthV4SignInListener() {
                    @Override
                    public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);

                        JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                        try {
                            response.put("playerInfo", playerInfoJson);
                        } catch (Exception e) {
                        }

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    /**
     * A missing playerId becomes 0 through optLong and is still passed to the SDK. The reply
     * carries only the result.
     */
    public String showProfile(final String targetObject, final JSONObject jsonParam) {
        long playerId = jsonParam.optLong("playerId");

        com.galvivo.AuthV4.INSTANCE.showProfile(
                playerId,
                new com.galvivo.AuthV4.AuthV4ShowProfileListener() {
                    @Override
                    public void onAuthV4ShowProfile(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * No request fields are read. The reply is the bare createResponse object for the SDK result.
     */
    public String showInquiry(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.showInquiry(
                new com.galvivo.AuthV4.AuthV4ShowInquiryListener() {
                    @Override
                    public void onAuthV4ShowInquiry(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    /**
     * Same shape as showInquiry, with its own listener type. The reply carries only the result.
     */
    public String showMyInquiry(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.showMyInquiry(
                new com.galvivo.AuthV4.AuthV4ShowMyInquiryListener() {
                    @Override
                    public void onAuthV4ShowMyInquiry(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    /**
     * additionalInfo is passed on as read. When the key is absent, optString yields "", not null.
     */
    public String showChatbotInquiry(final String targetObject, final JSONObject jsonParam) {
        String additionalInfo = jsonParam.optString("additionalInfo");

        com.galvivo.AuthV4.INSTANCE.showChatbotInquiry(
                additionalInfo,
                new com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener() {
                    @Override
                    public void onAuthV4ShowChatbotInquiry(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    /**
     * No request fields are read; the engine learns only the result.
     */
    public String showTerms(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.showTerms(
                new com.galvivo.AuthV4.AuthV4ShowTermsListener() {
                    @Override
                    public void onAuthV4ShowTerms(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * Same pattern as showTerms: no fields are read, and the reply holds the result alone.
     */
    public String showAdultConfirm(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.showAdultConfirm(
                new com.galvivo.AuthV4.AuthV4AdultConfirmListener() {
                    @Override
                    public void onAuthV4AdultConfirm(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    /**
     * Resolves providerType as connect does and reports the provider's details under providerInfo.
     * A null providerInfo from the SDK becomes an empty object, because providerInfoToJson catches
     * the failure.
     */
    public String checkProvider(final String targetObject, final JSONObject jsonParam) {
        String providerTypeStr = jsonParam.optString("providerType");

        if(!"".equals(providerTypeStr) && providerTypeStr != null) {
            String capitalProviderTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if (!"".equals(capitalProviderTypeStr) && capitalProviderTypeStr != null) {
                com.galvivo.AuthV4.ProviderType providerType
                        = com.galvivo.AuthV4.ProviderType.getProviderType(capitalProviderTypeStr);
                if (providerType == null) return "";
                com.galvivo.AuthV4.INSTANCE.checkProvider(
                        providerType,
                        new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
                            @Override
                            public void onDeviceProviderInfo(ResultAPI result,
                                                             com.galvivo.AuthV4.ProviderInfo providerInfo) {
                                JSONObject response = HivePlugin.createResponse(result, jsonParam);

                                JSONObject ProviderInfoJson = providerInfoToJson(providerInfo);
                                try {
                                    response.put("providerInfo", ProviderInfoJson);
                                } catch (Exception e) {
                                }

                                String info = response.toString();
                                callEngine.callEngine(targetObject, info);
                            }
                        }
                );
            }
        }
        return "";
    }

    public String checkMaintenance(final String targetObject, final JSONObject jsonParam) {
        // optBoolean yields false when isShow is absent. The value is boxed into a Boolean here
        // and passed to the SDK as read.
        Boolean isShow = jsonParam.optBoolean("isShow");
        com.galvivo.AuthV4.INSTANCE.checkMaintenance(
                isShow,
                new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(ResultAPI result,
                                                    ArrayList<com.galvivo.AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);

                        try {
                            JSONArray json = new JSONArray();
                            // A null maintenanceInfoList makes this loop throw inside the try, so
                            // the reply goes out without AuthV4MaintenanceInfoList. checkBlacklist
                            // below checks for null first and sends an empty array instead.
                            for (com.galvivo.AuthV4.AuthV4MaintenanceInfo maintenanceInfo : maintenanceInfoList) {
                                JSONObject maintenanceInfoJson = maintenanceInfoToJson(maintenanceInfo);
                                json.put(maintenanceInfoJson);
                            }
                            response.put("AuthV4MaintenanceInfoList", json);
                        } catch (Exception e) {
                        }

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    public String checkBlacklist(final String targetObject, final JSONObject jsonParam) {
        // Shares the maintenance listener type and the AuthV4MaintenanceInfoList key with
        // checkMaintenance, so the engine can parse both replies the same way.
        boolean isShow = jsonParam.optBoolean("isShow");
        com.galvivo.AuthV4.INSTANCE.checkBlacklist(
                isShow,
                new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(ResultAPI result,
                                                    ArrayList<com.galvivo.AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);

                        try {
                            JSONArray json = new JSONArray();

                            // Because of this check, the key is present with an empty array when
                            // the SDK passes no list.
                            if (maintenanceInfoList != null) {
                                for (com.galvivo.AuthV4.AuthV4MaintenanceInfo maintenanceInfo : maintenanceInfoList) {
                                    JSONObject maintenanceInfoJson = maintenanceInfoToJson(maintenanceInfo);
                                    json.put(maintenanceInfoJson);
                                }
                            }
                            response.put("AuthV4MaintenanceInfoList", json);
                        } catch (Exception e) {
                        }

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    /**
     * Registers a listener with the SDK instead of running a one-off request. The listener keeps
     * this call's targetObject and jsonParam, so each time it runs, its reply goes to that target,
     * with providerInfo converted by providerInfoToJson.
     */
    public String setProviderChangedListener(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.setProviderChangedListener(
                new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
                    @Override
                    public void onDeviceProviderInfo(ResultAPI result, com.galvivo.AuthV4.ProviderInfo providerInfo) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        try {
                            response.put("providerInfo", providerInfoToJson(providerInfo));
                        } catch (Exception e) {
                        }

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );
        return "";
    }

    /**
     * The SDK call takes no listener, so the engine gets no reply beyond the "" return value.
     */
    public String resetAgreement(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.resetAgreement();
        return "";
    }

    /**
     * Resolves providerType like connect. The listener then reports the provider's name() and
     * providerUserIdList, an object copied entry by entry from userIdMap. For example, a map
     * {"u1"→42} becomes {"u1":42}.
     */
    public String getProviderFriendsList(final String targetObject, final JSONObject jsonParam) {
        String providerTypeStr = jsonParam.optString("providerType");

        if(!"".equals(providerTypeStr) && providerTypeStr != null) {
            String capitalProviderTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if (!"".equals(capitalProviderTypeStr) && capitalProviderTypeStr != null) {
                com.galvivo.AuthV4.ProviderType providerType
                        = com.galvivo.AuthV4.ProviderType.getProviderType(capitalProviderTypeStr);
                if (providerType == null) return "";
                com.galvivo.AuthV4.INSTANCE.getProviderFriendsList(
                        providerType,
                        new com.galvivo.AuthV4.AuthV4ProviderFriendsListener() {
                            @Override
                            public void onGetProviderFriendsList(ResultAPI result, com.galvivo.AuthV4.ProviderType providerType,
                                                                 Map<String, Long> userIdMap) {
                                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                                JSONObject json = new JSONObject();
                                try {
                                    // This providerType is the listener argument, which shadows
                                    // the one looked up above. If it or userIdMap is null, the try
                                    // stops, and fields already added stay in the response.
                                    response.put("providerType", providerType.name());
                                    for(String key : userIdMap.keySet()){
                                        json.put(key, userIdMap.get(key));
                                    }

                                    response.put("providerUserIdList", json);
                                } catch (Exception e) {
                                }

                                String info = response.toString();
                                callEngine.callEngine(targetObject, info);
                            }
                        }
                );
            }
        }
        return "";
    }

    /**
     * The reply holds only the result, unlike Helper's helperResolveConflict, which also adds
     * playerInfo.
     */
    public String resolveConflict(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.resolveConflict(
                new com.galvivo.AuthV4.AuthV4ResolveConflictListener() {
                    @Override
                    public void onAuthV4ResolveConflict(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * No request fields are read; the reply holds the result only.
     */
    public String showDeviceManagement(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.showDeviceManagement(
                new com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener() {
                    @Override
                    public void onAuthV4ShowDeviceManagement(ResultAPI result) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * Flattens PermissionViewData into contents, permissions and commons. Both arrays carry the
     * same four fields per unit, with permissionCategory sent as its getId() value.
     */
    public String requestPermissionViewData(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.requestPermissionViewData(
                new Permission.PermissionViewDataListener() {
                    @Override
                    public void onPermissionViewData(ResultAPI result, Permission.PermissionViewData data) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);

                        JSONObject json = new JSONObject();
                        // A null data leaves the data key out entirely, while the result part of
                        // the response is still sent.
                        if(data != null) {
                            try {
                                json.put("contents", data.getContents());

                                JSONArray permissions = new JSONArray();
                                // A null unit list or a null category throws inside the try.
                                // Because json is attached to response only by the last statement,
                                // any such failure drops the whole data block instead of sending
                                // half of it.
                                for (Permission.PermissionViewUnitData unit : data.getPermissions()) {
                                    JSONObject unitJson = new JSONObject();
                                    unitJson.put("contents", unit.getContents());
                                    unitJson.put("nativePermissionName", unit.getNativePermissionName());
                                    unitJson.put("permissionCategory", unit.getPermissionCategory().getId());
                                    unitJson.put("title", unit.getTitle());
                                    permissions.put(unitJson);
                                }
                                json.put("permissions", permissions);

                                JSONArray commons = new JSONArray();
                                for (Permission.PermissionViewUnitData unit : data.getCommons()) {
                                    JSONObject unitJson = new JSONObject();
                                    unitJson.put("contents", unit.getContents());
                                    unitJson.put("nativePermissionName", unit.getNativePermissionName());
                                    unitJson.put("permissionCategory", unit.getPermissionCategory().getId());
                                    unitJson.put("title", unit.getTitle());
                                    commons.put(unitJson);
                                }
                                json.put("commons", commons);
                                response.put("data", json);
                            } catch (Exception e) {
                            }
                        }

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * Fetches a login token and puts the string under loginToken next to the result.
     */
    public String getHiveTalkPlusLoginToken(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4 authV4 = com.galvivo.AuthV4.INSTANCE;
        authV4.getHiveTalkPlusLoginToken(
                new com.galvivo.AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener() {
                    @Override
                    public void onAuthV4GetHiveTalkPlusLoginToken(ResultAPI result, String hiveTalkPlusLoginToken) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);

                        try {
                            response.put("loginToken", hiveTalkPlusLoginToken);
                        } catch (Exception e) {
                        }

                        String info = response.toString();
                        callEngine.callEngine(targetObject, info);
                    }
                }
        );

        return "";
    }

    /**
     * Maps action types to the integers written into the JSON: OPEN_URL gives 1, EXIT 2, DONE 3,
     * and any other value, null included, 0. Both maintenanceInfoToJson and exButtonsToJSONArray
     * use it.
     */
    private int getAuthV4MaintenanceActionTypeInt(com.galvivo.AuthV4.AuthV4MaintenanceActionType actionType) {
        if (actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.OPEN_URL) {
            return 1;
        } else if (actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.EXIT) {
            return 2;
        } else if(actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Fields are put in order inside one try. A null providerInfo yields {}, and a null
     * providerType keeps only providerName. providerType is written as its numeric getIndex(),
     * while playerInfoToJson keys provider entries by toString().
     */
    private JSONObject providerInfoToJson(com.galvivo.AuthV4.ProviderInfo providerInfo) {
        JSONObject json = new JSONObject();
        try{
            com.galvivo.AuthV4.ProviderType providerType = providerInfo.getProviderType();
            json.put("providerName", providerInfo.getProviderName());
            json.put("providerType", providerType.getIndex());
            json.put("providerUserId", providerInfo.getProviderUserId());
            json.put("providerAppId", providerInfo.getProviderAppId());
            json.put("providerEmail", providerInfo.getProviderEmail());
        } catch(Exception e) {
        }
        return json;
    }

    /**
     * Converts one maintenance entry. action goes through getAuthV4MaintenanceActionTypeInt and
     * exButtons through exButtonsToJSONArray. A failure stops at that field and keeps the fields
     * already written.
     */
    private JSONObject maintenanceInfoToJson(com.galvivo.AuthV4.AuthV4MaintenanceInfo maintenanceInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("title", maintenanceInfo.getTitle());
            json.put("message", maintenanceInfo.getMessage());
            json.put("button", maintenanceInfo.getButton());
            json.put("action", getAuthV4MaintenanceActionTypeInt(maintenanceInfo.getAction()));
            json.put("url", maintenanceInfo.getUrl());
            json.put("remainingTime", maintenanceInfo.getRemainingTime());
            json.put("startDate", maintenanceInfo.getStartDate());
            json.put("endDate", maintenanceInfo.getEndDate());
            json.put("customerButton", maintenanceInfo.getCustomerButton());
            json.put("customerLink", maintenanceInfo.getCustomerLink());
            json.put("exButtons", exButtonsToJSONArray(maintenanceInfo.getExButtons()));
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Builds the player object used by most replies. Scalar fields come first, then
     * providerInfoData keyed by ProviderType.toString(), then customProviderInfoData keyed by
     * provider name, each value converted by providerInfoToJson. With a single try, a null
     * playerInfo gives {}, and a null provider map ends the object after the fields already set.
     */
    private JSONObject playerInfoToJson(com.galvivo.AuthV4.PlayerInfo playerInfo) {
        JSONObject json = new JSONObject();
        try{
            json.put("playerId", playerInfo.getPlayerId());
            json.put("playerName", playerInfo.getPlayerName());
            json.put("playerImageUrl", playerInfo.getPlayerImageUrl());
            json.put("playerToken", playerInfo.getPlayerToken());
            json.put("did", playerInfo.getDid());

            JSONObject providerInfoDataJson = new JSONObject();
            // The map is fetched again for each key. Each value goes through providerInfoToJson,
            // so a null entry is written as an empty object instead of breaking the loop.
            for (com.galvivo.AuthV4.ProviderType providerType : playerInfo.getProviderInfoData().keySet()) {
                JSONObject providerInfoJson
                        = providerInfoToJson(playerInfo.getProviderInfoData().get(providerType));
                providerInfoDataJson.put(providerType.toString(), providerInfoJson);
            }
            json.put("providerInfoData", providerInfoDataJson);


            JSONObject customProviderInfoDataJson = new JSONObject();
            for (String providerName : playerInfo.getCustomProviderInfoData().keySet()) {
                JSONObject providerInfoJson
                        = providerInfoToJson(playerInfo.getCustomProviderInfoData().get(providerName));
                customProviderInfoDataJson.put(providerName, providerInfoJson);
            }
            json.put("customProviderInfoData", customProviderInfoDataJson);

        } catch(Exception e) {
        }
        return json;
    }

    private JSONObject profileInfoToJson(com.galvivo.AuthV4.ProfileInfo profileInfo) {
        JSONObject json = new JSONObject();
        try{
            json.put("playerId", profileInfo.getPlayerId());
            json.put("playerName", profileInfo.getPlayerName());
            json.put("playerImageUrl", profileInfo.getPlayerImageUrl());
        } catch(Exception e) {
        }
        return json;
    }

    /**
     * Returns the provider types as enum objects in list order, or null when iteration throws, as
     * it does for a null list.
     */
    private JSONArray idpListToJSONArray(ArrayList<com.galvivo.AuthV4.ProviderType> idpList) {
        try {
            JSONArray json = new JSONArray();
            for (com.galvivo.AuthV4.ProviderType providerType : idpList) {
                json.put(providerType);
            }

            return json;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns null for a null list; otherwise returns one object per button, in order.
     */
    private JSONArray exButtonsToJSONArray(List<com.galvivo.AuthV4.AuthV4MaintenanceExtraButton> exButtons) {
        if (null == exButtons) {
            return null;
        }
        try {
            JSONArray json = new JSONArray();

            for (com.galvivo.AuthV4.AuthV4MaintenanceExtraButton exButton : exButtons) {
                JSONObject extraButtonJson = new JSONObject();
                // A failing button still gets added with whatever fields were filled in
                try {
                    extraButtonJson.put("action", getAuthV4MaintenanceActionTypeInt(exButton.getAction()));
                    // TextUtils.isEmpty treats null and "" alike, so a missing url or button label
                    // is written as "" and the key is always present on success.
                    extraButtonJson.put("url", TextUtils.isEmpty(exButton.getUrl()) ? "" : exButton.getUrl());
                    extraButtonJson.put("button", TextUtils.isEmpty(exButton.getButton()) ? "" : exButton.getButton());
                } catch (Exception e) {
                }
                json.put(extraButtonJson);
            }

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Dispatch for the outer API. isAutoSignIn, getAgeGateU13 and getPlayerInfo are answered on
     * the calling thread, before the activity check. All other names need an initialized
     * HiveActivity and run on its UI thread, with "" returned at once. A name without a branch is
     * posted and then ignored.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if("isAutoSignIn".equals(method)) {
            return isAutoSignIn(targetObject, jsonParam);
        } else if("getAgeGateU13".equals(method)) {
            return getAgeGateU13(targetObject, jsonParam);
        } else if("getPlayerInfo".equals(method)) {
            return getPlayerInfo(targetObject, jsonParam);
        }

        HiveActivity hiveActivity = HiveActivity.INSTANCE;
        // Same guard as in Helper.executeNative: without an activity, the request is logged and
        // dropped, so the engine receives neither useful return data nor a callback.
        if(hiveActivity.isActivityInitialized() == false) {
            com.galvivo.Logger logger = com.galvivo.Logger.INSTANCE;
            logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Because the work is posted to the UI thread, the SDK calls below start after
        // executeNative has already returned "". For each of these names, the engine must wait for
        // callEngine to get its answer.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("setup".equals(method)) {
                    setup(targetObject, jsonParam);
                } else if ("signIn".equals(method)) {
                    signIn(targetObject, jsonParam);
                } else if ("signInWithAuthKey".equals(method)) {
                    signInWithAuthKey(targetObject, jsonParam);
                } else if ("signOut".equals(method)) {
                    signOut(targetObject, jsonParam);
                } else if ("playerDelete".equals(method)) {
                    playerDelete(targetObject, jsonParam);
                } else if ("connect".equals(method)) {
                    connect(targetObject, jsonParam);
                } else if ("connectWithAuthKey".equals(method)) {
                    connectWithAuthKey(targetObject, jsonParam);
                } else if ("disconnect".equals(method)) {
                    disconnect(targetObject, jsonParam);
                } else if ("disconnectWithName".equals(method)) {
                    disconnectWithName(targetObject, jsonParam);
                } else if ("selectConflict".equals(method)) {
                    selectConflict(targetObject, jsonParam);
                } else if ("getProfile".equals(method)) {
                    getProfile(targetObject, jsonParam);
                } else if ("showSignIn".equals(method)) {
                    showSignIn(targetObject, jsonParam);
                } else if ("showConflictSelection".equals(method)) {
                    showConflictSelection(targetObject, jsonParam);
                } else if ("showProfile".equals(method)) {
                    showProfile(targetObject, jsonParam);
                } else if ("showInquiry".equals(method)) {
                    showInquiry(targetObject, jsonParam);
                } else if ("showMyInquiry".equals(method)) {
                    showMyInquiry(targetObject, jsonParam);
                } else if ("showChatbotInquiry".equals(method)) {
                    showChatbotInquiry(targetObject, jsonParam);
                } else if ("showTerms".equals(method)) {
                    showTerms(targetObject, jsonParam);
                } else if ("showAdultConfirm".equals(method)) {
                    showAdultConfirm(targetObject, jsonParam);
                } else if ("checkProvider".equals(method)) {
                    checkProvider(targetObject, jsonParam);
                } else if ("checkMaintenance".equals(method)) {
                    checkMaintenance(targetObject, jsonParam);
                } else if ("checkBlacklist".equals(method)) {
                    checkBlacklist(targetObject, jsonParam);
                } else if ("setProviderChangedListener".equals(method)) {
                    setProviderChangedListener(targetObject, jsonParam);
                } else if ("resetAgreement".equals(method)) {
                    // resetAgreement is the only branch here whose SDK call produces no reply at
                    // all.
                    resetAgreement(targetObject, jsonParam);
                } else if ("getProviderFriendsList".equals(method)) {
                    getProviderFriendsList(targetObject, jsonParam);
                } else if ("resolveConflict".equals(method)) {
                    resolveConflict(targetObject, jsonParam);
                } else if ("showDeviceManagement".equals(method)) {
                    showDeviceManagement(targetObject, jsonParam);
                } else if ("requestPermissionViewData".equals(method)) {
                    requestPermissionViewData(targetObject, jsonParam);
                } else if ("getHiveTalkPlusLoginToken".equals(method)) {
                    getHiveTalkPlusLoginToken(targetObject, jsonParam);
                }
            }
        });

        return "";
    }
}

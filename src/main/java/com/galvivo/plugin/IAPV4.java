/*
 * Bridges string-named calls from an engine layer to the com.galvivo.IAPV4 in-app purchase API and
 * returns results as JSON strings. executeNative picks a handler by method name. getSelectedMarket
 * and getAccountUuid run at once and return their JSON directly; every other handler is posted to
 * the recent activity's UI thread and returns an empty string. Each posted handler reads its
 * inputs from jsonParam and passes a listener to the matching IAPV4 call. That listener builds a
 * response with HivePlugin.createResponse, adds the listener's data and sends the serialized JSON
 * to targetObject through the shared ICallEngine. JSON errors while filling a response are
 * swallowed, so a response is still sent, possibly without some fields.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4.IAPV4BalanceInfoListener;
import com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener;
import com.galvivo.IAPV4.IAPV4MarketInfoListener;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4ProductInfoListener;
import com.galvivo.IAPV4.IAPV4PurchaseListener;
import com.galvivo.IAPV4.IAPV4PurchaseParam;
import com.galvivo.IAPV4.IAPV4Receipt;
import com.galvivo.IAPV4.IAPV4RestoreListener;
import com.galvivo.IAPV4.IAPV4TransactionFinishListener;
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener;
import com.galvivo.IAPV4.IAPV4Type;
import com.galvivo.ResultAPI;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPV4 {
	/**
	 * Shared sink that every asynchronous listener uses to deliver its serialized response to
	 * targetObject; set once by the constructor.
	 */
	private ICallEngine callEngine = null;
	public IAPV4(ICallEngine callEngine) {
		this.callEngine = callEngine;
	}
	 
    /**
     * Asks for the available markets and reports them under "iapV4TypeList" as enum names, not
     * ordinals. The returned empty string carries nothing; the real result arrives later through
     * callEngine.
     */
    public String marketConnect(final String targetObject, final JSONObject jsonParam)  {
        com.galvivo.IAPV4.marketConnect(new IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, ArrayList<IAPV4Type> iapV4TypeList) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	JSONArray array2 = new JSONArray();
            	try {
            		// If iapV4TypeList is null, this loop throws inside the try. The catch then
            		// leaves "iapV4TypeList" out, but the response is still sent.
            		for (IAPV4Type type:iapV4TypeList)
            			array2.put(type.name());
            		json.put("iapV4TypeList", array2);
            	} catch (Exception ignored) {
            	}

            	String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
	
    /**
     * Reads no inputs from jsonParam; it is only passed to createResponse. Each product is added
     * as its own toJSON object, and the balance from the same callback goes alongside the list.
     */
    public String getProductInfo(final String targetObject, final JSONObject jsonParam)  {
        com.galvivo.IAPV4.getProductInfo(new IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4Product> iapV4PrductList, int balance) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	JSONArray array2 = new JSONArray();
            	try {
            		for (IAPV4Product item: iapV4PrductList)
            			array2.put(item.toJSON());
            		json.put("iapV4ProductList", array2);
            		// Balance shares the try with the list loop, so a failure while adding
            		// products also drops "balance" from the response.
            		json.put("balance", balance);
            	}catch (Exception ignored) {
            	}

            	String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
    
    /**
     * Same response shape as getProductInfo ("iapV4ProductList" plus "balance") but filled from
     * the subscription product query.
     */
    public String getSubscriptionProductInfo(final String targetObject, final JSONObject jsonParam)  {
        com.galvivo.IAPV4.getSubscriptionProductInfo(new IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4Product> iapV4PrductList, int balance) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	JSONArray array2 = new JSONArray();
            	try {
            		for (IAPV4Product item: iapV4PrductList)
            			array2.put(item.toJSON());
            		json.put("iapV4ProductList", array2);
            		json.put("balance", balance);
            	} catch (Exception ignored) {
            	}
            	String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
    
    /**
     * Collects "marketPidList" from jsonParam before the call. If the key is missing or not an
     * array, or an element read fails, the exception is swallowed. The list keeps whatever was
     * read before the failure, possibly nothing, and is still passed on.
     */
    public String getMarketProductInfo(final String targetObject, final JSONObject jsonParam)  {
		ArrayList<String> marketPidList = new ArrayList<>();
		try {
			JSONArray paramArray = jsonParam.getJSONArray("marketPidList");
			for (int i = 0; i < paramArray.length(); i++)
				marketPidList.add(paramArray.getString(i));
		} catch (JSONException ignored) {
		}
        com.galvivo.IAPV4.getMarketProductInfo(marketPidList, new IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4Product> iapV4PrductList, int balance) {
            	// Output keys and failure handling match getProductInfo, so the engine can parse
            	// both callbacks the same way.
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	JSONArray array2 = new JSONArray();
            	try {
            		for (IAPV4Product item: iapV4PrductList)
            			array2.put(item.toJSON());
            		json.put("iapV4ProductList", array2);
            		json.put("balance", balance);
            	} catch (Exception ignored) {
            	}

                String res = json.toString();
                callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
    
    /**
     * Missing "marketPid" or "iapPayload" keys become empty strings through optString rather than
     * null, and are passed to the purchase call as they are.
     */
    public String purchase(final String targetObject, final JSONObject jsonParam)  {
		String marketPid = jsonParam.optString("marketPid");
		String iapPayload = jsonParam.optString("iapPayload");
        com.galvivo.IAPV4.purchase(marketPid, iapPayload, new IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI result, IAPV4Receipt iapReceipt) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	// A failed purchase can report no receipt; in that case the response carries only
            	// what createResponse produced, with no "iapV4Receipt" key.
            	if (null != iapReceipt){
                	try {
                		json.put("iapV4Receipt", iapReceipt.toJSON());
                	}catch (JSONException ignored) {
                	}
            	}

                String res = json.toString();
                callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
    
    /**
     * Changes an existing subscription: "oldMarketPid" names the product being replaced and
     * "marketPid" the new one. Missing keys become empty strings, and the receipt handling matches
     * purchase.
     */
    public String purchaseSubscriptionUpdate(final String targetObject, final JSONObject jsonParam)  {
		String marketPid = jsonParam.optString("marketPid");
		String oldMarketPid = jsonParam.optString("oldMarketPid");
		String iapPayload = jsonParam.optString("iapPayload");
        com.galvivo.IAPV4.purchaseSubscriptionUpdate(marketPid, oldMarketPid, iapPayload, new IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI result, IAPV4Receipt iapReceipt) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	if (null != iapReceipt){
                	try {
                		json.put("iapV4Receipt", iapReceipt.toJSON());
                	}catch (JSONException ignored) {
                	}
            	}

                String res = json.toString();
                callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }

    /**
     * Unlike purchase, the inputs come as a JSON string under "param", not as separate keys. That
     * string is parsed by IAPV4PurchaseParam.Builder.setFromJson before the call.
     */
    public String purchaseSubscription(final String targetObject, final JSONObject jsonParam)  {
		String param = jsonParam.optString("param");
		IAPV4PurchaseParam iapParam = new IAPV4PurchaseParam.Builder().setFromJson(param).build();
        com.galvivo.IAPV4.purchaseSubscription(iapParam, new IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI result, IAPV4Receipt iapReceipt) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	if (null != iapReceipt){
                	try {
                		json.put("iapV4Receipt", iapReceipt.toJSON());
                	}catch (JSONException ignored) {
                	}
            	}

                String res = json.toString();
                callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }

    /**
     * Sends the restored receipts under "iapv4ReceiptList", spelled with a lowercase v unlike the
     * other iapV4 keys in this class, so the engine must read exactly this key.
     */
    public String restore(final String targetObject, final JSONObject jsonParam)  {
        com.galvivo.IAPV4.restore(new IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI result, ArrayList<IAPV4Receipt> iapReceiptList) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	JSONArray receipts = new JSONArray();
            	try {
            		for (IAPV4Receipt item: iapReceiptList) {
            			// Null entries in the restored list are skipped, so the array can be
            			// shorter than the list the listener received.
            			if (null != item)
            				receipts.put(item.toJSON());
            		}

            		json.put("iapv4ReceiptList", receipts);
            	} catch (Exception ignored) {
            	}
            	String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }

    /**
     * Same output and null-skipping as restore, filled from the subscription restore call.
     */
    public String restoreSubscription(final String targetObject, final JSONObject jsonParam)  {
        com.galvivo.IAPV4.restoreSubscription(new IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI result, ArrayList<IAPV4Receipt> iapReceiptList) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	JSONArray receipts = new JSONArray();
            	try {
            		for (IAPV4Receipt item: iapReceiptList) {
	            		if (null != item)
	                		receipts.put(item.toJSON());
            		}

            		json.put("iapv4ReceiptList", receipts);
	            } catch (Exception ignored) {
	            }
            	String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            	
            }
        });
        return "";
    }
    
    /**
     * Reports completion of one transaction. The "marketPid" in the response is the value the
     * listener reports, which shadows the local read from jsonParam.
     */
    public String transactionFinish(final String targetObject, final JSONObject jsonParam)  {
		String marketPid = jsonParam.optString("marketPid");
        com.galvivo.IAPV4.transactionFinish(marketPid, new IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI result, String marketPid) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	try {
            		json.put("marketPid", marketPid);
            	} catch (JSONException ignored) {
            	}

            	String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
    
    /**
     * Builds the id list the same way as getMarketProductInfo, so a missing or malformed
     * "marketPidList" still leads to a call, possibly with an empty list.
     */
    public String transactionMultiFinish(final String targetObject, final JSONObject jsonParam)  {
		ArrayList<String> marketPidList = new ArrayList<>();
		try {
			JSONArray paramArray = jsonParam.getJSONArray("marketPidList");
			for (int i = 0; i < paramArray.length(); i++)
				marketPidList.add(paramArray.getString(i));
		} catch (JSONException ignored) {
		}
        com.galvivo.IAPV4.transactionMultiFinish(marketPidList, new IAPV4TransactionMultiFinishListener() {
            @Override
            public void onIAPV4TransactionMultiFinish(ArrayList<ResultAPI> resultList, ArrayList<String> marketPidList) {
            	// createResponse gets a null result here because there is no single outcome; the
            	// listener's per-item results go into "resultList" instead.
            	JSONObject json = HivePlugin.createResponse(null, jsonParam);
            	try {
                	JSONArray array = new JSONArray();
            		for (ResultAPI result : resultList)
            			array.put(result.toJson());
            		json.put("resultList", array);
            		JSONArray array2 = new JSONArray();
            		// Uses the id list handed to the listener, which shadows the outer list built
            		// from jsonParam.
            		for (String marketPid:marketPidList)
            			array2.put(marketPid);
            		json.put("marketPidList", array2);
            	} catch (Exception ignored) {
            	}

                String res = json.toString();
                callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
    
    /**
     * Produces the same "iapV4TypeList" response as marketConnect but from the market selection
     * call, so the engine can handle both alike.
     */
    public String showMarketSelection(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.showMarketSelection(new IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, ArrayList<IAPV4Type> iapV4TypeList) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	JSONArray array2 = new JSONArray();
            	try {
            		for (IAPV4Type type:iapV4TypeList)
            			array2.put(type.name());
            		json.put("iapV4TypeList", array2);
            	} catch (Exception ignored) {
            	}

            	String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
    
    /**
     * Puts the balance reported by the listener under "balance". A failed put leaves it out but
     * still sends the response.
     */
    public String getBalanceInfo(final String targetObject, final JSONObject jsonParam)  {
        com.galvivo.IAPV4.getBalanceInfo(new IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
        		try {
        			json.put("balance", balance);
        		} catch (JSONException ignored) {
        		}


        		String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            	
            }
        });
        return "";
    }
    
    /**
     * Same "balance" response as getBalanceInfo, taken from the listener of the showCharge call.
     */
    public String showCharge(final String targetObject, final JSONObject jsonParam)  {
        com.galvivo.IAPV4.showCharge(new IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
            	JSONObject json = HivePlugin.createResponse(result, jsonParam);
            	try {
            		json.put("balance", balance);
            	} catch (JSONException ignored) {
            	}

            	String res = json.toString();
            	callEngine.callEngine(targetObject, res);
            }
        });
        return "";
    }
    
    /**
     * Reports under "marketPid" the id the listener hands back for a promoted purchase check.
     */
    public String checkPromotePurchase(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.checkPromotePurchase(new IAPV4CheckPromotePurchaseListener() {
			@Override
			public void onIAPV4CheckPromotePurchase(ResultAPI result, String marketPid) {
				JSONObject json = HivePlugin.createResponse(result, jsonParam);
				try {
					json.put("marketPid", marketPid);
				} catch (JSONException ignored) {
				}

				String res = json.toString();
				callEngine.callEngine(targetObject, res);
			}
		});
        return "";
    }

    /**
     * Synchronous: the return value is the response itself, and targetObject is not used. When no
     * market is selected, "iapv4Type" is left out of the JSON.
     */
    public String getSelectedMarket(final String targetObject, final JSONObject jsonParam) {
        IAPV4Type type = com.galvivo.IAPV4.getSelectedMarket();
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        if (null != type) {
            try {
                json.put("iapv4Type", type.name());
            } catch (Exception ignored) {
            }
        }

        return json.toString();
    }

    /**
     * Synchronous like getSelectedMarket. "accountUuid" is added only when the call returns a
     * non-null value.
     */
    public String getAccountUuid(final String targetObject, final JSONObject jsonParam) {
        String uuid = com.galvivo.IAPV4.getAccountUuid();
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        if (null != uuid) {
            try {
                json.put("accountUuid", uuid);
            } catch (Exception ignored) {
            }
        }

        return json.toString();
    }
    
    public String showInAppMessages(final String targetObject, final JSONObject jsonParam) {
		// Uses 3 as the category when "categoryId" is absent or cannot be read as an int.
		int categoryId = jsonParam.optInt("categoryId", 3);
		// The callback is a Kotlin Function1, so the response code is delivered as a boxed
		// Integer, and invoke must return a Unit value, here null.
		com.galvivo.IAPV4.showInAppMessages(categoryId, new Function1<Integer, Unit>() {
			@Override
			public Unit invoke(Integer responseCode) {
				JSONObject json = HivePlugin.createResponse(null, jsonParam);
				try {
					json.put("responseCode", responseCode);
				} catch (JSONException ignored) {
				}

				String res = json.toString();
				callEngine.callEngine(targetObject, res);
				return null;
			}
		});
        return "";
    }
    
    /**
     * Entry point for engine calls. The two synchronous methods are matched before the activity
     * check, so they still work, and return their JSON, when no activity is available.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
    	if ("getSelectedMarket".equals(method))
			return getSelectedMarket(targetObject, jsonParam);
		if ("getAccountUuid".equals(method))
			return getAccountUuid(targetObject, jsonParam);

        // Without an initialized activity, asynchronous calls are logged as an error and dropped,
        // and no response is ever sent to targetObject.
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // The remaining calls are dispatched on the UI thread
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                
                // Return values of the handlers are discarded here; results reach the engine only
                // through callEngine. A method name matching none of these branches does nothing.
                if ("marketConnect".equals(method))
                    marketConnect(targetObject, jsonParam);
                else if ("getProductInfo".equals(method))
                	getProductInfo(targetObject, jsonParam);
                else if ("purchase".equals(method))
                	purchase(targetObject, jsonParam);
                else if ("restore".equals(method))
                	restore(targetObject, jsonParam);	
                else if ("getSubscriptionProductInfo".equals(method))
                    getSubscriptionProductInfo(targetObject, jsonParam);
                else if ("purchaseSubscriptionUpdate".equals(method))
                	purchaseSubscriptionUpdate(targetObject, jsonParam);
                else if ("purchaseSubscription".equals(method))
                	purchaseSubscription(targetObject, jsonParam);
                else if ("restoreSubscription".equals(method))
                	restoreSubscription(targetObject, jsonParam);
                else if ("getMarketProductInfo".equals(method))
                	getMarketProductInfo(targetObject, jsonParam);
                else if ("transactionFinish".equals(method))
                	transactionFinish(targetObject, jsonParam);
                else if ("transactionMultiFinish".equals(method))
                	transactionMultiFinish(targetObject, jsonParam);  
                else if ("showMarketSelection".equals(method))
                	showMarketSelection(targetObject, jsonParam);
                else if ("getBalanceInfo".equals(method))
                	getBalanceInfo(targetObject, jsonParam);
                else if ("showCharge".equals(method))
                	showCharge(targetObject, jsonParam);  
                else if ("checkPromotePurchase".equals(method))
                	checkPromotePurchase(targetObject, jsonParam); 
                else if ("showInAppMessages".equals(method))
                	showInAppMessages(targetObject, jsonParam); 
            }
        });

        // Asynchronous calls always return an empty string here because the real result is
        // delivered later by callback.
        return "";
    }
	
	
	
}

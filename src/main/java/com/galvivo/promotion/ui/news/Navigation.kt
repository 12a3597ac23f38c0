/*
 * Parses a navigation JSON object into a gift box icon url, a badge expiry in seconds and a list
 * of Menu entries read from "menu_list". Each Menu reads its scalar fields and, when present,
 * builds an Icon and a Contents object from nested objects. Fields are read with opt* calls, so
 * missing keys give empty strings, 0 or null. Only the array walk can fail: the constructor
 * declares JSONException because getJSONObject throws for an element that is not an object. Each
 * class's toString echoes its own source JSON with four-space indent.
 */
package com.galvivo.promotion.ui.news

import org.json.JSONException
import org.json.JSONObject

class Navigation @Throws(JSONException::class) constructor(private val jsonObject: JSONObject) {
    class Menu(private val jsonObject: JSONObject) {

        /**
         * Holds three strings read from the "on_light_dark", "off_light" and "off_dark" keys.
         */
        class Icon(private val jsonObject: JSONObject) {
            var onLightDark:    String = ""
            var offLight:       String = ""
            var offDark:        String = ""

            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        /**
         * Holds the "area", "link" and "accept" strings of a menu entry, each empty when its key
         * is absent.
         */
        class Contents(private val jsonObject: JSONObject) {
            var area :      String = ""
            var link :      String = ""
            var accept :    String = ""

            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        var title:                  String = ""
        var promotionType:          String = ""
        var bannerType:             String = ""
        /**
         * id, order and lastBannerUpdated fall back to 0 when their keys are absent.
         */
        var id:                     Int    = 0
        /**
         * Only stored here; menuList keeps the array's order and nothing in this class sorts by
         * this value.
         */
        var order:                  Int    = 0
        var lastBannerUpdated:      Int    = 0
        var icon:                   Icon?  = null
        var contents:               Contents? = null

        init {
            id = jsonObject.optInt("id")
            order = jsonObject.optInt("order")
            title = jsonObject.optString("title")
            promotionType = jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")
            // icon and contents stay null unless their keys hold JSON objects.
            jsonObject.optJSONObject("icon")?.let {
                icon = Icon(it)
            }
            jsonObject.optJSONObject("contents")?.let {
                contents = Contents(it)
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    var giftBoxIconUrl: String = ""
    var menuList: ArrayList<Menu> = arrayListOf()
    /**
     * 0 when "badge_expire_second" is absent.
     */
    var badgeExpireSecond: Int = 0

    init {
        giftBoxIconUrl = jsonObject.optString("gift_box_icon_url")
        badgeExpireSecond = jsonObject.optInt("badge_expire_second")
        jsonObject.optJSONArray("menu_list")?.let { array ->
            for(i in 0 until array.length()) {
                // This local shadows the jsonObject property, so the Menu gets the array element
                // and not the whole navigation object.
                val jsonObject = array.getJSONObject(i)
                val menu = Menu(jsonObject)
                menuList.add(menu)
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }

}

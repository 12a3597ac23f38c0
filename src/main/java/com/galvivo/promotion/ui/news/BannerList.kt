/*
 * Turns a JSON object into a list of Banner objects, each of which may carry one nested Badge. All
 * parsing happens once in the init blocks: the outer object reads the "banner" array and builds a
 * Banner per element, and each Banner reads its own fields and builds a Badge from its "badge"
 * object. Missing keys leave empty strings, zero numbers or a null badge, because only opt*
 * lookups are used for fields. Every toString prints the JSON the object was built from, indented
 * by four spaces.
 */
package com.galvivo.promotion.ui.news

import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {
    /**
     * Reads title, type, two date strings and two unix timestamps from one badge object; any
     * missing timestamp becomes 0L.
     */
    class Badge(private val jsonObject: JSONObject) {
        var title:      String = ""
        var type:       String = ""
        var startDate:  String = ""
        var endDate:    String = ""
        var startUnixTime:  Long = 0L
        var endUnixTime:    Long = 0L

        init {
            title = jsonObject.optString("title")
            type = jsonObject.optString("type")
            startDate = jsonObject.optString("startDate")
            endDate = jsonObject.optString("endDate")
            startUnixTime = jsonObject.optLong("start_unixtimestamp", 0L)
            endUnixTime = jsonObject.optLong("end_unixtimestamp", 0L)
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    class Banner(private val jsonObject: JSONObject) {
        var image : String = ""
        var link : String = ""
        var campaignType : String = ""
        var viewType : String = ""
        /**
         * Stays 0 when "pid" is absent.
         */
        var pid = 0

        /**
         * Example: {"start_unixtimestamp":0,"start_unixtimstamp":5} gives 5, and when neither key
         * is present the result is 0.
         */
        var startUnixTime : Long = 0L
        var endUnixTime : Long = 0L
        var badge : Badge? = null

        init {
            pid = jsonObject.optInt("pid")
            image = jsonObject.optString("image")
            link = jsonObject.optString("link")

            // a zero timestamp falls back to the "start_unixtimstamp" key
            startUnixTime = jsonObject.optLong("start_unixtimestamp", 0L).takeIf { it != 0L } ?:
                    jsonObject.optLong("start_unixtimstamp", 0L)
            // a zero end timestamp falls back to the "end_unixtimstamp" key
            endUnixTime = jsonObject.optLong("end_unixtimestamp", 0L).takeIf { it != 0L } ?:
                    jsonObject.optLong("end_unixtimstamp", 0L)
            campaignType = jsonObject.optString("type_camp")
            viewType = jsonObject.optString("view_type")

            // The badge stays null when "badge" is missing or is not a JSON object.
            jsonObject.optJSONObject("badge")?.let {
                badge = Badge(it)
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    var bannerList: ArrayList<Banner> = arrayListOf()

    init {
        // A missing "banner" array leaves bannerList empty, while a non-object element makes
        // getJSONObject throw a JSONException, so no BannerList is built at all.
        jsonObject.optJSONArray("banner")?.let { array ->
            for(i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                val banner = Banner(jsonObject)
                bannerList.add(banner)
            }
        }
    }

    override fun toString(): String {
        // Prints the source JSON, so later changes to the mutable fields do not show up here.
        return jsonObject.toString(4)
    }
}

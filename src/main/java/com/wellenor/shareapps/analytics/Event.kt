/*
 * Wraps analytics event names in a serializable type and exposes a fixed set of instances as
 * top-level constants. Each constant holds one snake_case name, and toString returns it unchanged,
 * so callers pass a constant wherever the name string is expected.
 */
package com.wellenor.shareapps.analytics

import java.io.Serializable
import kotlin.jvm.JvmField

/**
 * No equals or hashCode override exists, so two Events built from the same string compare by
 * identity; reuse the constants below instead of constructing duplicates.
 */
class Event(private val value: String) : Serializable {

    /**
     * This is the only way to read the wrapped name, since value is private; for example
     * SHARE.toString() yields "share".
     */
    override fun toString(): String {
        return value
    }

}

// EVENTS ##################################################

@JvmField val FIRST_RUN = Event("first_run")
@JvmField val ADD_PAYMENT_INFO = Event("add_payment_info")
@JvmField val ADD_TO_CART = Event("add_to_cart")
@JvmField val ADD_TO_WISHLIST = Event("add_to_wishlist")
@JvmField val APP_OPEN = Event("app_open")
@JvmField val BEGIN_CHECKOUT = Event("begin_checkout")
@JvmField val CAMPAIGN_DETAILS = Event("campaign_details")
@JvmField val ECOMMERCE_PURCHASE = Event("ecommerce_purchase")
@JvmField val GENERATE_LEAD = Event("generate_lead")
@JvmField val JOIN_GROUP = Event("join_group")
@JvmField val LEVEL_END = Event("level_end")
@JvmField val LEVEL_START = Event("level_start")
@JvmField val LEVEL_UP = Event("level_up")
@JvmField val LOGIN = Event("login")
@JvmField val POST_SCORE = Event("post_score")
@JvmField val PRESENT_OFFER = Event("present_offer")
@JvmField val PURCHASE_REFUND = Event("purchase_refund")
@JvmField val SEARCH = Event("search")
@JvmField val SELECT_CONTENT = Event("select_content")
@JvmField val SHARE = Event("share")
@JvmField val SIGN_UP = Event("sign_up")
@JvmField val SPEND_VIRTUAL_CURRENCY = Event("spend_virtual_currency")
@JvmField val TUTORIAL_BEGIN = Event("tutorial_begin")
@JvmField val TUTORIAL_COMPLETE = Event("tutorial_complete")
@JvmField val UNLOCK_ACHIEVEMENT = Event("unlock_achievement")
@JvmField val VIEW_ITEM = Event("view_item")
@JvmField val VIEW_ITEM_LIST = Event("view_item_list")
@JvmField val VIEW_SEARCH_RESULTS = Event("view_search_results")
@JvmField val EARN_VIRTUAL_CURRENCY = Event("earn_virtual_currency")
@JvmField val REMOVE_FROM_CART = Event("remove_from_cart")
@JvmField val CHECKOUT_PROGRESS = Event("checkout_progress")
/**
 * Being top-level with JvmField, each constant appears to Java as a plain static field of EventKt.
 */
@JvmField val SET_CHECKOUT_OPTION = Event("set_checkout_option")

// EVENTS ##################################################

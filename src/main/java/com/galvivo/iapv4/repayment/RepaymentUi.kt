/*
 * Draws the refunds into one vertical LinearLayout that refresh() rebuilds from scratch each time.
 * onCreate shows the items already known, then, on a main-thread scope, prepares the market and
 * runs the refresh closure. Each pay button and the start button launch closures in that same
 * scope. Start, resume, pause and activity results go to the market lifecycle closure, and the
 * scope is cancelled on a destroy that is not a recreation.
 */
package com.galvivo.iapv4.repayment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The repayment screen: each refund with its price and a button to pay it back, the customer
 * center, and the button that starts the game once everything is repaid. Back does not leave it.
 */
internal class RepaymentUi(private val repayment: Repayment, private val startGameListener: () -> Unit) : OnActivityLifecycle() {
    /**
     * With a SupervisorJob, one child that fails, such as a single repayment, does not cancel the
     * others launched here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val marketLifecycle = RepaymentRepaymentUiActivityLifecycleClosure()
    /**
     * Null before onCreate and after a final onDestroy; refresh() returns early then.
     */
    private var activity: Activity? = null
    private lateinit var list: LinearLayout

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        this.activity = activity
        list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(list)
        // The first draw uses whatever dataSource holds, which can be an empty list before the
        // market is prepared.
        refresh()
        scope.launch {
            repayment.prepareMarket()
            // Runs only after prepareMarket returns, so the market is connected and the products
            // map is filled.
            RepaymentShowOnRefreshClosure1x1(repayment).invoke(this)
        }
    }

    /** Rebuilds the screen from the refunds as they stand. */
    fun refresh() {
        val activity = activity ?: return
        // Posts the rebuild to the UI thread, so refresh() may be called from any thread.
        activity.runOnUiThread {
            list.removeAllViews()
            list.addView(TextView(activity).apply { text = "Repayment" })
            repayment.dataSource.items.forEach { item ->
                list.addView(Button(activity).apply {
                    val state = if (item.state == RepaymentState.Require) R.string.hive_repayment_require else R.string.hive_repayment_completed
                    text = "${item.title} ${item.price} ${item.currency}: ${activity.getString(state)}"
                    // A Completed item keeps its row but its button is disabled and faded.
                    enable(item.state == RepaymentState.Require)
                    setOnClickListener { scope.launch(block = RepaymentRepaymentClosure(item, repayment)) }
                })
            }
            list.addView(Button(activity).apply {
                text = "Customer center"
                setOnClickListener {
                    // An exception thrown by showInquiry is passed to
                    // RepaymentShowOnInquiryClosure1x1; the inquiry's own result is ignored.
                    runCatching {
                        AuthV4.showInquiry(object : AuthV4.AuthV4ShowInquiryListener {
                            override fun onAuthV4ShowInquiry(result: ResultAPI) = Unit
                        })
                    }.onFailure(RepaymentShowOnInquiryClosure1x1)
                }
            })
            list.addView(Button(activity).apply {
                text = "Start game"
                // isRepaid is true for an empty list, because all() of nothing is true, so the
                // non-empty check keeps Start disabled until refunds have loaded. For example, two
                // items with one still Require leave it disabled.
                enable(repayment.dataSource.items.isNotEmpty() && repayment.dataSource.isRepaid)
                setOnClickListener {
                    activity.finish()
                    scope.launch(block = RepaymentClosure1x5x1(startGameListener))
                }
            })
        }
    }

    /** A button that can't be pressed is drawn faded. */
    private fun Button.enable(enabled: Boolean) {
        isEnabled = enabled
        // Disabled buttons are drawn at 40% opacity.
        alpha = if (enabled) 1f else 0.4f
    }

    override fun onStart(activity: Activity) = marketLifecycle.onStart(activity)
    override fun onResume(activity: Activity) = marketLifecycle.onResume(activity)
    override fun onPause(activity: Activity) = marketLifecycle.onPause(activity)
    /** Like the screen's registry entry, the work ends with the screen unless it is being recreated. */
    override fun onDestroy(activity: Activity) {
        // On recreation the scope and activity reference are kept, so running work survives the
        // new activity.
        if (isRecreated) return
        scope.cancel()
        this.activity = null
    }
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        marketLifecycle.onActivityResult(activity, requestCode, resultCode, data)

    /**
     * Returning true consumes back, so the screen stays open.
     */
    override fun onBackPressed(): Boolean = true
}

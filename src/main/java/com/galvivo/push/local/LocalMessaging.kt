/*
 * Schedules local pushes as broadcast alarms aimed at LocalPushReceiver and cancels them. Each
 * push is kept as a PushResource in PushResourceHandler under its noticeID. When the object is
 * first used, every stored resource is armed again with AlarmManager. Register and unregister
 * requests are queued as Runnables, and each enqueue launches one coroutine on a single-thread
 * executor that polls one task, so the work runs off the caller's thread in FIFO order. The
 * noticeID doubles as the PendingIntent request code, which lets a later cancel find the alarm.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

internal object LocalMessaging {
    /**
     * Each offer in addRegisterQueue is paired with exactly one launched poll, so queued tasks
     * drain one per coroutine.
     */
    private val registerQueue = ConcurrentLinkedQueue<Runnable>()

    // 등록/해제 작업을 순서대로 처리하는 단일 스레드 scope
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    /**
     * Runs on whichever thread first touches the object, before that first call's own task is
     * queued.
     */
    init {
        loadConfig()
    }

    private fun loadConfig() {
        LoggerImpl.d(PushConfig.TAG, "loadConfig")

        val context = Configuration.getContext()

        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // 저장되어 있던 Local Push 를 AlarmManager 에 다시 등록해줌
        PushResourceHandler.map.values.forEach { resource ->

            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)

            // 아래 호출로 Intent 셋팅이 반드시 필요함 (LocalPush 개별 처리 for Extra push)
            val pushIntent = PushResourceHandler.putIntentExtra(intent, resource)
            // Request code noticeID plus FLAG_UPDATE_CURRENT means a repeated ID reuses one
            // PendingIntent and replaces its extras. Android S and later require a mutability
            // flag, hence FLAG_IMMUTABLE.
            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                resource.noticeID,
                pushIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )

            // dueAt is treated as wall-clock time and turned into an elapsed-realtime trigger. For
            // example, dueAt 10000 ms ahead gives elapsedRealtime() + 10000. A past dueAt is
            // clamped to 0, so the alarm fires at once.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + maxOf(0L, resource.dueAt - System.currentTimeMillis()),
                pendingIntent
            )
        }
    }

    fun registerLocalpush(localPush: Push.LocalPush) {
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "registerLocalPush start : ${localPush.noticeID}")

            val context = Configuration.getContext()
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)

            val elapsedRealtime = SystemClock.elapsedRealtime()
            val triggerAtTime = System.currentTimeMillis()
            // after is in seconds: 1.5 gives 1500 ms, and any part below a millisecond is dropped.
            val ms = (localPush.after * 1000).toLong()

            // 아래 호출로 PushResourceHandler Resource(우체통)에 기본 필요 사항을 미리 셋팅해 두어야 함
            val packageName = context.packageName
            val resource = PushResource(packageName, elapsedRealtime, triggerAtTime, ms)
            resource.data = localPush

            // The resource is stored before the alarm is set, under the same noticeID used as the
            // request code, so loadConfig can arm it again later.
            PushResourceHandler.add(context.applicationContext, resource.noticeID, resource)

            val pushIntent = PushResourceHandler.putIntentExtra(intent, resource)
            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                resource.noticeID,
                pushIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )

            val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            // From M on, setAndAllowWhileIdle lets the alarm fire during idle. Both branches add
            // ms to the same elapsedRealtime snapshot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapsedRealtime + ms,
                    pendingIntent
                )
            } else {
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapsedRealtime + ms,
                    pendingIntent
                )
            }
        }
    }

    /**
     * 등록된 Local Push 를 해제 한다.
     * @param noticeID 해제할 Local Push 의 ID
     */
    fun unRegisterLocalpush(noticeID: Int) {
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "unRegisterLocalPush start : $noticeID")

            val context = Configuration.getContext()
            // No extras are needed here, because PendingIntent matching ignores extras. The same
            // receiver and request code find the scheduled alarm.
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)

            // 알람매니저에서 알람 취소
            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                noticeID,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // 알람 등록 해제
            PushResourceHandler.remove(context, noticeID)
            // Both steps run inside one queued task, after any registration that was queued
            // earlier for this ID.
            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * 등록된 Local Push 를 해제 한다. (파라미터로 전달 받은 ArrayList)
     * @param noticeIDs 해제할 Local Push ID 목록
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // A null list returns without queuing anything. Each ID then becomes its own queued task.
        val unregisterLocalPushes = noticeIDs ?: return
        for (noticeID in unregisterLocalPushes) {
            unRegisterLocalpush(noticeID)
        }
    }

    /**
     * 등록된 Local Push 를 모두 해제 한다.
     */
    fun unRegisterAllLocalPush() {
        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")
        // Only queues work. Resources leave the map later, when each queued task runs.
        PushResourceHandler.map.values.forEach { resource ->
            unRegisterLocalpush(resource.noticeID)
        }
    }

    // handler is moved to off-main thread.
    private fun addRegisterQueue(runnable : Runnable) {
        (registerQueue as java.util.Queue<Runnable>).runCatching {
            offer(runnable)
        }
        // Each coroutine polls the queue head, not necessarily the runnable it was launched for.
        // The single-thread dispatcher keeps the overall FIFO order.
        scope.launch {
            (registerQueue as java.util.Queue<Runnable>).runCatching {
                // A failing task is only logged and does not stop later tasks.
                poll()?.run()
            }.onFailure { LoggerImpl.i(Push.TAG, "register queue task failed : $it") }
        }
    }
}

/*
 * Brings the app back through LoadingActivity after it has been fully in the background. It counts
 * started minus stopped activities. When that count reaches zero, it finishes every tracked
 * activity except MainActivity and arms isUp. The next start disarms the flag and opens
 * LoadingActivity when a tracked activity remains.
 */
package com.github.prirara.ad

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.github.prirara.LoadingActivity
import com.github.prirara.MainActivity
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MagicLifecycle  : Application.ActivityLifecycleCallbacks{
    /**
     * Started minus stopped activities, so zero means none is visible.
     */
    private var upCount = 0
    /**
     * Set only once a background cleanup has run to its end.
     */
    private var isUp = false
    private var job : Job? = null
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Every created activity is tracked until destroyed, so the stack is what the cleanup can
        // finish.
        stack.add(activity)

    }

    override fun onActivityStarted(activity: Activity) {
        upCount += 1
        job?.cancel()// 取消任务执行

        // Example: MainActivity and one other activity stop, the count drops from 2 to 0 and the
        // cleanup finishes the other. Restarting MainActivity then finds isUp set and a non-empty
        // stack, and opens LoadingActivity.
        if(isUp){
            isUp = false
            if(stack.isNotEmpty()){
                val intent = Intent(activity,LoadingActivity::class.java)
                // The intent is started from an activity context, and the flag opens it as a new
                // task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        upCount -= 1
        if(upCount == 0){
            job?.cancel()// 取消任务执行
            // On the main thread, as onActivityStarted is: a return cancels the cleanup before it
            // starts, and a started cleanup ends, isUp included, before the return is seen.
            job = GlobalScope.launch(Dispatchers.Main) {
                // Iterating a copy lets the loop remove entries from the stack without disturbing
                // the iteration.
                for(tmp in  ArrayList(stack)) {
                    // 回退到主界面
                    if(tmp !is MainActivity){
                        tmp.finish()
                        stack.remove(tmp)
                    }
                }
                isUp = true
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        // An activity finished by the cleanup is already gone from the stack, and removing an
        // absent entry does nothing.
        stack.remove(activity)
    }
    private var stack : Stack<Activity> = Stack()

}

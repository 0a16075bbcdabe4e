// Stand-in for the shadowsocks VPN core: the real tunnel is a device that cannot run here.
package com.github.shadowsocks.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract

/**
 * Asks for the VPN permission. The result is true when the user refused (the service must stay
 * off) and false when the service may start; an already granted permission gives false at once.
 */
class StartService : ActivityResultContract<Void?, Boolean>() {
    override fun createIntent(context: Context, input: Void?): Intent =
        VpnService.prepare(context) ?: Intent()

    override fun getSynchronousResult(
        context: Context,
        input: Void?,
    ): ActivityResultContract.SynchronousResult<Boolean>? =
        if (VpnService.prepare(context) == null) ActivityResultContract.SynchronousResult(false) else null

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode != Activity.RESULT_OK
}

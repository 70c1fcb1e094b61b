package elvovik.manage.pms2

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.User

class SettingActivity : BaseActivity() {
    private val user = User.instance
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pkgName = this.packageName
        // A package name containing "wanson" gets its own splash layout; every other package gets
        // the bpm one.
        if (pkgName.contains("wanson")) {
            setContentView(R.layout.activity_splash_wanson)
        } else {
            setContentView(R.layout.activity_splash_bpm)
        }
        println("BPM splash on create *******")
        scheduleSplashScreen()
    }

    override fun onResume() {
        super.onResume()
        println("BPM splash on resume *******")
    }

    override fun onDestroy() {
        // Back or a destroy during the delay cancels the pending start of Login.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun scheduleSplashScreen() {
        val splashScreenDuration = getSplashScreenDuration()
        // After 5000 ms the Login screen opens; clear-task with new-task empties the back stack,
        // so Back cannot return to this splash.
        handler.postDelayed({ // After the splash screen duration, navigate to the Login activity
            startActivity(Intent(this@SettingActivity, Login::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, splashScreenDuration)
    }

    private fun getSplashScreenDuration(): Long {
        // Return the duration of your splash screen in milliseconds
        return 5000L
    }
}

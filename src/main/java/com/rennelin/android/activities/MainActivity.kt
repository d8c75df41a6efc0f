package com.rennelin.android.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.rennelin.android.R
import com.rennelin.android.common.Util
import unnamed.BaseActivity
import unnamed.EntityModel
import unnamed.FeedFragment
import unnamed.Prefs
import unnamed.ResultModel
import unnamed.SearchFragment
import unnamed.SettingsFragment

/**
 * Hosts the search, settings and feed screens in one container, under the followers and following
 * bars.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.mainContainer, SearchFragment()).commit()
        }
        findViewById<View>(R.id.followersBar).setOnClickListener { openFollowList(true) }
        findViewById<View>(R.id.followingBar).setOnClickListener { openFollowList(false) }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.mainContainer, fragment).addToBackStack(null).commit()
    }

    fun showListFragment() {
        show(SettingsFragment())
    }

    fun openUserProfile() {
        openUserFeed(Prefs.getString(this, "userid"))
    }

    fun openUserFeed(userId: String?) {
        show(FeedFragment.newInstance(ResultModel(userId), EntityModel(userId, "user")))
    }

    fun openStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /** The signed-in user's followers or following; signed out, the sign-in screen. */
    private fun openFollowList(isFollower: Boolean) {
        if (Util.isUserLoggedOut(this)) {
            startActivity(Intent(this, LoginWithFaceBookActivity::class.java))
            return
        }
        val userId = Prefs.getString(this, "userid")
        startActivity(
            Intent(this, FollowActivity::class.java)
                .putExtra("isFollower", isFollower)
                .putExtra("userId", userId)
                .putExtra("dsUserId", userId)
                .putExtra("sessionId", Prefs.getString(this, "sessionid"))
        )
    }
}

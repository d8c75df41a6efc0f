/*
 * Search screen where typing in searchEt starts a debounced search on a Timer thread. The search
 * calls InstaProcess.searchNew and fills a list of ContactItem results. Because that work runs off
 * the UI thread, each view change goes through small helpers that run it in a Completable
 * subscribed on the main thread. App.lastSearch holds the last handled text so that a repeated
 * query is skipped. Focusing the field while logged out opens the login screen instead. The root
 * view is inflated once and reused on later onCreateView calls.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.rennelin.android.App
import com.rennelin.android.R
import com.rennelin.android.activities.LoginWithFaceBookActivity
import com.rennelin.android.activities.MainActivity
import com.rennelin.android.common.RennelinRomanEdittext
import com.rennelin.android.common.RennelinTextView
import com.rennelin.android.common.Util
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class SearchFragment : Fragment(), TextWatcher {
    private var rootView: View? = null
    private var searchAdapter: SearchAdapter? = null
    /**
     * Replaced on every text change, so only the newest Timer holds a pending search.
     */
    private var searchTimer = Timer()
    /**
     * Milliseconds to wait after the last edit before searching.
     */
    private val debounceDelay: Long = 750

    private fun updateNotFoundVisibility(page: FeedPage) {
        // subscribeOn(mainThread) runs the body on the UI thread, which lets these helpers be
        // called from the timer thread.
        Completable.create {
            // A null or empty result list shows notFoundTv; any result hides it.
            if (page.searchResults != null && page.searchResults!!.size > 0) {
                view?.findViewById<RennelinTextView>(R.id.notFoundTv)?.setVisibility(View.GONE)
            } else {
                view?.findViewById<RennelinTextView>(R.id.notFoundTv)?.setVisibility(View.VISIBLE)
            }
        }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    private fun setProgressVisibility(visibility: Int) {
        Completable.create {
            view?.findViewById<ProgressBar>(R.id.fragmentSearchPb)?.setVisibility(visibility)
        }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    private fun setTopLayoutVisibility(visibility: Int) {
        Completable.create {
            view?.findViewById<LinearLayout>(R.id.searchLl)?.setVisibility(visibility)
        }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    private fun clearSearch() {
        // The timer thread calls this when the text is empty, so the direct view changes are
        // posted to the UI thread first.
        activity?.runOnUiThread {
            // Setting empty text triggers afterTextChanged, which schedules another run; that run
            // returns early once App.lastSearch is already empty.
            view?.findViewById<RennelinRomanEdittext>(R.id.searchEt)?.setText("")
            setCloseVisibility(View.GONE)
            view?.findViewById<RennelinTextView>(R.id.notFoundTv)?.setVisibility(View.GONE)
            setProgressVisibility(View.GONE)
            setResultsVisibility(View.GONE)
            setTopLayoutVisibility(View.VISIBLE)
        }
    }

    private fun setResultsVisibility(visibility: Int) {
        Completable.create {
            view?.findViewById<RecyclerView>(R.id.searchRv)?.setVisibility(visibility)
        }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    private fun setCloseVisibility(visibility: Int) {
        Completable.create {
            view?.findViewById<ImageView>(R.id.closeIv)?.setVisibility(visibility)
        }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    /**
     * showWCF is passed straight to the adapter; the search path always passes true.
     */
    private fun showResults(items: ArrayList<ContactItem>, showWCF: Boolean) {
        Completable.create {
            searchAdapter?.setResults(items, showWCF)
            searchAdapter?.notifyDataSetChanged()
        }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Search only once typing has paused for the debounce delay
        searchTimer.cancel()
        searchTimer = Timer()
        searchTimer.schedule(object : TimerTask() {
                override fun run() {
                    // Trims characters up to and including space. For example, "  cat " becomes
                    // "cat", and nothing happens if App.lastSearch is already "cat".
                    val searchText = s.toString().trim { it <= ' ' }
                    if (searchText == App.lastSearch) {
                        return
                    }
                    if (searchText.length > 0) {
                        setTopLayoutVisibility(View.GONE)
                        setResultsVisibility(View.GONE)
                        setCloseVisibility(View.VISIBLE)
                        setProgressVisibility(View.VISIBLE)
                        // This blocks the timer thread until searchNew returns; the updates before
                        // it show the spinner, and those after use its result.
                        val result = search(searchText)
                        // searchResults!! requires the returned page to carry a non-null list.
                        showResults(result.searchResults!!, true)
                        updateNotFoundVisibility(result)
                        setProgressVisibility(View.GONE)
                        setResultsVisibility(View.VISIBLE)
                    } else {
                        clearSearch()
                    }
                    // Recorded after both branches, so clearing also stores the trimmed empty
                    // text.
                    App.lastSearch = searchText
                }
            }, debounceDelay)
    }

    /**
     * Runs synchronously on the caller's thread; afterTextChanged calls it from the Timer thread.
     */
    fun search(searchText: String): FeedPage {
        return InstaProcess.searchNew(searchText, activity)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        // Later calls return the same view, and onViewCreated attaches its listeners to it again
        // each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main, group, false)
        }
        return rootView
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The host activity must be a MainActivity for this cast.
        view.findViewById<ImageView>(R.id.settingsIv).setOnClickListener {
            (activity as MainActivity).showListFragment()
        }
        view.findViewById<ImageView>(R.id.closeIv)?.setOnClickListener {
            clearSearch()
            hideKeyboard(activity!!)
        }
        view.findViewById<RennelinRomanEdittext>(R.id.searchEt)
            .setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (Util.isUserLoggedOut(activity)) {
                    if (hasFocus) {
                        if (Util.isNetworkAvailable()) {
                            startActivity(
                                Intent(
                                    activity,
                                    LoginWithFaceBookActivity::class.java
                                )
                            )
                            view.findViewById<RennelinRomanEdittext>(R.id.searchEt)
                                .clearFocus()
                        } else {
                            view.findViewById<RennelinRomanEdittext>(R.id.searchEt)
                                .clearFocus()
                            Prefs.showSnackbar(
                                (context as Activity?)?.findViewById<View>(android.R.id.content),
                                resources
                                    .getString(R.string.check_internet)
                            )
                        }
                    }
                } else {
                    // When logged in, any focus change, gained or lost, hides topIv with an
                    // animated top-bar transition.
                    TransitionManager.beginDelayedTransition(view.findViewById<RelativeLayout>(R.id.topBar))
                    view.findViewById<ImageView>(R.id.topIv).setVisibility(View.GONE)
                }
            }
        view.findViewById<RennelinRomanEdittext>(R.id.searchEt)?.addTextChangedListener(this)
        view.findViewById<RennelinRomanEdittext>(R.id.searchEt)
            ?.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(activity!!)
                    return@setOnEditorActionListener true
                }
                false
            }
        view.findViewById<RecyclerView>(R.id.searchRv)?.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.searchRv)
            ?.setLayoutManager(linearLayoutManager)
        // The callback receives a count. Above zero shows the results and hides the top layout;
        // zero or less shows the top layout but leaves the results' visibility unchanged.
        searchAdapter =
            SearchAdapter(activity!!) { count: Int ->
                if (count > 0) {
                    setResultsVisibility(View.VISIBLE)
                    setTopLayoutVisibility(View.GONE)
                } else {
                    setTopLayoutVisibility(View.VISIBLE)
                }
            }
        view.findViewById<RecyclerView>(R.id.searchRv)
            ?.setAdapter(searchAdapter)
        searchAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // A search still waiting for its delay is dropped with the screen.
        searchTimer.cancel()
        super.onDestroy()
    }

    private fun hideKeyboard(activity: Activity) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var currentFocus = activity.currentFocus
        // With no focused view, a new unattached View is used, and its window token is null.
        if (currentFocus == null) {
            currentFocus = View(activity)
        }
        // The flags value 0 requests no special hiding behaviour.
        inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
    }
}

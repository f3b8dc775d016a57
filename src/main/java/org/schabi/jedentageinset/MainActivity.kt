/*
 * Shows the listing as a grid of cards and loads one page of posts at a time, appending each page
 * when scrolling reaches the bottom. refreshAll disposes pending loads, clears the list and
 * restarts at page 1. loadNextPage advances currentPage, and load runs getItems on the IO
 * scheduler and appends the result on the main thread. The swipe layout's refreshing flag also
 * acts as the "load in progress" guard. Tapping a card opens DetailActivity with the post link
 * under EXTRA_LINK.
 */
package org.schabi.jedentageinset

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.Coil
import coil.request.LoadRequestBuilder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class MainActivity : AppCompatActivity() {
    lateinit var loadingLayout: SwipeRefreshLayout

    val TAG = "MainActivity"

    /**
     * The adapter receives this same list object, so each change here must be followed by
     * notifyDataSetChanged.
     */
    val setItems = mutableListOf<Crawler.SetItem>()
    var currentPage = 1
    private val setAdapter = SetAdapter(this, setItems)
    /**
     * Holds the subscription of every load since the last refresh.
     */
    val disposableList = mutableListOf<Disposable>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val displayMetrics = resources.displayMetrics
        // Columns are one per 320 dp after a 10 dp margin. For example, 411 dp gives (411-10)/320
        // ≈ 1.25, so 1 column, and 1280 dp gives 3.97, so 3 columns. Anything under 330 dp falls
        // back to 1.
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        val rawColumns = (dpWidth - 10) / 320
        val columns: Int = if (rawColumns < 1) 1 else rawColumns.toInt()
        println("------------------------$columns---$dpWidth")

        // Must be assigned before refreshAll, because load sets its refreshing flag.
        loadingLayout = findViewById(R.id.refresh_sets_view)

        val layoutManager = GridLayoutManager(this, columns)

        with(findViewById<RecyclerView>(R.id.sets_recycler_view)) {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = setAdapter

            // When scrolling stops with no room left below, the next page is requested, unless a
            // page is still loading.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int
                ) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // False means the list cannot scroll further down, that is, the bottom is
                    // reached.
                    val canScrollVertically = recyclerView.canScrollVertically(1)
                    if (!canScrollVertically && !loadingLayout.isRefreshing) {
                        loadNextPage()
                    }
                }
            })
        }

        refreshAll()

        loadingLayout.setOnRefreshListener { refreshAll() }

        val jtesButton: ImageView = findViewById(R.id.jtesButton)
        jtesButton.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://jedentageinset.de"))
            startActivity(browserIntent)
        }
    }

    override fun onDestroy() {
        disposableList.forEach { disposable -> disposable.dispose() }
        super.onDestroy()
    }

    fun refreshAll() {
        // Disposing first keeps a late result from an older page from landing in the cleared list.
        disposableList.forEach { disposable -> disposable.dispose() }
        disposableList.clear()

        setItems.clear()
        setAdapter.notifyDataSetChanged()

        currentPage = 1
        load(currentPage)
    }

    fun loadNextPage() {
        // The page number is bumped before loading, and load's error path rolls it back.
        currentPage++
        load(currentPage)
    }

    fun load(page: Int) {
        // Besides showing the spinner, this blocks the scroll listener from starting another load
        // until this one ends.
        loadingLayout.isRefreshing = true

        val d = Crawler().getItems(page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                setItems.addAll(items)
                loadingLayout.isRefreshing = false

                // notify adapter
                setAdapter.notifyDataSetChanged()

            }, { err ->
                Utils.getCustomToast(this, "$err: ${err.message}", Toast.LENGTH_SHORT)
                    .show()
                err.printStackTrace()
                // Rolls back so the next bottom-scroll retries the same page. A failed page 1
                // leaves 0, and the next scroll loads 1 again.
                currentPage = page - 1
                loadingLayout.isRefreshing = false
            })

        disposableList.add(d)
    }

    private class SetAdapter(val context: Context, val setItems: List<Crawler.SetItem>) :
        RecyclerView.Adapter<SetAdapter.SetViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SetViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.set_item, parent, false)

            // Fonts are looked up once per created holder rather than on every bind.
            val titleFont: Typeface? = ResourcesCompat.getFont(parent.context, R.font.osc_light)
            val contentFont = ResourcesCompat.getFont(parent.context, R.font.ssp_regular)

            return SetViewHolder(view).apply {
                contentTextView.typeface = contentFont
                titleTextView.typeface = titleFont
            }
        }

        override fun onBindViewHolder(holder: SetViewHolder, position: Int) {
            val currentSet: Crawler.SetItem = setItems[position]
            holder.titleTextView.text = currentSet.title
            holder.contentTextView.text = currentSet.description

            val imageLoader = Coil.loader()

            val imageUrl = currentSet.imgUrl

            val imageTarget = holder.titleImage

            // Coil loads the cover into the card with a 500 ms crossfade, showing the placeholder
            // until the image arrives.
            val loadRequest = LoadRequestBuilder(imageTarget.context, imageLoader.defaults)
                .data(imageUrl)

            loadRequest.target(imageTarget)
            loadRequest.crossfade(500)
            loadRequest.placeholder(R.drawable.img_placeholder)

            imageLoader.load(loadRequest.build())

            // The listener is set again on every bind, so a recycled card opens the link of the
            // item it now shows.
            holder.setItemCardView.setOnClickListener {
                val intent = Intent(context, DetailActivity::class.java)
                intent.putExtra("EXTRA_LINK", currentSet.link)
                context.startActivity(intent)
            }
        }

        override fun getItemCount(): Int = setItems.size

        class SetViewHolder(setItem: View) : RecyclerView.ViewHolder(setItem) {
            val titleImage: ImageView = itemView.findViewById(R.id.set_tittle_image)
            val titleTextView: AppCompatTextView = itemView.findViewById(R.id.title_text_view)
            val contentTextView: AppCompatTextView = itemView.findViewById(R.id.description_text_view)
            val setItemCardView: CardView = itemView.findViewById(R.id.set_item_card_view)
        }
    }

}

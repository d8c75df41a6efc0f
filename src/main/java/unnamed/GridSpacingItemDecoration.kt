package unnamed

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(
        private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean, private val headerCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Positions before headerCount get zero offsets. With headerCount 1, adapter position 1 is
        // the first grid item.
        val position = parent.getChildAdapterPosition(view) - headerCount // item position
        if (position >= 0) {
            // Assumes every item takes exactly one span.
            val column = position % spanCount // item column

            if (includeEdge) {
                // Integer division keeps each gap at spacing. With spanCount 3 and spacing 12,
                // lefts are 12, 8, 4 and rights 4, 8, 12.
                outRect.left = spacing - column * spacing / spanCount // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount // (column + 1) * ((1f / spanCount) * spacing)

                //top items
                if (position < spanCount) { // top edge
                    outRect.top = spacing
                }
                outRect.bottom = spacing // item bottom edges
            } else {
                // Outer sides get 0. With spanCount 3 and spacing 12, lefts are 0, 4, 8 and rights
                // 8, 4, 0.
                outRect.left = column * spacing / spanCount // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing // item top
                }
            }
        } else {
            outRect.left = 0
            outRect.right = 0
            outRect.top = 0
            outRect.bottom = 0
        }
    }
}

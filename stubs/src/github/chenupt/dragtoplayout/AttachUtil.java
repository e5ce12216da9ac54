/*
 * Stand-in for DragTopLayout's AttachUtil (github.chenupt.dragtoplayout), which is not served
 * here. Written from its caller FamilyTreeFragment, which posts isRecyclerViewAttach(list) on the
 * EventBus after every scroll; ViewProfileActivity hands that Boolean to
 * DragTopLayout.setTouchMode. The other two tabs compute the same thing by hand: a list is
 * "attached" (scrolled to its top, so dragging may move the top view) when its first child's top
 * is at or below the list's top edge.
 */
package github.chenupt.dragtoplayout;

import androidx.recyclerview.widget.RecyclerView;

public final class AttachUtil {

    private AttachUtil() {
    }

    /**
     * True when the list is empty or shows its first item with that item's top at or below the
     * list's top edge.
     */
    public static boolean isRecyclerViewAttach(RecyclerView recyclerView) {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return true;
        }
        android.view.View first = recyclerView.getChildAt(0);
        return recyclerView.getChildAdapterPosition(first) <= 0
                && first.getTop() >= 0;
    }
}

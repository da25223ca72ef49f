package it.fensario.tsmed;

import android.view.View;

/** Row tap and long press of a RecyclerView, as reported by RecyclerTouchListener. */
public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}

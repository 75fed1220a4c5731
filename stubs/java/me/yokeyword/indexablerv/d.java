/* Stand-in for the indexed list library's adapter (me.yokeyword.indexablerv.d): the app's subclass makes and
 * binds the index-title and item rows; the items are grouped under the upper-case first letter of their
 * text (String.valueOf(item); "#" for any other first character, listed last) and a tap on an item row reports
 * its position in the given list and in the shown rows. */
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class d<T> {
    private final List<T> mItems = new ArrayList<>();
    /** A String is an index title, an Integer the position of an item in mItems. */
    private final List<Object> mRows = new ArrayList<>();
    private b<T> mListener;
    int mCompareMode;

    final RecyclerView.Adapter<RecyclerView.ViewHolder> mRowAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == 0 ? d.this.a(parent) : d.this.b(parent);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Object row = mRows.get(position);
            if (row instanceof String) {
                d.this.a(holder, (String) row);
                return;
            }
            final int original = (Integer) row;
            d.this.a(holder, mItems.get(original));
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) mListener.a(v, original, holder.getAdapterPosition(), mItems.get(original));
            });
        }
    };

    public abstract RecyclerView.ViewHolder a(ViewGroup parent);

    public abstract RecyclerView.ViewHolder b(ViewGroup parent);

    public abstract void a(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void a(RecyclerView.ViewHolder holder, T entity);

    public void a(List<T> datas) {
        mItems.clear();
        mItems.addAll(datas);
        sort();
    }

    public void a(b<T> listener) {
        mListener = listener;
    }

    static String index(Object item) {
        String s = String.valueOf(item).trim();
        char c = s.isEmpty() ? '#' : Character.toUpperCase(s.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /** Compare mode 0 keeps the given order inside a letter; any other mode also orders by the whole text. */
    void sort() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) order.add(i);
        Collections.sort(order, (x, y) -> {
            String ix = index(mItems.get(x)), iy = index(mItems.get(y));
            int c = ix.equals(iy) ? 0 : ix.equals("#") ? 1 : iy.equals("#") ? -1 : ix.compareTo(iy);
            return c != 0 || mCompareMode == 0 ? c : String.valueOf(mItems.get(x)).compareToIgnoreCase(String.valueOf(mItems.get(y)));
        });
        mRows.clear();
        String last = null;
        for (int i : order) {
            String s = index(mItems.get(i));
            if (!s.equals(last)) mRows.add(last = s);
            mRows.add(i);
        }
        mRowAdapter.notifyDataSetChanged();
    }

    /** The index title above shown row position. */
    String section(int position) {
        for (int i = position; i >= 0; i--)
            if (mRows.get(i) instanceof String) return (String) mRows.get(i);
        return "";
    }

    public interface b<T> {
        void a(View v, int originalPosition, int currentPosition, T entity);
    }
}

/*
 * Lists photo months as rows of a ListView. Each row has a bold month label, a photo count, a year
 * heading shown only where the year changes, and a cover thumbnail. On every onResume,
 * PhotoListReader.getPhotosGroupByDate delivers the data asynchronously; it replaces listData and
 * refreshes the inner adapter. That adapter is also the scroll listener, so cover bitmaps load
 * only for visible rows: before the first scroll-state change, while idle, or when already cached.
 * onPause empties the thumbnail cache, and tapping a row passes its year and month to
 * TimelinePhotosActivity.
 */
package com.selvarix.timelinealbum.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvarix.timelinealbum.R;
import com.selvarix.timelinealbum.logic.CompleteCallback;
import com.selvarix.timelinealbum.logic.photo.Dir;
import com.selvarix.timelinealbum.logic.photo.Photo;
import com.selvarix.timelinealbum.logic.photo.PhotoBitmapCache;
import com.selvarix.timelinealbum.logic.photo.PhotoListReader;

import java.util.ArrayList;
import java.util.List;

public class TimelineAlbumsActivity extends BaseActivity {

    /**
     * Backing list shared by the adapter and fetchData; it starts empty, so getCount returns 0
     * until the first non-empty result arrives.
     */
    private List<Dir> listData = new ArrayList<Dir>();
    private LayoutInflater inflater;
    private ListView listView;
    private Resources res;
    private MyAdapter adapter;
    private RelativeLayout pageHeader;
    /**
     * Hides both header buttons and leaves only the title; it reads pageHeader, so it must run
     * after onCreate has looked up the views.
     */
    private void setHeader()
    {
        final Button backButton = (Button)pageHeader.findViewById(R.id.button1);
        final Button rightButton = (Button)pageHeader.findViewById(R.id.button2);
        TextView title = (TextView)pageHeader.findViewById(R.id.textView1);
        backButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        title.setText(R.string.menu_tl);
    }

    private ProgressBar pbar;
    /**
     * The progress bar shows until the reader calls back. A null or empty result keeps the
     * previous listData. The scroll listener is set only once data is in place, so fillConvertView
     * never walks an empty list; later resumes just set the same adapter again.
     */
    private void fetchData()
    {
        pbar.setVisibility(View.VISIBLE);
        PhotoListReader.getInstance().getPhotosGroupByDate(this, new CompleteCallback<List<Dir>>()
        {
            @Override
            public void callback(List<Dir> obj)
            {
                if(obj!=null && obj.size()>0)
                {
                    listData = obj;
                    adapter.notifyDataSetChanged();
                    listView.setOnScrollListener(adapter);
                }
                pbar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tl);
        res = getResources();

        pageHeader = (RelativeLayout)findViewById(R.id.page_header);
        listView = (ListView)findViewById(R.id.listView1);
        pbar = (ProgressBar)findViewById(R.id.progressBar1);
        pbar.setVisibility(View.VISIBLE);
        inflater = getLayoutInflater();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The Dir comes from the row's photolisttag tag set in getView, not from position.
                // The extra is year and month appended with no separator (year 2015 and month 3
                // give "20153"). TimelinePhotosActivity rebuilds this same string from each Dir to
                // find the month, so both sides must keep one format.
                Dir dir = (Dir) view.getTag(R.string.photolisttag);
                Intent intent = new Intent(
                        TimelineAlbumsActivity.this,
                        TimelinePhotosActivity.class);
                intent.putExtra("the_month", new StringBuilder().append(dir.getYear())
                        .append(dir.getMonth()).toString());
                startActivity(intent);
            }
        });

        setHeader();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);


    }

    protected void onResume()
    {
        super.onResume();
        fetchData();
    }

    protected void onPause()
    {
        // Clearing before super drops every cached thumbnail while the screen is hidden; onResume
        // then fetches again and fillConvertView reloads covers.
        PhotoBitmapCache.getThumbPicCache().clearAll();
        super.onPause();
    }

    /**
     * Row views are looked up once per inflated row and kept in the row's menu_tl tag, which is
     * separate from the photolisttag tag holding the Dir.
     */
    private static class ViewHolder
    {
        TextView date;
        ImageView cover;
        TextView count;
        TextView year;
        View flag;
    }

    private class MyAdapter extends BaseAdapter
            implements OnScrollListener
    {
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Dir d = listData.get(position);

            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(
                        R.layout.timeline_item, null);

                holder.date = (TextView) convertView
                        .findViewById(R.id.textView1);
                holder.cover = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                holder.count = (TextView) convertView
                        .findViewById(R.id.textView2);
                holder.year = (TextView) convertView
                        .findViewById(R.id.the_year);
                // flag is the year text's parent view, so hiding it hides the whole year heading
                // block, not just the text.
                holder.flag = (View) holder.year.getParent();

                convertView.setTag(R.string.menu_tl, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.string.menu_tl);
            }

            // Every call resets the cover to a blank placeholder, so a recycled row never shows
            // the previous month's thumbnail before fillConvertView loads the right one.
            holder.cover.setImageResource(R.drawable.blank_empty);
            if (d.getPhotosSize() > 0) {
                String m = d.getMonthLocale();
                SpannableString mm = new SpannableString(m);
                // The part of the label before the first occurrence of this character is drawn at
                // double size and bold, and the exclusive end leaves the character itself plain.
                // Without it, the whole label is styled.
                int end = m.indexOf("月");
                if (end != -1) {
                    mm.setSpan(new RelativeSizeSpan(2f), 0, end,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    mm.setSpan(new StyleSpan(Typeface.BOLD), 0, end,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    mm.setSpan(new RelativeSizeSpan(2f), 0, m.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    mm.setSpan(new StyleSpan(Typeface.BOLD), 0, m.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                holder.date.setText(mm);
                holder.count.setText(new StringBuilder().append(
                        d.getPhotosSize()).append(
                        res.getString(R.string.photoscount)).toString());

                holder.year.setText(d.getYear());
                // The year heading shows only on the first row of each year: rows of 2015, 2015,
                // 2014 give visible, hidden, visible. Both branches set visibility because
                // recycled rows keep the last state.
                if (position > 0
                        && d.getYear().equals(
                        listData.get(position - 1)
                                .getYear()))
                {
                    holder.flag.setVisibility(View.GONE);
                }
                else
                    holder.flag.setVisibility(View.VISIBLE);
            }

            // Set on every call, new or recycled, so the click listener always reads the Dir the
            // row shows now.
            convertView.setTag(R.string.photolisttag, d);

            return convertView;
        }

        /**
         * isFirstRun stays true until the first scroll-state change, so the onScroll calls that
         * come with the first layout load every visible cover. After that, a cover loads only at
         * SCROLL_STATE_IDLE unless it is already cached.
         */
        private boolean isFirstRun = true;
        private int scrollState;
        private int firstVisibleItem;
        private int visibleItemCount;
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount)
        {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;

            fillConvertView(view);
        }

        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            this.scrollState = scrollState;
            isFirstRun = false;

            fillConvertView(view);
        }

        // Loads cover thumbnails of visible rows, only when idle, on first run or when cached
        private void fillConvertView(AbsListView view)
        {
            for (int i = 0; i < visibleItemCount; i++)
            {
                int position = firstVisibleItem + i;
                if (position >= 0 && position < listData.size()) {
                    // Child index i counts from the first visible row, so firstVisibleItem + i is
                    // that child's adapter position. Children without a holder tag are skipped.
                    View convertView = view.getChildAt(i);
                    ViewHolder viewHolder = (ViewHolder) convertView
                            .getTag(R.string.menu_tl);
                    if (viewHolder == null)
                        continue;

                    Photo photo = ((Dir) getItem(position)).getCover();
                    if (isFirstRun || scrollState == OnScrollListener.SCROLL_STATE_IDLE
                            || photo.isInCache()) {
                        photo.setThumbBitmapInto(viewHolder.cover);
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for AMap's place search (com.amap.api.services.poisearch), whose servers are out of reach here:
 * it knows no places and fetches nothing, so a search answers, on the main thread with code 0, from what it
 * is given: the centre of its bound, named by the query's keyword (else its category), as the one place found.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);
    }

    public static class Query {
        final String query;
        final String category;
        final String city;
        int pageSize = 20;
        int pageNum = 1;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
                // The city and paging are ignored, and without a bound nothing is found, where
                // AMap searches the query's city.
                if (bound != null) {
                    LatLonPoint c = bound.center;
                    String where = c.getLatitude() + "," + c.getLongitude();
                    String name = query.query != null && !query.query.isEmpty() ? query.query : query.category;
                    pois.add(new PoiItem(where, c, name, where));
                }
                if (listener != null) listener.onPoiSearched(new PoiResult(pois), 0);
            }
        });
    }
}

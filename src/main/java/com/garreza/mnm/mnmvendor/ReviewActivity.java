/*
 * Lists the reviews for the logged-in user. onCreate sets up a vertical list and an adapter, then
 * getReviews posts the stored id as user_id to the reviews endpoint. On a "200" status the
 * callback appends each review object to jsonObjectArrayList and notifies the adapter. The adapter
 * binds each row from that list, reading the order number and name from a nested "order" object
 * and parsing the rating. A "404" status, or a "200" with empty data, shows the no-results text.
 */
package com.garreza.mnm.mnmvendor;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garreza.mnm.mnmvendor.api.EmployeeApi;
import com.garreza.mnm.mnmvendor.api.RestApi;
import com.garreza.mnm.mnmvendor.api.models.User;
import com.garreza.mnm.mnmvendor.utils.GridSpacingItemDecoration;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class ReviewActivity extends AppCompatActivity {

    private RecyclerView rv_review_list;
    /**
     * Backing rows for the adapter; only the reviews callback fills it, and binding and counting
     * read it.
     */
    public ArrayList<JsonObject> jsonObjectArrayList = new ArrayList<>();
    private ReviewActivity.RVAdapterReview mAdapter;
    private ProgressBar pb_loading;
    private TextView tv_no_results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        getSupportActionBar().setTitle("Reviews");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        rv_review_list = (RecyclerView) findViewById(R.id.rv_review_list);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        tv_no_results = (TextView) findViewById(R.id.tv_no_results);
        // The adapter reads the outer jsonObjectArrayList directly, so it starts with zero rows.
        mAdapter = new ReviewActivity.RVAdapterReview(getApplicationContext());

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        // One span with a vertical layout means each row is the only column; the spacing value 16
        // with edges included is passed to the decoration unchanged.
        int spanCount = 1;
        int spacing = 16;
        boolean includeEdge = true;
        rv_review_list.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        rv_review_list.setLayoutManager(mLayoutManager);
        rv_review_list.setAdapter(mAdapter);

        // Runs after the adapter is attached, so the callback's notify reaches a list that is
        // already set up.
        getReviews();
    }


    private void getReviews() {

        JsonObject params = new JsonObject();
        params.addProperty("user_id", User.getUser(getApplicationContext()).get("id").getAsString());
        // Hidden before the request so it only reflects this response.
        tv_no_results.setVisibility(View.GONE);
        Call<JsonObject> call = RestApi
                .createService(EmployeeApi.class, getApplicationContext())
                .getReviews(params);

        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The spinner is hidden on any response, including a null body.
                pb_loading.setVisibility(View.GONE);
                Log.d("REVIEW", "" + response.body());
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // Status is compared as a string, so a numeric 200 or 404 in JSON also
                    // matches.
                    if ("200".equals(jsonObject.get("status").getAsString())) {
                        JsonArray jsonData = jsonObject.get("data").getAsJsonArray();
                        // Appended rather than replaced; getReviews runs once per onCreate, so the
                        // list starts empty.
                        for (JsonElement elt : jsonData) {
                            jsonObjectArrayList.add(elt.getAsJsonObject());
                        }
                        if (jsonObjectArrayList.size() == 0) {
                            tv_no_results.setVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else if ("404".equals(jsonObject.get("status").getAsString())) {
                        tv_no_results.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the no-results text stays hidden, so the screen shows only an empty
                // list.
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Binds each review JsonObject from the activity's list to one row of rv_review_list.
     */
    class RVAdapterReview extends RecyclerView.Adapter<RVAdapterReview.MyViewHolder> {

        public Context context;

        public RVAdapterReview(Context context) {
            this.context = context;
        }

        @Override
        public RVAdapterReview.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView adds the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_review_list, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Looks up the row's views once per inflated row for reuse across binds.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final RatingBar rb_review;
            private final TextView tv_name, tv_review, tv_order_no;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv_order_no = (TextView) itemView.findViewById(R.id.tv_order_no);
                tv_name = (TextView) itemView.findViewById(R.id.tv_name);
                tv_review = (TextView) itemView.findViewById(R.id.tv_review);
                rb_review = (RatingBar) itemView.findViewById(R.id.rb_review);

            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            JsonObject jsonObject = jsonObjectArrayList.get(position);
            
            // Each review must carry a nested "order" object, because order_number and name are
            // read from it and not from the review itself.
            JsonObject order = jsonObject.get("order").getAsJsonObject();
            
            holder.tv_order_no.setText(order.get("order_number").getAsString());
            holder.tv_name.setText(order.get("name").getAsString());
            holder.tv_review.setText(jsonObject.get("review").getAsString());
            // The rating is read as a string and then parsed, so both a JSON number and a quoted
            // value work; for example, "4.5" gives 4.5f.
            holder.rb_review.setRating(Float.parseFloat(jsonObject.get("rating").getAsString()));

        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, which stays at zero until the callback notifies.
            return jsonObjectArrayList.size();
        }
    }
}

/*
 * Shows the logged-in employee's passbook: onCreate sets up a vertical list with a spacing
 * decoration and an adapter, then getPassbookList posts the stored employee id to the passbook
 * endpoint asynchronously. On a "200" status the callback shows the wallet balance, appends each
 * entry object to jsonObjectArrayList and notifies the adapter, which reads that same list to bind
 * rows. The progress bar is hidden on success and on failure. The no-results text appears only
 * when a successful response leaves the list empty.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garreza.mnm.mnmvendor.api.EmployeeApi;
import com.garreza.mnm.mnmvendor.api.RestApi;
import com.garreza.mnm.mnmvendor.api.models.User;
import com.garreza.mnm.mnmvendor.utils.GridSpacingItemDecoration;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class PassbookActivity extends AppCompatActivity {

    private RecyclerView rv_passbook_list;
    /**
     * Backing rows for the adapter: only the passbook callback writes to it, and onBindViewHolder
     * and getItemCount read it, so every change must be followed by a notify call.
     */
    public ArrayList<JsonObject> jsonObjectArrayList = new ArrayList<>();
    private RVAdapterPassbook mAdapter;
    private ProgressBar pb_loading;
    private TextView tv_no_results;
    private TextView tv_wallet_money;
    /**
     * Balance from the last "200" response, shown in tv_wallet_money.
     */
    private int wallet;
    /**
     * Hidden until a response arrives, then shown even when the status is not "200".
     */
    private LinearLayout ll_wallet_desc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passbook);

        getSupportActionBar().setTitle("Passbook");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        rv_passbook_list = (RecyclerView) findViewById(R.id.rv_passbook_list);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        tv_no_results = (TextView) findViewById(R.id.tv_no_results);
        tv_wallet_money = (TextView) findViewById(R.id.tv_wallet_money);
        ll_wallet_desc = (LinearLayout) findViewById(R.id.ll_wallet_desc);
        // The adapter holds no copy of the data; it reads the outer jsonObjectArrayList, so it
        // starts with zero rows.
        mAdapter = new RVAdapterPassbook(getApplicationContext());

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        // With one span and a vertical linear layout, each row is treated as the only column, and
        // the spacing value 16 with edges included is passed to the decoration unchanged.
        int spanCount = 1;
        int spacing = 16;
        boolean includeEdge = true;
        rv_passbook_list.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        rv_passbook_list.setLayoutManager(mLayoutManager);
        rv_passbook_list.setAdapter(mAdapter);

        // The fetch is started last, after the adapter is attached, so the notify in the callback
        // reaches a list that is already set up.
        getPassbookList();
    }


    private void getPassbookList() {

        JsonObject params = new JsonObject();
        // Assumes a stored user that has an "id"; that value is sent under the key emp_id.
        params.addProperty("emp_id", User.getUser(getApplicationContext()).get("id").getAsString());
        // Reset before the request so the empty message can only come from a successful, empty
        // result.
        tv_no_results.setVisibility(View.GONE);
        Call<JsonObject> call = RestApi
                .createService(EmployeeApi.class, getApplicationContext())
                .getPassbook(params);

        // enqueue runs the request off the main thread and delivers these callbacks on the main
        // thread, where the views may be touched.
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pb_loading.setVisibility(View.GONE);
                ll_wallet_desc.setVisibility(View.VISIBLE);
                Log.d("PASSBOOK", "" + response.body());
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // Status is compared as a string, so a JSON number 200 also matches, because
                    // getAsString on a numeric primitive gives "200".
                    if ("200".equals(jsonObject.get("status").getAsString())) {
                        wallet = jsonObject.get("wallet").getAsInt();
                        JsonArray jsonData = jsonObject.get("data").getAsJsonArray();
                        // The text is the R.string.rs string followed directly by the balance; for
                        // example, a wallet of 250 shows that string and then 250.
                        tv_wallet_money.setText(getApplicationContext().getResources().getString(R.string.rs) +""+wallet);
                        // Entries are appended, not replaced. This is correct because
                        // getPassbookList runs once per onCreate, so the list is empty beforehand.
                        for (JsonElement elt : jsonData) {
                            jsonObjectArrayList.add(elt.getAsJsonObject());
                        }
                        if (jsonObjectArrayList.size() == 0) {
                            tv_no_results.setVisibility(View.VISIBLE);
                        }

                        // A full refresh, because rows were added in bulk.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure only the spinner goes away; the wallet area and the no-results text
                // stay hidden.
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Binds each JsonObject in the activity's list to one row of rv_passbook_list.
     */
    private class RVAdapterPassbook extends RecyclerView.Adapter<RVAdapterPassbook.MyViewHolder> {

        /**
         * Used only to read the R.string.rs prefix during binding.
         */
        public Context context;

        public RVAdapterPassbook(Context context) {
            this.context = context;
        }

        @Override
        public RVAdapterPassbook.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView adds the row to the parent
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_passbook_list, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Looks up the row's views once per inflated row, so binding does not search the view tree
         * again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iv_add_icon;
            private final TextView tv_remark, tv_pre_amt, tv_amount, tv_added;
            private final TextView tv_date;

            public MyViewHolder(View itemView) {
                super(itemView);
                iv_add_icon = (ImageView) itemView.findViewById(R.id.iv_add_icon);
                tv_amount = (TextView) itemView.findViewById(R.id.tv_amount);
                tv_added = (TextView) itemView.findViewById(R.id.tv_added);
                tv_remark = (TextView) itemView.findViewById(R.id.tv_remark);
                tv_date = (TextView) itemView.findViewById(R.id.tv_date);
                tv_pre_amt = (TextView) itemView.findViewById(R.id.tv_pre_amt);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            JsonObject jsonObject = jsonObjectArrayList.get(position);

            // post_time is read as yyyy-MM-dd HH:mm:ss in GMT. The output formatter keeps the
            // device's default zone, so the shown time is converted to local day, full month name,
            // year and 12-hour time with AM/PM.
            SimpleDateFormat sdfLinux = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfLinux.setTimeZone(TimeZone.getTimeZone("GMT"));//server times are in GMT
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMMM, yyyy hh:mm a");
            Date date = null;
            try {
                date = sdfLinux.parse(jsonObject.get("post_time").getAsString());
                holder.tv_date.setText(sdfDate.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A t_type of "Deduct" in any letter case gets the minus icon; every other type gets
            // the plus icon.
            if (jsonObject.get("t_type").getAsString().equalsIgnoreCase("Deduct")) {
                holder.iv_add_icon.setImageResource(R.drawable.ic_remove_circle_outline);
            } else {
                holder.iv_add_icon.setImageResource(R.drawable.ic_add_circle_outline);
            }
            // The raw t_type is also shown as the row's label.
            holder.tv_added.setText(jsonObject.get("t_type").getAsString());
            holder.tv_remark.setText(jsonObject.get("remark").getAsString());
            // amt_stamp goes to tv_pre_amt and amt goes to tv_amount, each with the R.string.rs
            // prefix and no separator.
            holder.tv_pre_amt.setText(context.getResources().getString(R.string.rs) + jsonObject.get("amt_stamp").getAsString());
            holder.tv_amount.setText(context.getResources().getString(R.string.rs) +jsonObject.get("amt").getAsString());
        }

        @Override
        public int getItemCount() {
            return jsonObjectArrayList.size();
        }
    }

    /**
     * The toolbar up arrow acts as back; any other item goes to the default handling.
     */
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
}

/*
 * Lists the signed-in employee's orders for the day after the current date in a one-column list,
 * and lets the employee record a visit remark on an order. Each onResume posts the user id and
 * tomorrow's date to getorders. A "200" reply fills mJsonObjectArrayList, which is shared with the
 * inner adapter for both the row count and binding. Rows for completed or cancelled orders have
 * their phone and address blurred. Submitting the remark dialog posts to updateorder and swaps in
 * the server's copy of that order.
 */
package com.garreza.mnm.mnmvendor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TomorrowTab extends Fragment {


    private RecyclerView rv_today;
    private ProgressBar pb_loading;
    private TextView tv_no_results;
    /**
     * Set in onAttach and used for the user lookup, for building the API service and as the
     * dialog's context.
     */
    private Context mContext;
    /**
     * One element per order, indexed by adapter position. Both the fragment and the adapter read
     * and write it, so any change must be followed by an adapter notify.
     */
    ArrayList<JsonObject> mJsonObjectArrayList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the todaytab layout, which supplies rv_today, pb_loading and tv_no_results.
        View view = inflater.inflate(R.layout.todaytab, container, false);

        rv_today = (RecyclerView) view.findViewById(R.id.rv_today);
        pb_loading = (ProgressBar) view.findViewById(R.id.pb_loading);
        tv_no_results = (TextView) view.findViewById(R.id.tv_no_results);
        // The adapter must exist before onResume runs getOrders, which notifies it; onCreateView
        // runs first in the fragment lifecycle.
        adapter = new RVadapterTodayTomorrow();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        int spanCount = 1; // 1 column
        int spacing = 16;
        boolean includeEdge = true;
        // The span count of 1 matches the single vertical column of the LinearLayoutManager.
        rv_today.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        rv_today.setLayoutManager(linearLayoutManager);
        rv_today.setAdapter(adapter);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment resumes, including after returning from ViewOrderScreen.
        getOrders();
    }

    private void getOrders() {

        // Clearing and notifying before the request means no earlier rows stay visible, and
        // adapter positions stay in range while the reply is pending.
        mJsonObjectArrayList.clear();
        adapter.notifyDataSetChanged();
        Calendar cal = Calendar.getInstance();
        // Adds one calendar day, so a run on the last day of a month carries over into the first
        // day of the next month.
        cal.add(Calendar.DATE, 1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        JsonObject object = new JsonObject();
        object.addProperty("id", User.getUser(mContext).get("id").getAsString());
        // The "type" key carries the yyyy-MM-dd date string, which selects tomorrow's orders.
        object.addProperty("type", dateFormat.format(cal.getTime()));
        Call<JsonObject> call = RestApi.createService(EmployeeApi.class, mContext).getorders(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Hidden on any response, including non-200 replies.
                pb_loading.setVisibility(View.GONE);
                JsonObject object = response.body();
                Log.d("UPDATEPROFILE", object + "");
                // Any other status, or a null body, leaves the list as cleared above and the
                // no-results label unchanged.
                if (object != null && "200".equals(object.get("status").getAsString())) {
                    JsonArray data = object.get("data").getAsJsonArray();
                    // Emptied again here, so a reply to an earlier resume's request is replaced
                    // rather than doubled.
                    mJsonObjectArrayList.clear();
                    // Every element of "data" must be a JSON object, or getAsJsonObject throws.
                    for (JsonElement jsonElement : data) {
                        mJsonObjectArrayList.add(jsonElement.getAsJsonObject());
                    }
                    // The empty label shows only while the reply has no orders.
                    if (mJsonObjectArrayList.size() == 0) {
                        tv_no_results.setVisibility(View.VISIBLE);
                    } else {
                        tv_no_results.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();

                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure only the progress bar changes, so the list stays empty from the
                // earlier clear.
                pb_loading.setVisibility(View.GONE);
            }
        });


    }

    /**
     * The lat and lng text is joined as given; for example, "12.9" and "77.6" give
     * google.streetview:cbll=12.9,77.6.
     */
    public void openMap(String lat, String lng) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + lat + "," + lng);

// Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
// Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

// Attempt to start an activity that can handle the Intent
        startActivity(mapIntent);
    }

    /**
     * Assigned in onCreateView and used by getOrders and by the holders' callbacks.
     */
    RVadapterTodayTomorrow adapter;

    /**
     * An inner class, so it reads the fragment's list directly and can call the fragment's
     * startActivity.
     */
    public class RVadapterTodayTomorrow extends RecyclerView.Adapter<RVadapterTodayTomorrow.MyViewHolder> {


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Declared final so the click listeners below keep this row's order object even after
            // the holder is rebound.
            final JsonObject jsonObject = mJsonObjectArrayList.get(position);
            // delivery_time must match "yyyy-MM-dd HH:mm:ss". It is shown as day, month name, year
            // and 12-hour time, plus the weekday name; if parsing fails, the trace is printed and
            // neither field is set.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd MMMM, yyyy hh:mm a");
                SimpleDateFormat day_format = new SimpleDateFormat("EEEE");
                Date date = formatter.parse(jsonObject.get("delivery_time").getAsString());
                holder.tv_delivery_time.setText(format.format(date));
                holder.tv_day.setText(day_format.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }


            holder.tv_title.setText(jsonObject.get("name").getAsString());
            holder.tv_mobile.setText(jsonObject.get("phone").getAsString());
            holder.tv_address.setText(jsonObject.get("address1").getAsString());
            holder.tv_order_no.setText(jsonObject.get("order_number").getAsString());
            holder.tv_view_orders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order number is read from the captured object when the click happens and
                    // passed to ViewOrderScreen.
                    String orderno = jsonObject.get("order_number").getAsString();
                    Intent i = new Intent(getContext(), ViewOrderScreen.class);
                    i.putExtra(ViewOrderScreen.ORDERNO, orderno);
                    startActivity(i);
                }
            });

            // Pack titles are joined with ", "; for example, packs titled A and B give "A, B", and
            // an empty array gives an empty description.
            JsonArray packs = jsonObject.get("packs").getAsJsonArray();
            String desc = "";
            for (JsonElement jsonElement : packs) {
                JsonObject pack = jsonElement.getAsJsonObject();
                if (desc.length() > 0)
                    desc += ", ";
                desc += pack.get("title").getAsString();
            }
            holder.tv_desc.setText(desc);
            // A JSON null remark hides the remark line; any other value is shown with a "Remark: "
            // prefix.
            if (jsonObject.get("emp_remark").isJsonNull()) {
                holder.tv_comment.setVisibility(View.GONE);
            } else {
                holder.tv_comment.setVisibility(View.VISIBLE);
                holder.tv_comment.setText("Remark: " + jsonObject.get("emp_remark").getAsString());
            }
            // The status match ignores case, so "COMPLETED" and "completed" both blur the row.
            if ("Completed".equalsIgnoreCase(jsonObject.get("status").getAsString()) || "Cancelled".equalsIgnoreCase(jsonObject.get("status").getAsString())) {
                // Software layers are used because BlurMaskFilter is not applied under hardware
                // acceleration.
                holder.tv_address.setLayerType(TextView.LAYER_TYPE_SOFTWARE,null);
                holder.tv_mobile.setLayerType(TextView.LAYER_TYPE_SOFTWARE,null);
                // The blur radius equals the text size in pixels; for example, 42px text gets a
                // 42px blur.
                float radius = holder.tv_mobile.getTextSize() ;
                float radius1 = holder.tv_address.getTextSize();
                BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                BlurMaskFilter filter1 = new BlurMaskFilter(radius1, BlurMaskFilter.Blur.NORMAL);
                holder.tv_mobile.getPaint().setMaskFilter(filter);
                holder.tv_address.getPaint().setMaskFilter(filter1);
            } else {
                // Holders are reused, so the filter must be cleared here or a row that once showed
                // a completed order would stay blurred.
                holder.tv_mobile.getPaint().setMaskFilter(null);
                holder.tv_address.getPaint().setMaskFilter(null);
            }
            // Hidden for every row; the text and listener below are still set.
            holder.btn_visit.setVisibility(View.GONE);

            // A null remark means no visit is recorded yet, so the button offers VISIT with the
            // remark dialog; otherwise it reads COMPLETED with no listener.
            if (jsonObject.get("emp_remark").isJsonNull()) {
                holder.btn_visit.setText("VISIT");
                holder.btn_visit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(mContext);
                        // Outside taps do not close the dialog, so a typed remark is not lost by a
                        // stray tap.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setContentView(R.layout.custom_visit_comment_dialog);
                        Button task_completed = (Button) dialog.findViewById(R.id.btn_task_completed);
                        final EditText et_comment = (EditText) dialog.findViewById(R.id.et_comment);

                        task_completed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty remark shows an error on the field and sends nothing.
                                if (et_comment.length() == 0) {
                                    et_comment.setError("Empty");
                                    return;
                                }
                                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                                progressDialog.setMessage("Please wait...");
                                // The progress dialog cannot be cancelled, which blocks repeat
                                // submits until the reply or failure dismisses it.
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                JsonObject object = new JsonObject();
                                object.addProperty("user_id", User.getUser(mContext).get("id").getAsString());
                                // Sends the order's "id" field, not its order_number.
                                object.addProperty("order_id", jsonObject.get("id").getAsString());
                                object.addProperty("comment", et_comment.getText().toString());
                                Call<JsonObject> call = RestApi.createService(EmployeeApi.class, mContext).updateorder(object);
                                call.enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        progressDialog.dismiss();
                                        JsonObject object = response.body();
                                        Log.d("UPDATEPROFILE", object + "");
                                        // The remark dialog closes only on status "200"; otherwise
                                        // it stays open with the typed text so the employee can
                                        // retry.
                                        if (object != null && "200".equals(object.get("status").getAsString())) {
                                            JsonObject data = object.get("data").getAsJsonObject();
                                            // Replaces the row's order with the server's updated
                                            // copy, so emp_remark is no longer null and the row
                                            // rebinds with COMPLETED instead of VISIT. The row
                                            // is looked up again, since a reload in between may
                                            // have moved or dropped it.
                                            int index = mJsonObjectArrayList.indexOf(jsonObject);
                                            // An index of -1 means the order is no longer in the
                                            // list, so the reply is not applied to any row.
                                            if (index >= 0) {
                                                mJsonObjectArrayList.set(index, data);
                                                adapter.notifyItemChanged(index);
                                            }
                                            dialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        // Only the progress dialog closes on failure, so the
                                        // remark dialog stays open for another try.
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        });
                        dialog.show();
                        // Called after show so the dialog window fills the screen width.
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });
            } else {
                holder.btn_visit.setOnClickListener(null);
                holder.btn_visit.setText("COMPLETED");
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared list directly, so each clear or fill followed by a notify keeps the
            // count consistent.
            return mJsonObjectArrayList.size();
        }

        /**
         * Looks up each row's views once when the row is inflated, so binding does not search the
         * view tree again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final Button btn_visit;
            private final TextView tv_title, tv_desc, tv_address, tv_mobile, tv_day, tv_delivery_time, tv_comment;
            private final TextView tv_order_no;
            private final TextView tv_view_orders;


            public MyViewHolder(View itemView) {
                super(itemView);
                btn_visit = (Button) itemView.findViewById(R.id.btn_visit);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                tv_desc = (TextView) itemView.findViewById(R.id.tv_desc);
                tv_address = (TextView) itemView.findViewById(R.id.tv_address);
                tv_mobile = (TextView) itemView.findViewById(R.id.tv_mobile);
                tv_day = (TextView) itemView.findViewById(R.id.tv_day);
                tv_delivery_time = (TextView) itemView.findViewById(R.id.tv_delivery_time);
                tv_comment = (TextView) itemView.findViewById(R.id.tv_comment);
                tv_order_no = (TextView) itemView.findViewById(R.id.tv_order_no);
                tv_view_orders = (TextView) itemView.findViewById(R.id.tv_view_orders);

            }

        }
    }


}

/*
 * Shows the signed-in user's orders of every type ("All") as a list of cards and lets the user
 * file a visit remark on an order. Each time the fragment resumes, getOrders empties
 * objectArrayList and posts the stored user's id to the orders endpoint. A 200 reply refills the
 * list and refreshes the inner adapter, which reads rows by position from that same list. Tapping
 * VISIT opens a dialog that posts the remark. A 200 reply to that post replaces the order's JSON
 * in the list with the server's version, so the card redraws as COMPLETED.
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
import android.view.WindowManager;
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
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AllTab extends Fragment {

    private RecyclerView rv_today;
    private ProgressBar pb_loading;
    private TextView tv_no_results;

    /**
     * Shared by getOrders, which refills it, and the adapter, which reads it by position. It is
     * also changed by the remark callback, which swaps in one updated order. Retrofit delivers
     * Android callbacks on the main thread, so every change happens on the UI thread.
     */
    ArrayList<JsonObject> objectArrayList = new ArrayList<>();
    RVadapterTodayTomorrow adapter;

    /**
     * Set in onAttach and used for the stored-user lookup, building API services and the remark
     * dialog, so getOrders needs onAttach to have run first.
     */
    private Context mContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.todaytab, container, false);

        rv_today = (RecyclerView) view.findViewById(R.id.rv_today);
        pb_loading = view.findViewById(R.id.pb_loading);
        tv_no_results = view.findViewById(R.id.tv_no_results);
        // The adapter must exist before onResume, because getOrders calls notifyDataSetChanged on
        // it straight away.
        adapter = new RVadapterTodayTomorrow();

        LinearLayoutManager layoutManagerToday = new LinearLayoutManager(getContext());
        layoutManagerToday.setOrientation(LinearLayoutManager.VERTICAL);
        rv_today.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        rv_today.setLayoutManager(layoutManagerToday);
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
        // Runs on every resume, not only the first one, so returning from ViewOrderScreen or
        // another screen reloads the list from the server.
        getOrders();
        super.onResume();
    }

    private void getOrders() {
        // Clear and notify first so the old rows are not shown while the request runs.
        objectArrayList.clear();
        adapter.notifyDataSetChanged();

        JsonObject jsonObject = new JsonObject();
        // The request is keyed by the id of the user saved at login. "type" set to "All" asks for
        // orders in every state, not a single day's orders.
        jsonObject.addProperty("id", User.getUser(mContext).get("id").getAsString());
        jsonObject.addProperty("type", "All");

        final Call<JsonObject> getorders = RestApi.createService(EmployeeApi.class, mContext).getorders(jsonObject);
        getorders.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Hidden on success and on failure alike, so the spinner disappears whatever the
                // outcome.
                pb_loading.setVisibility(View.GONE);

                JsonObject jsonResponse = response.body();

                Log.d("UPDATEPROFILE", jsonResponse + "");

                // The status is compared as the string "200". If the body is null or the status is
                // anything else, the list stays as it was emptied at the start of getOrders, and
                // the no-results text is left unchanged.
                if (jsonResponse != null && "200".equals(jsonResponse.get("status").getAsString())) {
                    JsonArray jsonArrayData = jsonResponse.get("data").getAsJsonArray();
                    // Emptied again here, so a reply to an earlier resume's request is replaced
                    // rather than doubled.
                    objectArrayList.clear();

                    // Each array element must be a JSON object. The adapter later reads name,
                    // phone, address1, order_number, delivery_time, packs, emp_remark, status and
                    // id from every one of them.
                    for (JsonElement element : jsonArrayData) {
                        objectArrayList.add(element.getAsJsonObject());
                    }

                    // The no-results text shows only while the reply has no orders.
                    if (objectArrayList.size() == 0) {
                        tv_no_results.setVisibility(View.VISIBLE);
                    } else {
                        tv_no_results.setVisibility(View.GONE);
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure only the spinner is hidden, so the list stays empty from
                // the clear done before the request.
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a street-view URI from the two coordinates as given, for example lat "1.5" and lng
     * "2.5" give "google.streetview:cbll=1.5,2.5", and hands it to the maps app.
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
     * Binds one card per entry of objectArrayList and has no data of its own. Its item count is
     * the list's size at that moment.
     */
    public class RVadapterTodayTomorrow extends RecyclerView.Adapter<RVadapterTodayTomorrow.MyViewHolder> {

        @Override
        public RVadapterTodayTomorrow.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // The JsonObject captured here is used by the click handlers below. Later the remark
            // callback finds this exact instance again with indexOf.
            final JsonObject jsonObject = objectArrayList.get(position);

            // The server's delivery_time has the form "yyyy-MM-dd HH:mm:ss". It is shown twice: as
            // day, full month name, year and 12-hour time with AM/PM, and as the full weekday
            // name. Both use the device's default locale.
            SimpleDateFormat sdfLinux = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfDate;
            SimpleDateFormat sdfDay;
            try {
                sdfDate = new SimpleDateFormat("dd MMMM, yyyy hh:mm a");
                sdfDay = new SimpleDateFormat("EEEE");
                Date date = sdfLinux.parse(jsonObject.get("delivery_time").getAsString());

                holder.tv_delivery_time.setText(sdfDate.format(date));
                holder.tv_day.setText(sdfDay.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // getAsString is called on each of these fields, so each one must be present and
            // non-null in every order.
            holder.tv_title.setText(jsonObject.get("name").getAsString());
            holder.tv_mobile.setText(jsonObject.get("phone").getAsString());
            holder.tv_address.setText(jsonObject.get("address1").getAsString());
            holder.tv_order_no.setText(jsonObject.get("order_number").getAsString());

            holder.tv_view_orders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order number is read again when the user taps and passed to
                    // ViewOrderScreen as its ORDERNO extra.
                    String orderno = jsonObject.get("order_number").getAsString();

                    Intent intent = new Intent(getContext(), ViewOrderScreen.class);
                    intent.putExtra(ViewOrderScreen.ORDERNO, orderno);
                    startActivity(intent);
                }
            });

            // Joins the pack titles with ", ". For packs [{"title":"A"},{"title":"B"}] the text is
            // "A, B", and an empty array gives "".
            JsonArray packs = jsonObject.get("packs").getAsJsonArray();

            String strPackTitle = "";
            for (JsonElement element : packs) {
                JsonObject jsonObjectPack = element.getAsJsonObject();

                if (strPackTitle.length() > 0) {
                    strPackTitle += ", ";
                }

                strPackTitle += jsonObjectPack.get("title").getAsString();
            }

            holder.tv_desc.setText(strPackTitle);

            // A JSON null remark hides the comment line. Any other value is shown with a "Remark:
            // " prefix.
            if (jsonObject.get("emp_remark").isJsonNull()) {
                holder.tv_comment.setVisibility(View.GONE);
            } else {
                holder.tv_comment.setVisibility(View.VISIBLE);
                holder.tv_comment.setText("Remark: " + jsonObject.get("emp_remark").getAsString());
            }

            // The status is matched ignoring case, so "completed" and "CANCELLED" also blur the
            // phone and address.
            if ("Completed".equalsIgnoreCase(jsonObject.get("status").getAsString())
                    || "Cancelled".equalsIgnoreCase(jsonObject.get("status").getAsString())) {

                // BlurMaskFilter is not drawn under hardware acceleration, so these two views
                // switch to a software layer before the filter is applied.
                holder.tv_address.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                holder.tv_mobile.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


                // The blur radius equals each view's text size in pixels, so the blur grows with
                // the font. A 42 px text gets a 42 px radius, which is wide enough to make the
                // text unreadable.
                float radius = holder.tv_mobile.getTextSize();
                float radius1 = holder.tv_address.getTextSize();

                BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                BlurMaskFilter filter1 = new BlurMaskFilter(radius1, BlurMaskFilter.Blur.NORMAL);
// Now set this filter to paint

                holder.tv_mobile.getPaint().setMaskFilter(filter);
                holder.tv_address.getPaint().setMaskFilter(filter1);


            } else {
                // Rows are recycled, so the filter is cleared explicitly. Without this, a view
                // that last showed a completed order would stay blurred for an open one.
                holder.tv_mobile.getPaint().setMaskFilter(null);
                holder.tv_address.getPaint().setMaskFilter(null);
            }

            // Whether the remark is null decides the button's mode: no remark means the order can
            // still be visited, while an existing remark marks it done.
            if (jsonObject.get("emp_remark").isJsonNull()) {
                holder.btn_visit.setText("VISIT");
                holder.btn_visit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog cannot be closed by touching outside it. It closes only after
                        // a 200 reply to the update.
                        final Dialog dialog = new Dialog(mContext);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setContentView(R.layout.custom_visit_comment_dialog);

                        Button btn_task_completed = (Button) dialog.findViewById(R.id.btn_task_completed);
                        final EditText et_comment = (EditText) dialog.findViewById(R.id.et_comment);

                        btn_task_completed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An empty comment is refused with an inline error, and no request
                                // is sent.
                                if (et_comment.length() == 0) {
                                    et_comment.setError("Empty");
                                } else {
                                    // The progress dialog cannot be cancelled, so the user cannot
                                    // tap submit again while the update is in flight.
                                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                                    progressDialog.setMessage("Please wait...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();


                                    // The update carries the stored user's id, this order's "id"
                                    // field (not its order_number) and the typed comment.
                                    JsonObject jsonObjectParam = new JsonObject();
                                    jsonObjectParam.addProperty("user_id", User.getUser(mContext).get("id").getAsString());
                                    jsonObjectParam.addProperty("order_id", jsonObject.get("id").getAsString());
                                    jsonObjectParam.addProperty("comment", et_comment.getText().toString());

                                    final Call<JsonObject> calltaskcompleted = RestApi.createService(EmployeeApi.class, mContext).updateorder(jsonObjectParam);
                                    calltaskcompleted.enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                            progressDialog.dismiss();

                                            JsonObject jsonResponse = response.body();

                                            Log.d("UPDATEPROFILE", jsonResponse + "");

                                            // If the body is null or the status is not 200, only
                                            // the progress dialog closes. The remark dialog stays
                                            // open with its text, so the user can submit again.
                                            if (jsonResponse != null && "200".equals(jsonResponse.get("status").getAsString())) {
                                                JsonObject jsonData = jsonResponse.get("data").getAsJsonObject();

                                                // Replaces the row with the server's updated order,
                                                // looked up again since the list may have been
                                                // reloaded while the request was in flight.
                                                int index = objectArrayList.indexOf(jsonObject);
                                                if (index >= 0) {
                                                    objectArrayList.set(index, jsonData);

                                                    adapter.notifyItemChanged(index);
                                                }
                                                // Dismissed after the list update. The replacement
                                                // data has a non-null emp_remark, so the rebound
                                                // card shows COMPLETED.
                                                dialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });

                        dialog.show();
                        // The layout is set after show(), so the window exists at that point. The
                        // dialog fills the screen width and takes the height of its content.
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                });

            } else {
                // The listener is cleared because a recycled holder may still carry a VISIT
                // listener from an earlier order.
                holder.btn_visit.setOnClickListener(null);
                holder.btn_visit.setText("COMPLETED");
            }
        }

        @Override
        public int getItemCount() {
            return objectArrayList.size();
        }

        /**
         * Looks up each card view once, when the holder is created, so binding does not repeat
         * findViewById for every row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            private final Button btn_visit;
            private final TextView tv_title, tv_desc, tv_address, tv_mobile, tv_day, tv_delivery_time, tv_comment, tv_order_no, tv_view_orders;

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

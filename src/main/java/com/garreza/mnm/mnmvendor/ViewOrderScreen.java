/*
 * Shows one order's details to the signed-in employee and lets them move it through its visit
 * steps. onCreate binds the views and the package list adapter, then getPackages asks the server
 * for the order using the current user's id and the order number from the launching intent. The
 * reply fills the header views, decides from the order's status and emp_status which action the
 * single button offers, and copies the order's packs into listPackages, which the nested adapter
 * renders. Each action posts a status or completion update and, on a 200 reply, calls getPackages
 * again, so the screen is rebuilt from the server's new state rather than patched locally.
 */
package com.garreza.mnm.mnmvendor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garreza.mnm.mnmvendor.api.EmployeeApi;
import com.garreza.mnm.mnmvendor.api.RestApi;
import com.garreza.mnm.mnmvendor.api.models.User;
import com.garreza.mnm.mnmvendor.utils.GridSpacingItemDecoration;
import com.garreza.mnm.mnmvendor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * State is shared through these fields: view references bound once in onCreate, the order number
 * from the intent, and listPackages, which getPackages refills and the adapter reads.
 */
public class ViewOrderScreen extends AppCompatActivity {

    private RecyclerView rv_package;
    /**
     * Both spinners are hidden together, in onResponse and in onFailure, so neither outlives the
     * fetch.
     */
    private ProgressBar pb_loading_view_order, pb_loading_view_order_1;
    private TextView tv_title, tv_order_no, tv_desc, tv_address, tv_mobile, tv_delivery_time, tv_comment,
            tv_packges_total, tv_price, tv_get_direction, tv_day;
    private Button btn_visit;
    private LinearLayout ll_no_packages;
    /**
     * onResponse makes this header block visible whatever status the reply carries; onFailure
     * leaves it as it was.
     */
    private RelativeLayout rl_order_no;
    /**
     * Taken from the ORDERNO extra in onCreate and sent as order_no on every fetch, including the
     * refreshes after each status change.
     */
    private String orderno;

    /**
     * Backing list for the adapter: getPackages clears it before each request and appends every
     * order's packs on success, so a refresh replaces the rows instead of adding to them.
     */
    private ArrayList<JsonObject> listPackages = new ArrayList<>();
    private String TAG = ViewOrderScreen.class.getSimpleName();

    /**
     * Keys for intent extras that callers put under these names; of these, only ORDERNO is read by
     * this class.
     */
    public static String NAME = "name";
    public static String MOBILE = "mobile";
    public static String ADDRESS = "address";
    public static String ORDERNO = "orderno";
    public static String REMARK = "remark";
    public static final String DELIVERY_TIME = "time";

    private String name;
    private String mobile;
    private String address, delivery_time;
    private String remark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order_screen);
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setTitle("Orders Detail");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getStringExtra gives null when the caller did not pass ORDERNO.
        orderno = getIntent().getStringExtra(ORDERNO);
        Log.d("DELIVERTIME", ""+orderno);

        rv_package = (RecyclerView) findViewById(R.id.rv_package);
        pb_loading_view_order = (ProgressBar) findViewById(R.id.pb_loading_view_order);
        pb_loading_view_order_1 = (ProgressBar) findViewById(R.id.pb_loading_view_order_1);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_desc = (TextView) findViewById(R.id.tv_desc);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        tv_day = (TextView)findViewById(R.id.tv_day);
        tv_delivery_time = (TextView) findViewById(R.id.tv_delivery_time);
        tv_comment = (TextView) findViewById(R.id.tv_comment);
        tv_packges_total = (TextView) findViewById(R.id.tv_packges_total);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_get_direction = (TextView) findViewById(R.id.tv_get_direction);
        btn_visit = (Button) findViewById(R.id.btn_visit);
        ll_no_packages = (LinearLayout) findViewById(R.id.ll_no_packages);
        rl_order_no = (RelativeLayout) findViewById(R.id.rl_order_no);

        // The adapter must exist before getPackages runs, because getPackages calls
        // notifyDataSetChanged on it before the request is even sent.
        rvAdapterViewOrder = new RVAdapterViewOrder();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_package.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        rv_package.setLayoutManager(linearLayoutManager);
        rv_package.setAdapter(rvAdapterViewOrder);

        // The fetch starts only after every view and the adapter are bound, because its callbacks
        // write straight into them.
        getPackages();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;
        // The home item acts like the system back button; any other item falls through to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    /**
     * Fetches the order for orderno and rebuilds the whole screen from the reply; it runs from
     * onCreate and again after each accepted status or completion update.
     */
    private void getPackages() {
        // Clearing and notifying first empties the visible list while the reload is in flight and
        // keeps the reply's rows from being appended to stale ones.
        listPackages.clear();
        rvAdapterViewOrder.notifyDataSetChanged();

        JsonObject jsonObjectParam = new JsonObject();
        // Both the employee id, read from the stored user object, and the order number go into the
        // request body.
        jsonObjectParam.addProperty("id", User.getUser(getApplicationContext()).get("id").getAsString());
        jsonObjectParam.addProperty("order_no", orderno);
        Log.d(TAG, "getPackages: " + jsonObjectParam.toString());

        final Call<JsonObject> call = RestApi.createService(EmployeeApi.class, getApplicationContext()).getPackages(jsonObjectParam);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so the views can be updated directly here.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Whatever the reply holds, the loading indicators go and the header appears; the
                // directions link is hidden here and shown again below only for an order waiting
                // to start its job, so it cannot linger after a state change.
                pb_loading_view_order_1.setVisibility(View.GONE);
                pb_loading_view_order.setVisibility(View.GONE);
                rl_order_no.setVisibility(View.VISIBLE);
                tv_get_direction.setVisibility(View.GONE);

                final JsonObject jsonObject = response.body();
                Log.d("PACKAGES", "" + jsonObject);
                // The status is compared as a string, so a numeric 200 and a string "200" both
                // pass; a null body, which Retrofit gives for a non-2xx HTTP response, or any
                // other status leaves the header visible but unfilled.
                if (jsonObject != null && "200".equals(jsonObject.get("status").getAsString())) {
                    JsonArray jsonArray = jsonObject.get("data").getAsJsonArray();
                    // Each element of data is treated as an order; if several arrive, the header
                    // views end up showing the last one, while packs from all of them are appended
                    // to listPackages.
                    for (int i = 0; i < jsonArray.size(); i++) {
                        final JsonObject order = jsonArray.get(i).getAsJsonObject();

                        // The server's delivery_time is expected in this pattern and is parsed in
                        // the device's default time zone.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        try {
                            // The first formatter gives day, full month name, year and 12-hour
                            // time with an AM/PM marker, and EEEE gives the full weekday name; on
                            // a ParseException both texts keep whatever they showed before.
                            SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("dd MMMM, yyyy hh:mm a");
                            SimpleDateFormat simpleDateFormatDay = new SimpleDateFormat("EEEE");
                            Date date = simpleDateFormat.parse(order.get("delivery_time").getAsString());
                            tv_delivery_time.setText(simpleDateFormatDate.format(date));
                            tv_day.setText(simpleDateFormatDay.format(date));

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        tv_title.setText(order.get("name").getAsString());
                        tv_order_no.setText("Order No." + order.get("order_number").getAsString());
                        // The address is built in order, skipping JSON-null parts: address1 "A1",
                        // location "L" and pincode "P" give "A1, L - P", and a null location gives
                        // "A1 - P".
                        String address = order.get("address1").getAsString();

                        // isJsonNull is checked first because Gson's getAsString throws on a
                        // JsonNull value.
                        if (!order.get("location").isJsonNull()) {
                            address = address + ", " + order.get("location").getAsString();
                        }

                        if (!order.get("pincode").isJsonNull()) {
                            address = address + " - " + order.get("pincode").getAsString();
                        }

                        tv_address.setText(address);
                        tv_mobile.setText(order.get("phone").getAsString());


                        // A remark that is present is shown; a JSON-null remark hides the comment
                        // view.
                        if (!order.get("remark").isJsonNull()) {
                            tv_comment.setText(order.get("remark").getAsString());
                        }else {
                            tv_comment.setVisibility(View.GONE);
                        }

                        // Closed orders show the customer's contact details blurred
                        if ("Completed".equalsIgnoreCase(order.get("status").getAsString()) ||
                                "Cancelled".equalsIgnoreCase(order.get("status").getAsString())) {
                            // BlurMaskFilter is not drawn on hardware-accelerated layers, so both
                            // views switch to software rendering before the filter is applied.
                            tv_address.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            tv_mobile.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            // Using the text size in pixels as the blur radius spreads each glyph
                            // over roughly a line's height, which makes the text unreadable while
                            // keeping its layout.
                            float radius = tv_mobile.getTextSize();
                            float radius1 = tv_address.getTextSize();
                            BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                            BlurMaskFilter filter1 = new BlurMaskFilter(radius1, BlurMaskFilter.Blur.NORMAL);
                            tv_mobile.getPaint().setMaskFilter(filter);
                            tv_address.getPaint().setMaskFilter(filter1);
                        } else {
                            // The TextViews and their paints persist between refreshes, so the
                            // filter is removed explicitly for orders that are not closed.
                            tv_mobile.getPaint().setMaskFilter(null);
                            tv_address.getPaint().setMaskFilter(null);
                        }

                        // The price is shown as the R.string.rs prefix followed by the order's
                        // price string.
                        tv_price.setText(getApplicationContext().getResources().getString(R.string.rs) +
                                order.get("price").getAsString());
                        String title;
                        String status;

                        // The button follows a small state table: status Assigned with emp_status
                        // Not Started shows START JOURNEY and sends Start; Assigned with Start
                        // shows START JOB and sends Stop; Assigned with Stop shows END JOB; every
                        // other combination shows COMPLETED with no action.
                        if ("Assigned".equalsIgnoreCase(order.get("status").getAsString()) &&
                                ("Not Started".equalsIgnoreCase(order.get("emp_status").getAsString()) ||
                                        "Start".equalsIgnoreCase(order.get("emp_status").getAsString()))) {
                            title = "START JOURNEY";
                            status = "Start";
                            // Once the journey has been started, the next step is starting the
                            // job, which the server records as Stop.
                            if ("Start".equalsIgnoreCase(order.get("emp_status").getAsString())) {
                                title = "START JOB";
                                status = "Stop";
                            }
                            btn_visit.setText(title);
                            // Title and status are copied into final locals so the listener below
                            // captures the values chosen for this reply.
                            final String finalTitle = title;
                            final String finalStatus = status;
                            // The directions link is offered only while the employee is on the
                            // way, between starting the journey and starting the job.
                            if ("START JOB".equalsIgnoreCase(finalTitle)) {
                                tv_get_direction.setVisibility(View.VISIBLE);
                                tv_get_direction.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openMap(order.get("lat").getAsString(), order.get("lng").getAsString());
                                    }
                                });
                            }
                            // Each refresh replaces this listener, so a tap always acts on the
                            // state from the latest reply.
                            btn_visit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(ViewOrderScreen.this);
                                    alert.setCancelable(false);
                                    // The title is lowercased into the question, for example "Are
                                    // you sure to start job?".
                                    alert.setMessage("Are you sure to " + finalTitle.toLowerCase() + "?");
                                    alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The non-cancelable progress dialog blocks further
                                            // taps until the update reply or failure arrives.
                                            final ProgressDialog progressDialog = new ProgressDialog(ViewOrderScreen.this);
                                            progressDialog.setMessage("Please wait...");
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();

                                            JsonObject jsonObjectParam = new JsonObject();
                                            jsonObjectParam.addProperty("emp_id", User.getUser(getApplicationContext()).get("id").getAsString());
                                            jsonObjectParam.addProperty("order_id", order.get("id").getAsString());
                                            // The status sent is the one fixed when the button was
                                            // bound, Start or Stop.
                                            jsonObjectParam.addProperty("status", finalStatus);

                                            final Call<JsonObject> call = RestApi.createService(EmployeeApi.class, getApplicationContext()).updatestatus(jsonObjectParam);
                                            call.enqueue(new Callback<JsonObject>() {
                                                @Override
                                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                    // The dismiss comes first so the progress dialog
                                                    // closes whatever the reply holds.
                                                    progressDialog.dismiss();
                                                    JsonObject jsonObject = response.body();
                                                    Log.d("GETCATEGORIEDATA", "" + jsonObject);
                                                    if (jsonObject != null && "200".equals(jsonObject.get("status").getAsString())) {
                                                        // Navigation to the customer opens only after the
                                                        // server has accepted the journey start, so a
                                                        // rejected update opens no map.
                                                        if ("START JOURNEY".equalsIgnoreCase(finalTitle)) {
                                                            openMap(order.get("lat").getAsString(), order.get("lng").getAsString());
                                                        }

                                                        jsonObject.get("data").getAsJsonObject();
                                                        // The refresh rebuilds the button from the new
                                                        // emp_status; after a Start is accepted, for
                                                        // example, START JOURNEY becomes START JOB.
                                                        getPackages();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                                    // On failure only the progress dialog closes; the
                                                    // button keeps its state and listener, so the
                                                    // employee can try again.
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    });

                                    alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // NO just closes the confirmation; nothing is sent.
                                            dialog.cancel();
                                        }
                                    }).show();
                                }
                            });
                        } else if ("Assigned".equalsIgnoreCase(order.get("status").getAsString()) &&
                                "Stop".equalsIgnoreCase(order.get("emp_status").getAsString())) {
                            // With emp_status Stop the job is under way; ending it means
                            // collecting a comment and an amount rather than sending a plain
                            // status change.
                            btn_visit.setText("END JOB");

                            btn_visit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final Dialog dialog = new Dialog(ViewOrderScreen.this);
                                    // Touching outside does not close the dialog, though the back
                                    // key still can, since only outside touches are disabled.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setContentView(R.layout.custom_visit_comment_dialog);
                                    Button task_completed = (Button) dialog.findViewById(R.id.btn_task_completed);
                                    final EditText et_comment = (EditText) dialog.findViewById(R.id.et_comment);
                                    final EditText et_amount = (EditText) dialog.findViewById(R.id.et_amount);
                                    task_completed.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Validation runs in order, empty first and then the
                                            // integer check from Utils.isValidInteger; either
                                            // error is shown on the field and no request is sent.
                                            if (et_amount.getText().length() == 0) {
                                                et_amount.setError("Empty");
                                            } else if (!Utils.isValidInteger(et_amount.getText().toString())) {
                                                et_amount.setError("Only numeric values allowed");
                                            } else {
                                                final ProgressDialog progressDialog = new ProgressDialog(ViewOrderScreen.this);
                                                progressDialog.setMessage("Please wait...");
                                                progressDialog.setCancelable(false);
                                                progressDialog.show();

                                                JsonObject jsonObjectParam = new JsonObject();
                                                // The same stored user id is sent here under
                                                // user_id, while the status update sends it as
                                                // emp_id.
                                                jsonObjectParam.addProperty("user_id", User.getUser(getApplicationContext()).get("id").getAsString());
                                                jsonObjectParam.addProperty("order_id", order.get("id").getAsString());
                                                jsonObjectParam.addProperty("comment", et_comment.getText().toString());
                                                // The amount goes to the server as the entered text,
                                                // not as a parsed number.
                                                jsonObjectParam.addProperty("price", et_amount.getText().toString());
                                                Log.d("RESULT", "" + jsonObjectParam);

                                                final Call<JsonObject> call = RestApi.createService(EmployeeApi.class, getApplicationContext()).updateorder(jsonObjectParam);
                                                call.enqueue(new Callback<JsonObject>() {
                                                    @Override
                                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                        progressDialog.dismiss();

                                                        JsonObject jsonObject = response.body();
                                                        Log.d("UPDATEPROFILE", "" + jsonObject);
                                                        // Only a 200 reply closes the dialog and reloads the
                                                        // order; otherwise the dialog stays open with the
                                                        // entries intact so they can be submitted again.
                                                        if (jsonObject != null && "200".equals(jsonObject.get("status").getAsString())) {
                                                            jsonObject.get("data").getAsJsonObject();
                                                            dialog.dismiss();
                                                            getPackages();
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
                                    // The window size is set after show so the dialog spans the
                                    // screen width and wraps its content height.
                                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                }
                            });
                        } else {
                            // Removing the listener stops an action bound during an earlier
                            // refresh from firing once the order has left the Assigned states.
                            btn_visit.setOnClickListener(null);
                            btn_visit.setText("COMPLETED");
                        }
                        // The count comes from the packs array; three elements give "3 Packages",
                        // and each element becomes one row in listPackages.
                        JsonArray jsonArrayData = order.get("packs").getAsJsonArray();
                        tv_packges_total.setText(jsonArrayData.size() + " Packages");
                        for (JsonElement jsonElement : jsonArrayData) {
                            listPackages.add(jsonElement.getAsJsonObject());
                        }
                        rv_package.setVisibility(View.VISIBLE);
                        btn_visit.setVisibility(View.VISIBLE);
                        ll_no_packages.setVisibility(View.VISIBLE);

                        // The adapter is notified after each order's packs are appended, so the
                        // list redraws with every row added so far.
                        rvAdapterViewOrder.notifyDataSetChanged();

                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed fetch only hides the spinners; the header, button and list keep their
                // earlier visibility and no retry is made.
                pb_loading_view_order_1.setVisibility(View.GONE);
                pb_loading_view_order.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Opens turn-by-turn directions through an ACTION_VIEW intent on a Google Maps URI whose
     * destination is "lat,lng"; lat 10.5 and lng 20.25 give a destination of 10.5,20.25, and
     * whatever installed app handles the URI opens it.
     */
    public void openMap(String lat, String lng) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng));
        startActivity(intent);
    }

    /**
     * Created in onCreate before the first fetch, and notified by getPackages whenever
     * listPackages changes.
     */
    public RVAdapterViewOrder rvAdapterViewOrder;

    /**
     * Adapter over listPackages. Each row shows one package's title, brand and pricing, and
     * tapping the card opens a detail dialog.
     */
    private class RVAdapterViewOrder extends RecyclerView.Adapter<RVAdapterViewOrder.MyViewHolder> {
        /**
         * Looks up each row's views once per inflated layout, so binding a recycled row does not
         * search the view tree again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView tv_title;
            private final TextView tv_price;
            private final TextView tv_description;
            private final TextView tv_brand;
            private final TextView tv_viewmore;
            private final CardView cv_product;
            private final TextView tv_status;
            private final TextView tv_qty;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                tv_price = (TextView) itemView.findViewById(R.id.tv_price);
                tv_description = (TextView) itemView.findViewById(R.id.tv_description);
                tv_brand = (TextView) itemView.findViewById(R.id.tv_brand);
                tv_viewmore = (TextView) itemView.findViewById(R.id.tv_viewmore);
                cv_product = (CardView) itemView.findViewById(R.id.cv_product);
                tv_status = (TextView) itemView.findViewById(R.id.tv_status);
                tv_qty = (TextView) itemView.findViewById(R.id.tv_qty);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vieworder_list, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Row figures come from the nested pricing object, while the detail dialog shows the
            // item's top-level price, so the two prices can differ.
            final JsonObject jsonObject = listPackages.get(position);
            holder.tv_title.setText(jsonObject.get("title").getAsString());
            holder.tv_brand.setText(jsonObject.get("brand").getAsString());
            JsonObject jsonObjectPricing = jsonObject.get("pricing").getAsJsonObject();
            String status = jsonObjectPricing.get("status").getAsString();
            holder.tv_price.setText(getApplicationContext().getResources().getString(R.string.rs) +
                    jsonObjectPricing.get("price").getAsString());
            // A qty of "2", for example, is shown as "Qty: 2".
            holder.tv_qty.setText("Qty: " + jsonObjectPricing.get("qty").getAsString());
            holder.tv_status.setText(status);
            // Suggestions are shown only when the value is not JSON null and is a non-empty
            // string.
            if (!jsonObject.get("suggestions").isJsonNull() && jsonObject.get("suggestions").getAsString().length() != 0) {
                holder.tv_description.setVisibility(View.VISIBLE);
                holder.tv_description.setText(jsonObject.get("suggestions").getAsString());
            } else {
                holder.tv_description.setVisibility(View.GONE);
            }

            // The listener is set on every bind, so a recycled card always opens the package that
            // is currently bound to it.
            holder.cv_product.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on every tap, so views hidden for one package never
                    // carry over to the next.
                    final Dialog dialog = new Dialog(ViewOrderScreen.this);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.view_details);
                    Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
                    ImageView iv_main = (ImageView) dialog.findViewById(R.id.iv_main);
                    TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
                    TextView tv_category = (TextView) dialog.findViewById(R.id.tv_category);
                    TextView tv_price = (TextView) dialog.findViewById(R.id.tv_price);
                    TextView tv_duration = (TextView) dialog.findViewById(R.id.tv_duration);
                    TextView tv_brand = (TextView) dialog.findViewById(R.id.tv_brand);
                    TextView tv_recommended = (TextView) dialog.findViewById(R.id.tv_recommended);
                    TextView tv_benefits = (TextView) dialog.findViewById(R.id.tv_benefits);
                    TextView tv_steps = (TextView) dialog.findViewById(R.id.tv_steps);
                    TextView tv_things_to_know = (TextView) dialog.findViewById(R.id.tv_things_to_know);
                    TextView tv_suggestions = (TextView) dialog.findViewById(R.id.tv_suggestions);
                    TextView tv_services = (TextView) dialog.findViewById(R.id.tv_services);

                    tv_title.setText(jsonObject.get("title").getAsString());
                    tv_price.setText(getApplicationContext().getResources().getString(R.string.rs) +
                            jsonObject.get("price").getAsString());
                    tv_brand.setText(jsonObject.get("brand").getAsString());

                    TextView tv_recommended_title = (TextView) dialog.findViewById(R.id.tv_recommended_title);
                    TextView tv_benefits_title = (TextView) dialog.findViewById(R.id.tv_benefits_title);
                    TextView tv_steps_title = (TextView) dialog.findViewById(R.id.tv_steps_title);
                    TextView tv_things_to_know_title = (TextView) dialog.findViewById(R.id.tv_things_to_know_title);
                    TextView tv_suggestions_title = (TextView) dialog.findViewById(R.id.tv_suggestions_title);
                    TextView tv_services_title = (TextView) dialog.findViewById(R.id.tv_services_title);

                    // Each optional field is shown only when it is not JSON null and not empty;
                    // category and duration hide just their value, while the fields below also
                    // hide their heading.
                    if (!jsonObject.get("p_type").isJsonNull() && jsonObject.get("p_type").getAsString().length() != 0) {
                        tv_category.setText(jsonObject.get("p_type").getAsString());
                    } else {
                        tv_category.setVisibility(View.GONE);
                    }

                    if (!jsonObject.get("duration").isJsonNull() && jsonObject.get("duration").getAsString().length() != 0) {
                        tv_duration.setText(jsonObject.get("duration").getAsString());
                    } else {
                        tv_duration.setVisibility(View.GONE);
                    }

                    if (!jsonObject.get("recommend").isJsonNull() && jsonObject.get("recommend").getAsString().length() != 0) {
                        tv_recommended.setText(jsonObject.get("recommend").getAsString());
                    } else {
                        tv_recommended.setVisibility(View.GONE);
                        tv_recommended_title.setVisibility(View.GONE);
                    }

                    if (!jsonObject.get("benefits").isJsonNull() && jsonObject.get("benefits").getAsString().length() != 0) {
                        tv_benefits.setText(jsonObject.get("benefits").getAsString());
                    } else {
                        tv_benefits.setVisibility(View.GONE);
                        tv_benefits_title.setVisibility(View.GONE);
                    }

                    if (!jsonObject.get("steps").isJsonNull() && jsonObject.get("steps").getAsString().length() != 0) {
                        tv_steps.setText(jsonObject.get("steps").getAsString());
                    } else {
                        tv_steps.setVisibility(View.GONE);
                        tv_steps_title.setVisibility(View.GONE);
                    }

                    if (!jsonObject.get("things_to_know").isJsonNull() && jsonObject.get("things_to_know").getAsString().length() != 0) {
                        tv_things_to_know.setText(jsonObject.get("things_to_know").getAsString());
                    } else {
                        tv_things_to_know.setVisibility(View.GONE);
                        tv_things_to_know_title.setVisibility(View.GONE);
                    }

                    if (!jsonObject.get("suggestions").isJsonNull() && jsonObject.get("suggestions").getAsString().length() != 0) {
                        tv_suggestions.setText(jsonObject.get("suggestions").getAsString());
                    } else {
                        tv_suggestions.setVisibility(View.GONE);
                        tv_suggestions_title.setVisibility(View.GONE);
                    }

                    if (!jsonObject.get("services").isJsonNull() && jsonObject.get("services").getAsString().length() != 0) {
                        tv_services.setText(jsonObject.get("services").getAsString());
                    } else {
                        tv_services.setVisibility(View.GONE);
                        tv_services_title.setVisibility(View.GONE);
                    }

                    // The picture loads only when pic is not JSON null; Picasso fetches it
                    // asynchronously from a fixed base path plus the pic file name and puts it
                    // into iv_main when it arrives.
                    if (!jsonObject.get("pic").isJsonNull()) {
                        Picasso.get().load("http://media.example/images/"+jsonObject.get("pic").getAsString()).into(iv_main);
                    }
                    btn_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // As with the END JOB dialog, the window layout is applied after show to make
                    // the dialog full width.
                    dialog.show();
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            });

        }

        @Override
        public int getItemCount() {
            // The row count is the size of listPackages, so an empty reply or a cleared list shows
            // no rows.
            return listPackages.size();
        }
    }
}

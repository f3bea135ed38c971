/*
 * Shows the logged-in employee's orders for the current day and lets the employee start, stop or
 * finish a visit on each. Every resume calls getOrders, which empties the shared list
 * mJsonObjectArrayList and refills it from the server reply; the inner adapter reads that same
 * list to bind rows. Each row's button is chosen from the order's "status" and "emp_status": START
 * or STOP sends updatestatus, VISIT opens a comment dialog that sends updateorder, and both
 * replies replace the row in place. onAttach must set mContext and onCreateView must create the
 * adapter before onResume, since getOrders uses both.
 */
package com.garreza.mnm.mnmvendor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

public class TodayTab extends Fragment {

    /**
     * Set in onAttach and used for the user lookup, service creation and the visit dialog; it
     * stays null until the fragment is attached.
     */
    private Context mContext;
    private RecyclerView rv_today;
    private ProgressBar pb_loading;
    private TextView tv_no_results;
    /**
     * The one list of orders, filled by getOrders and by the update replies, and read by the
     * adapter for counts and binding.
     */
    ArrayList<JsonObject> mJsonObjectArrayList=new ArrayList<>();
    RVadapterTodayTomorrow adapter;
    private String TAG =TodayTab.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.todaytab,container,false);
        rv_today=(RecyclerView)view.findViewById(R.id.rv_today);
        pb_loading=(ProgressBar)view.findViewById(R.id.pb_loading);
        tv_no_results=(TextView)view.findViewById(R.id.tv_no_results);
        adapter = new RVadapterTodayTomorrow();
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        int spanCount = 1;
        int spacing = 16;
        // Added once per created view, with one span, spacing 16 and the edge flag on, to match
        // the single vertical column.
        rv_today.addItemDecoration(new GridSpacingItemDecoration(spanCount,spacing, true));
        rv_today.setLayoutManager(linearLayoutManager);
        rv_today.setAdapter(adapter);

        return  view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
    }

    @Override
    public void onResume() {
        super.onResume();
        getOrders();
    }
    /**
     * Clears the list and refreshes the adapter before the request, so stale rows vanish while the
     * new request is pending. It then posts the user id and today's date and rebuilds the list
     * from the reply's "data" array.
     */
    private void getOrders()
    {
        mJsonObjectArrayList.clear();
        adapter.notifyDataSetChanged();
        Calendar today=Calendar.getInstance();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        JsonObject jsonObject=new JsonObject();
        jsonObject.addProperty("id", User.getUser(mContext).get("id").getAsString());
        // The date goes under the "type" key in yyyy-MM-dd form, taken from the device clock in
        // the default time zone.
        jsonObject.addProperty("type",sdf.format(today.getTime()));

        Call<JsonObject> call = RestApi.createService(EmployeeApi.class,mContext).getorders(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                // The spinner is hidden on both reply and failure; nothing in this class makes it
                // visible again.
                pb_loading.setVisibility(View.GONE);
                JsonObject jsonObject = response.body();
                Log.d("UPDATEPROFILE",""+jsonObject);
                // The status is compared as the string "200". On a null body or any other status
                // the list stays as cleared and the no-results text is left unchanged.
                if (jsonObject != null && "200".equals(jsonObject.get("status").getAsString())) {
                    JsonArray jsonArray = jsonObject.get("data").getAsJsonArray();
                    // Emptied again here, so a reply to an earlier resume's request is replaced
                    // rather than doubled.
                    mJsonObjectArrayList.clear();
                    for(JsonElement je : jsonArray)
                    {
                        mJsonObjectArrayList.add(je.getAsJsonObject());
                    }
                    // An empty "data" array shows the no-results text; any rows hide it again, so
                    // a later non-empty reload clears an earlier empty state.
                    if(mJsonObjectArrayList.size()==0)
                    {
                        tv_no_results.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tv_no_results.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pb_loading.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Inner, not static, so it reads the fragment's list and mContext and calls the fragment's
     * startActivity.
     */
    public class RVadapterTodayTomorrow extends RecyclerView.Adapter<RVadapterTodayTomorrow.MyViewHolder> {

        private String remark;
        String status="Stop";

        /**
         * Caches the row's views once per inflated row, so binding a recycled row does no lookups.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final Button btn_visit;
            private final TextView tv_title;
            private final TextView tv_desc;
            private final TextView tv_address;
            private final TextView tv_mobile;
            private final TextView tv_day;
            private final TextView tv_delivery_time;
            private final TextView tv_comment;
            private final TextView tv_order_no;
            private final TextView tv_view_orders;

            public MyViewHolder(View view) {
                super(view);
                btn_visit = (Button) view.findViewById(R.id.btn_visit);
                tv_title=(TextView)view.findViewById(R.id.tv_title);
                tv_desc=(TextView)view.findViewById(R.id.tv_desc);
                tv_address=(TextView)view.findViewById(R.id.tv_address);
                tv_mobile=(TextView)view.findViewById(R.id.tv_mobile);
                tv_day=(TextView)view.findViewById(R.id.tv_day);
                tv_delivery_time=(TextView)view.findViewById(R.id.tv_delivery_time);
                tv_comment=(TextView)view.findViewById(R.id.tv_comment);
                tv_order_no=(TextView)view.findViewById(R.id.tv_order_no);
                tv_view_orders=(TextView)view.findViewById(R.id.tv_view_orders);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {
            // Rows are recycled, so every branch below has to set or reset each view it touches,
            // or values from an earlier order would show through.
            final JsonObject jsonObject=mJsonObjectArrayList.get(position);
            // Reads the server's "yyyy-MM-dd HH:mm:ss" delivery time and shows it twice: once with
            // a 12-hour clock, where 14:30:00 becomes 02:30 PM, and once as the weekday name. On a
            // ParseException both views are left as they were and the rest of the row still binds.
            SimpleDateFormat sdfLinux=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                SimpleDateFormat sdfDate=new SimpleDateFormat("dd MMMM, yyyy hh:mm a");
                SimpleDateFormat sdfDay=new SimpleDateFormat("EEEE");
                Date date=sdfLinux.parse(jsonObject.get("delivery_time").getAsString());
                    myViewHolder.tv_delivery_time.setText(sdfDate.format(date));
                    myViewHolder.tv_day.setText(sdfDay.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            myViewHolder.tv_title.setText(jsonObject.get("name").getAsString());
            myViewHolder.tv_mobile.setText(jsonObject.get("phone").getAsString());
            myViewHolder.tv_address.setText(jsonObject.get("address1").getAsString());
            myViewHolder.tv_order_no.setText(jsonObject.get("order_number").getAsString());
            // Opens ViewOrderScreen with this row's order number as the ORDERNO extra.
            myViewHolder.tv_view_orders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String orderno=jsonObject.get("order_number").getAsString();
                    Intent intent=new Intent(getContext(), ViewOrderScreen.class);
                    intent.putExtra(ViewOrderScreen.ORDERNO,orderno);
                    startActivity(intent);
                }
            });

            // Joins pack titles with ", ": titles A, B and C give "A, B, C"; the separator is
            // added only when desc is already non-empty, so there is no leading comma, and an
            // empty packs array gives "".
            JsonArray packs=jsonObject.get("packs").getAsJsonArray();
            String desc="";
            for(JsonElement je : packs)
            {
                JsonObject jo=je.getAsJsonObject();
                    if(desc.length()>0)
                    {
                        desc=desc+", ";
                    }
                    desc=desc+jo.get("title").getAsString();
            }

            if(jsonObject.get("emp_remark").isJsonNull()){
                myViewHolder.tv_comment.setVisibility(View.GONE);
            }
            else
            {
                myViewHolder.tv_comment.setVisibility(View.VISIBLE);
                myViewHolder.tv_comment.setText("Remark: "+jsonObject.get("emp_remark").getAsString());
            }
            // Contact details of closed orders are blurred
            if("Completed".equalsIgnoreCase(jsonObject.get("status").getAsString())||"Cancelled".equalsIgnoreCase(jsonObject.get("status").getAsString()))
            {
                // The views are switched to a software layer because BlurMaskFilter is not drawn
                // under hardware acceleration.
                myViewHolder.tv_address.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                myViewHolder.tv_mobile.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // The blur radius equals each view's text size in pixels; for example, 42px text
                // gives a 42px blur, enough to make the characters unreadable.
                float radius = myViewHolder.tv_mobile.getTextSize();
                float radius1 = myViewHolder.tv_address.getTextSize();
                BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                BlurMaskFilter filter1 = new BlurMaskFilter(radius1, BlurMaskFilter.Blur.NORMAL);
                myViewHolder.tv_mobile.getPaint().setMaskFilter(filter);
                myViewHolder.tv_address.getPaint().setMaskFilter(filter1);
            }
            else {
                // The filter is cleared for open orders because the paint belongs to a recycled
                // view; a row bound after a completed one would otherwise stay blurred.
                myViewHolder.tv_mobile.getPaint().setMaskFilter(null);
                myViewHolder.tv_address.getPaint().setMaskFilter(null);

            }
            Log.d(TAG, "emp_remark: "+jsonObject.get("emp_remark").isJsonNull()+"/status: "+jsonObject.get("status").getAsString()+"/emp_status: "+jsonObject.get("emp_status").getAsString());
            // Picks the button: Pending with Not Started shows START and sends "Start"; Pending
            // with Start shows STOP and sends "Stop"; Pending with Stop shows VISIT; any other
            // status, such as Completed or Cancelled, shows COMPLETED with no click action.
            if("Pending".equalsIgnoreCase(jsonObject.get("status").getAsString())&&("Not Started".equalsIgnoreCase(jsonObject.get("emp_status").getAsString())||"Start".equalsIgnoreCase(jsonObject.get("emp_status").getAsString()))) {
                String title="START";
                String status="Start";
                if("Start".equalsIgnoreCase(jsonObject.get("emp_status").getAsString()))
                {
                    title="STOP";
                    status="Stop";
                }
                myViewHolder.btn_visit.setText(title);
                // Final copies so the anonymous listeners can capture the title and status chosen
                // for this bind.
                final String finalStatus=status;
                final String finalTitle=title;

                myViewHolder.btn_visit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog cannot be dismissed by back or outside touch; only its
                        // buttons close it.
                        AlertDialog.Builder alert=new AlertDialog.Builder(getContext());
                        alert.setCancelable(false);
                        alert.setNegativeButton("CANCEL", null);
                        alert.setMessage("Are you sure to "+ finalTitle.toLowerCase()+" this service?");
                        alert.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A non-cancelable progress dialog blocks input until the update
                                // reply or failure arrives; both paths dismiss it.
                                final ProgressDialog progressDialog=new ProgressDialog(getContext());
                                progressDialog.setMessage("Please wait...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                JsonObject jsonObjectParam = new JsonObject();
                                // The request carries emp_id, order_id and the status to set
                                // ("Start" or "Stop").
                                jsonObjectParam.addProperty("emp_id", User.getUser(mContext).get("id").getAsString());
                                jsonObjectParam.addProperty("order_id",jsonObject.get("id").getAsString());
                                jsonObjectParam.addProperty("status",finalStatus);
                                Call<JsonObject> call = RestApi.createService(EmployeeApi.class,mContext).updatestatus(jsonObjectParam);

                                call.enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                                        progressDialog.dismiss();
                                        JsonObject jsonResponse = response.body();
                                        Log.d("GETCATEGORIEDATA",""+jsonResponse);
                                        if (jsonResponse != null &&"200".equals(jsonResponse.get("status").getAsString())) {
                                            JsonObject jsonData = jsonResponse.get("data").getAsJsonObject();
                                            // The server returns the updated order, which replaces
                                            // the bound row wherever it now stands (a reload may
                                            // have moved or dropped it) so the next bind picks the
                                            // button state from the new statuses.
                                            int index = mJsonObjectArrayList.indexOf(jsonObject);
                                            if (index >= 0) {
                                                // notifyItemChanged rebinds only this row, which
                                                // re-runs the branch above with the server's new
                                                // statuses, so START turns into STOP and STOP into
                                                // VISIT.
                                                mJsonObjectArrayList.set(index,jsonData);
                                                adapter.notifyItemChanged(index);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        progressDialog.dismiss();
                                    }
                                });


                            }
                        })
                                .show();
                    }
                });
            }
            else if("Pending".equalsIgnoreCase(jsonObject.get("status").getAsString())&&"Stop".equalsIgnoreCase(jsonObject.get("emp_status").getAsString())){


                    // Pending with an employee status of Stop means the visit has ended but the
                    // order is still open, so the button asks for a completion comment.
                    myViewHolder.btn_visit.setText("VISIT");

                myViewHolder.btn_visit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A fresh dialog is built on each click, using the attached context and
                        // the custom comment layout.
                        final Dialog dialog=new Dialog(mContext);
                        // Only outside touches are blocked here; back still dismisses the dialog,
                        // since it stays cancelable.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setContentView(R.layout.custom_visit_comment_dialog);
                        Button task_completed=(Button) dialog.findViewById(R.id.btn_task_completed);
                        final EditText et_comment=(EditText)dialog.findViewById(R.id.et_comment);
                        task_completed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty comment is refused with an inline "Empty" error and no
                                // request is sent.
                                if(et_comment.length()==0)
                                {
                                    et_comment.setError("Empty");
                                }
                                else
                                {
                                    final ProgressDialog progressDialog=new ProgressDialog(getContext());
                                    progressDialog.setMessage("Please wait...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    JsonObject jsonObjectParam = new JsonObject();
                                    // The user id is sent under "user_id" here, where the status
                                    // update used "emp_id".
                                    jsonObjectParam.addProperty("user_id", User.getUser(mContext).get("id").getAsString());
                                    jsonObjectParam.addProperty("order_id",jsonObject.get("id").getAsString());
                                    jsonObjectParam.addProperty("comment",et_comment.getText().toString());
                                    Call<JsonObject> call = RestApi.createService(EmployeeApi.class,mContext).updateorder(jsonObjectParam);

                                    call.enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                                            progressDialog.dismiss();
                                            JsonObject jsonResponse = response.body();
                                            Log.d("UPDATEPROFILE",""+jsonResponse);
                                            if (jsonResponse != null &&"200".equals(jsonResponse.get("status").getAsString())) {
                                                JsonObject jsonData = jsonResponse.get("data").getAsJsonObject();
                                                // The row, wherever it now stands, is replaced with
                                                // the server copy and the dialog closes only on a
                                                // "200" reply; on any other reply or a failure it
                                                // stays open so the comment can be sent again.
                                                int index = mJsonObjectArrayList.indexOf(jsonObject);
                                                if (index >= 0) {
                                                    mJsonObjectArrayList.set(index,jsonData);
                                                    adapter.notifyItemChanged(index);
                                                }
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
                        // Set after show() so the shown window spans the full screen width and its
                        // height fits the content.
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                    }
                });

            }
            else
            {

                // The listener is removed because a recycled holder may still carry a START, STOP
                // or VISIT listener bound to a different order.
                myViewHolder.btn_visit.setOnClickListener(null);
                myViewHolder.btn_visit.setText("COMPLETED");
            }

            myViewHolder.tv_desc.setText(desc);
            // Sets the remark view a second time from the same field, hiding it when "emp_remark"
            // is JSON null and otherwise showing it with a "Remark: " prefix.
            if(jsonObject.get("emp_remark").isJsonNull()){
                myViewHolder.tv_comment.setVisibility(View.GONE);

            }
            else
            {
                myViewHolder.tv_comment.setVisibility(View.VISIBLE);
                myViewHolder.tv_comment.setText("Remark: "+jsonObject.get("emp_remark").getAsString());
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so counts follow every clear, reload and in-place
            // replacement.
            return mJsonObjectArrayList.size();
        }



}

    /**
     * Builds a Street View URI from the given coordinates and limits the intent to the Maps
     * package; if no activity in that package handles it, startActivity throws
     * ActivityNotFoundException.
     */
    public void openMap(String lat,String lng) {
        Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" +
                lat + "," + lng);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

}

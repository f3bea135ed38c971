/*
 * Loads the list of hubs once, when the activity is created, and shows each hub's title and
 * address in a vertical list. onCreate wires the adapter to listHubs and then calls getHubLocator.
 * On a 200 reply, that callback appends every hub object and refreshes the adapter. The action
 * bar's up arrow acts like the back button.
 */
package com.garreza.mnm.mnmvendor;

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
import android.widget.TextView;

import com.garreza.mnm.mnmvendor.api.EmployeeApi;
import com.garreza.mnm.mnmvendor.api.RestApi;
import com.garreza.mnm.mnmvendor.utils.GridSpacingItemDecoration;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class HubLocatorScreen extends AppCompatActivity {


    /**
     * Reads listHubs directly, so it shows whatever the fetch callback has put there.
     */
    public RVAdapterHubLocator rvAdapterHubLocator;
    private RecyclerView rv_hub_locator;
    /**
     * Holds one JSON object per hub. Each must have "title" and "address" string fields, because
     * the adapter calls getAsString on both.
     */
    private ArrayList<JsonObject> listHubs = new ArrayList<>();
    private ProgressBar pb_loading_hub_locator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_locator_screen);

        getSupportActionBar().setTitle("Hub Locator");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rv_hub_locator = (RecyclerView) findViewById(R.id.rv_hub_locator);
        pb_loading_hub_locator = (ProgressBar) findViewById(R.id.pb_loading_hub_locator);

        rvAdapterHubLocator = new RVAdapterHubLocator();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_hub_locator.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        rv_hub_locator.setLayoutManager(linearLayoutManager);
        rv_hub_locator.setAdapter(rvAdapterHubLocator);

        // Called after the adapter is attached, so the later notifyDataSetChanged reaches a list
        // that is already set up.
        getHubLocator();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow shown by setDisplayHomeAsUpEnabled arrives with this id and is treated
            // like the system back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void getHubLocator() {

        final Call<JsonObject> call = RestApi.createService(EmployeeApi.class, getApplicationContext()).getHubLocator();
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Hidden for any reply, even an error body, and also in onFailure, so the spinner
                // never stays up once the call has finished.
                pb_loading_hub_locator.setVisibility(View.GONE);
                JsonObject jsonResponse = response.body();

                Log.d("HUBLOCATOR", jsonResponse + "");
                if (jsonResponse != null) {
                    // The status is compared as the string "200". Any other status, like a null
                    // body, leaves the list empty.
                    if ("200".equals(jsonResponse.get("status").getAsString())) {
                        JsonArray jsonArrayData = jsonResponse.get("data").getAsJsonArray();

                        for (JsonElement element : jsonArrayData) {
                            listHubs.add(element.getAsJsonObject());
                        }

                        // The list is made visible only after a 200 reply has filled it.
                        rv_hub_locator.setVisibility(View.VISIBLE);
                        rvAdapterHubLocator.notifyDataSetChanged();
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pb_loading_hub_locator.setVisibility(View.GONE);
            }
        });
    }

    private class RVAdapterHubLocator extends RecyclerView.Adapter<RVAdapterHubLocator.MyViewHolder> {


        @Override
        public RVAdapterHubLocator.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hublocaotr_list, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Rows map to listHubs by index, with no other filtering or ordering.
            JsonObject object = listHubs.get(position);

            holder.tv_title.setText(object.get("title").getAsString());
            holder.tv_address.setText(object.get("address").getAsString());
        }

        @Override
        public int getItemCount() {
            return listHubs.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            private final TextView tv_title, tv_address;

            public MyViewHolder(View itemView) {
                super(itemView);

                tv_title = itemView.findViewById(R.id.tv_title);
                tv_address = itemView.findViewById(R.id.tv_address);

            }
        }
    }
}

/*
 * Binds a list of DataMembers_Page_Menu records into notification_items rows, one row per element.
 * Vholder caches each row's views, and onBindViewHolder fills in the text and the image and then
 * sets up three click paths. Tapping the row or See More sends posturl as a local broadcast with
 * action handle_intent and finishes the context as an Activity. Both of those paths also report
 * unread items through SwingCommonClient.updatePushReceiveLog. Share passes the description and
 * posturl to the system share chooser.
 */
package com.syrorex.webapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.webapp.R;
import com.syrorex.webapp.datamember.DataMembers_Page_Menu;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Vholder> {
    private final Context context;
    private final List<DataMembers_Page_Menu> dataMemberses;
    /**
     * Looks up the row's views by id once, when the row is inflated, so every rebind of a recycled
     * row reuses them.
     */
    public class Vholder extends RecyclerView.ViewHolder
    {
        LinearLayout holderlayout;
        TextView date,description;
        ImageView image;
        TextView titletext;
        Button SeeMore_Button,Share_Notification_Button;
        public Vholder(View itemView) {
            super(itemView);

            image= itemView.findViewById(R.id.info_img);
            titletext= itemView.findViewById(R.id.notification_title);
            SeeMore_Button= itemView.findViewById(R.id.notify_sseemore);
            Share_Notification_Button=itemView.findViewById(R.id.notify_share);
            date = itemView.findViewById(R.id.notif_date);
            description=itemView.findViewById(R.id.notification_content);
            holderlayout=itemView.findViewById(R.id.notification_layout);
        }
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list appear only after
     * the caller notifies the adapter.
     */
    public NotificationAdapter ( Context context, List<DataMembers_Page_Menu> dataMemberses)
    {
        this.context=context;
        this.dataMemberses=dataMemberses;
    }
    @Override
    public Vholder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater=LayoutInflater.from(context);
        // The parent supplies the layout params while attachToRoot is false, because RecyclerView
        // attaches the row itself.
        View view=inflater.inflate(R.layout.notification_items,parent,false);
        return new Vholder(view);
    }

    @Override
    public void onBindViewHolder(Vholder holder, int position) {
        final DataMembers_Page_Menu dataMembers=dataMemberses.get(position);
        holder.titletext.setText(dataMembers.postTitle);
        holder.description.setText(dataMembers.postdescription);
        holder.date.setText(dataMembers.date);
        // A null or empty imgurl hides the image.
        if(dataMembers.imgurl!=null&&!"".equals(dataMembers.imgurl)){
            Glide.with(context).load(dataMembers.imgurl).placeholder(R.drawable.image_placeholder).centerCrop().into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        }else{
            holder.image.setVisibility(View.GONE);
        }
        // Both branches set visibility every time because holders are recycled; a row hidden for
        // an item without posturl would otherwise stay hidden when reused for one that has it.
        if(dataMembers.posturl==null||"".equals(dataMembers.posturl)){
            holder.SeeMore_Button.setVisibility(View.GONE);
            holder.Share_Notification_Button.setVisibility(View.GONE);
        }else{
            holder.SeeMore_Button.setVisibility(View.VISIBLE);
            holder.Share_Notification_Button.setVisibility(View.VISIBLE);
        }
        // Tapping the row acts like See More; a null or empty posturl opens nothing and keeps the
        // list open.
        holder.holderlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dataMembers.posturl!=null&&!"".equals(dataMembers.posturl)) {
                    if(dataMembers.posturl!=null){
                        String name=dataMembers.posturl;
                        Intent intent = new Intent("handle_intent");
                        intent.putExtra("name", name);
                        // Only receivers registered with LocalBroadcastManager in this process get
                        // this broadcast; finish() does not stop the method, so the read-log step
                        // below still runs.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        ((Activity)context).finish();
                    }
                }
                // A null readDatetime is the only case that calls updatePushReceiveLog, with this
                // item's messageId and receiveId, whether or not a URL was sent.
                if(dataMembers.readDatetime==null){
                    SwingCommonClient.updatePushReceiveLog(dataMembers.messageId,dataMembers.receiveId,context);
                }
            }
        });
        holder.Share_Notification_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Joins the two fields with one space, e.g. description "Sale ends" and posturl
                // "p1" give "Sale ends p1".
                String shareBody = dataMembers.postdescription+" "+dataMembers.posturl;
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
        holder.SeeMore_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only null is checked here; an empty posturl cannot reach this listener because
                // the button is hidden for it.
                if(dataMembers.posturl!=null){
                    String name=dataMembers.posturl;
                    Intent intent = new Intent("handle_intent");
                    intent.putExtra("name", name);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    ((Activity)context).finish();
                }
                if(dataMembers.readDatetime==null){
                    SwingCommonClient.updatePushReceiveLog(dataMembers.messageId,dataMembers.receiveId,context);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataMemberses.size();
    }
}

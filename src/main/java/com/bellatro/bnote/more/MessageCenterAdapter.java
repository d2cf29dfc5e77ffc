/*
 * Backs the message list: each row shows a push message's title and receive time, in black while
 * unread and grey once read. Rows are recycled through a ViewHolder kept in the plain tag, and the
 * message itself is kept in a keyed tag that MessageCenterActivity reads when a row is tapped.
 */
package com.bellatro.bnote.more;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.pojo.PushNotificationInfo;

import java.util.List;

public class MessageCenterAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = MessageCenterAdapter.class
            .getSimpleName();

    private List<PushNotificationInfo> mMessages;
    private LayoutInflater inflater;
    /**
     * Both colors are resolved once in the constructor rather than on every getView.
     */
    private int colorGrey;
    private int colorBlack;

    private class ViewHolder {
        TextView title;
        TextView date;
    }

    public MessageCenterAdapter(final Context context) {
        Resources r = context.getResources();
        inflater = LayoutInflater.from(context);
        colorGrey = r.getColor(
                android.R.color.secondary_text_dark_nodisable);
        colorBlack = r.getColor(
                android.R.color.black);
    }

    @Override
    public int getCount() {
        // Zero rows until setMessages is called, so getView is never asked for a message from a
        // null list.
        return mMessages == null ? 0 : mMessages.size();
    }

    @Override
    public PushNotificationInfo getItem(int position) {
        return mMessages == null ? null : mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id; MessageCenterActivity relies on this to index its
        // message list from the context menu.
        return position;
    }

    public void setMessages(List<PushNotificationInfo> messages) {
        // The list is kept by reference, not copied, so the activity's later removals show after
        // notifyDataSetChanged.
        mMessages = messages;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        PushNotificationInfo info = getItem(position);

        if (v == null) {
            vh = new ViewHolder();

            v = inflater.inflate(R.layout.item_push_message, parent,
                    false);
            vh.title = (TextView) v.findViewById(R.id.message_title);
            vh.date = (TextView) v.findViewById(R.id.message_time);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        // recycled views must carry the message of their current position
        v.setTag(R.id.tag_push_message_data, info);
        // Title and date are recolored on every call, since a recycled row may still carry the
        // previous message's color.
        boolean viewed = info.isRead();
        if (viewed) {
            vh.title.setTextColor(colorGrey);
            vh.date.setTextColor(colorGrey);
        } else {
            vh.title.setTextColor(colorBlack);
            vh.date.setTextColor(colorBlack);
        }
        vh.title.setText(info.getTitle());
        vh.date.setText(info.getReceiveTime());

        return v;
    }

}

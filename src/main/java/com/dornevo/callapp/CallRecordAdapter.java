/*
 * Builds one list row per CallRecord for the history list. getView reuses a recycled row view when
 * it gets one, inflating item_call_record only otherwise, then fills six text fields from the
 * record: message, place, call time, staff, response start and status. Missing staff, response
 * time or status get fixed fallbacks, and the status text is colored red, orange or green by
 * stage.
 */
package com.dornevo.callapp;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class CallRecordAdapter extends ArrayAdapter<CallRecord> {

    private LayoutInflater inflater;

    public CallRecordAdapter(Context context, List<CallRecord> records) {
        // The resource id 0 is never used because getView inflates its own layout; the list passed
        // in is the one the adapter shows, so changes to it appear after notifyDataSetChanged.
        super(context, 0, records);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_call_record, parent, false);
        }

        CallRecord record = getItem(position);

        TextView tvMessage = convertView.findViewById(R.id.tvMessage);
        TextView tvPlace = convertView.findViewById(R.id.tvPlace);
        TextView tvTime = convertView.findViewById(R.id.tvTime);
        TextView tvStaff = convertView.findViewById(R.id.tvStaff);
        TextView tvResponse = convertView.findViewById(R.id.tvResponseTime);
        TextView tvStatus = convertView.findViewById(R.id.tvStatus);

        if (record != null) {
            // お呼び出し内容
            tvMessage.setText(record.getMessage());

            // 場所
            tvPlace.setText("場所: " + record.getPlace());

            // 発信時間
            tvTime.setText(
                    "呼び出し: " +
                            DateFormat.format("yyyy/MM/dd HH:mm:ss", record.getTimestamp())
            );

            // 担当者
            if (record.getStaffName()!=null) {
                tvStaff.setText("担当者: " + record.getStaffName());
            } else {
                tvStaff.setText("担当者: 未設定");
            }
            if (record.getResponseTime() != null) {
                tvResponse.setText("対応開始: " + record.getResponseTime());
            } else {
                tvResponse.setText("対応開始: -");
            }
            // ステータス
            String status = record.getStatus();
            // Falls back to 未対応 so the switch below never receives null, which would throw.
            if (status == null) status = "未対応";
            tvStatus.setText("ステータス: " + status);

            // 色変更
            switch (status) {
                // Every branch, default included, sets a color, so a reused row never keeps the
                // previous record's color; an unknown status shows red like 未対応.
                case "未対応":
                    tvStatus.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
                    break;
                case "対応中":
                    tvStatus.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_orange_dark));
                    break;
                case "完了":
                    tvStatus.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_green_dark));
                    break;
                default:
                    tvStatus.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
                    break;
            }
        }

        return convertView;
    }
}

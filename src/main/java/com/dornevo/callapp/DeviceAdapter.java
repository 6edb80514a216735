package com.dornevo.callapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the registered device list. It wraps the caller's list, so the caller changes the list
 * and then notifies this adapter.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    public interface OnDeviceActionListener {
        void onDelete(int position);
        void onEdit(int position);
    }

    private final List<DeviceInfo> devices;
    private final OnDeviceActionListener listener;

    public DeviceAdapter(List<DeviceInfo> devices, OnDeviceActionListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The position is read at the time of the tap, so rows moved by an earlier delete still
        // report their current index.
        view.setOnClickListener(v -> listener.onEdit(holder.getAdapterPosition()));
        holder.btnEdit.setOnClickListener(v -> listener.onEdit(holder.getAdapterPosition()));
        holder.btnDelete.setOnClickListener(v -> listener.onDelete(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceInfo device = devices.get(position);
        holder.textDevice.setText(device.getName() + " (" + device.getIp() + ")");
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textDevice;
        final Button btnEdit;
        final Button btnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            textDevice = itemView.findViewById(R.id.textDevice);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}

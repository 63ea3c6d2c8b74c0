/*
 * Feeds a RecyclerView from an append-only list of certificate items. addAll extends the list and
 * tells the view which range is new, and each bound row shows the common name on its first line
 * and the address on its second. A tap hands that row's item to the Callbacks given at
 * construction.
 */
package com.zalvono.sylib.sycertificatemanager.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;
import com.zalvono.sylib.sycertificatemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists certificates, each with its common name and the address it was trusted for; a tap opens it.
 */
public class AllCertificateAdapter extends RecyclerView.Adapter<AllCertificateAdapter.ViewHolder> {

    public interface Callbacks {
        void onClickEnter(CertificateItem certificateItem);
    }

    private final List<CertificateItem> mItems = new ArrayList<>();
    private final Callbacks mCallbacks;

    public AllCertificateAdapter(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void addAll(List<CertificateItem> items) {
        // With three items present, adding two reports an insertion of two at position three, so
        // existing rows are not rebound.
        int start = mItems.size();
        mItems.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_two_line, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final CertificateItem item = mItems.get(position);
        holder.mName.setText(item.getCommonName());
        holder.mAddress.setText(item.getUserInputAddress());
        // The listener captures the item bound at this position and is replaced each time the
        // holder is rebound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onClickEnter(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the two text views once per inflated row instead of on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;
        final TextView mAddress;

        ViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.text_first_line);
            mAddress = itemView.findViewById(R.id.text_second_line);
        }
    }
}

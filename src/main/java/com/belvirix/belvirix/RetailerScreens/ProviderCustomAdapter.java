/*
 * Presents a list of ProviderModel in an AdapterView. The list is held by reference, and each row
 * is the platform simple_spinner_dropdown_item showing getProvider_name. getItem returns the model
 * itself for the caller to cast back.
 */
package com.belvirix.belvirix.RetailerScreens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvirix.belvirix.UtilityData.ProviderModel;

import java.util.List;

/**
 * Spinner adapter for the operator lists: each row shows the provider's name, and
 * getItemAtPosition gives back its ProviderModel.
 */
public class ProviderCustomAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<ProviderModel> listData;
    /**
     * listData must be non-null, since getCount calls size on it; changes to the list show once
     * the view asks for its data again.
     */
    public ProviderCustomAdapter(Context context, List<ProviderModel> listData) {
        this.context = context;
        this.listData = listData;
        // Looked up once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the providers
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows keep their view and get only new text. The TextView cast holds because
        // that layout's root is a TextView. BaseAdapter's getDropDownView delegates here, so the
        // open dropdown uses the same rows.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) view).setText(listData.get(position).getProvider_name());
        return view;
    }
}

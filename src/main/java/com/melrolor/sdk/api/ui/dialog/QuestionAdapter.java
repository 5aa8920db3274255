/*
 * ListView adapter that shows each QuestionItem's question in a row layout found by name. It reads
 * from a list owned by the caller, so the caller changes data by mutating that list and calling
 * notifyDataSetChanged.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

import java.util.List;

public class QuestionAdapter extends BaseAdapter {
    //数据源
    private List<QuestionItem> items;
    //加载器
    private LayoutInflater inflater;

    public QuestionAdapter(List<QuestionItem> items, Context context){
        this.items= items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids aren't stable across data changes.
        return i;
    }

    public class ViewHolder{
        public TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        //第一次打开的时候convertView为空的。
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // A new row is inflated only when there is no recycled view. Its TextView is stored in
            // the tag so recycled rows skip the findViewById lookup.
            convertView = inflater.inflate(
                    CommonUtils.resolveLayout(inflater.getContext(), "gz_item_kefu"),
                    parent, false);
            viewHolder.textView = convertView.findViewById(CommonUtils.resolveId(inflater.getContext(), "gz_kefu_item_tv"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //绑定数据
        QuestionItem item = items.get(position);
        viewHolder.textView.setText(item.getQuestion());
        return convertView;
    }
}

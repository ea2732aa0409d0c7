/*
 * List adapter that turns menu items into rows, inflating each row from the item's own layout and
 * filling in its label and, when the layout has one, its icon. Header rows and ordinary rows are
 * reported as separate view types, so a recycled row is only reused for an item with the same
 * layout.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private List<BasicMenuItem> menuItems;

    public MenuAdapter(Context context, List<BasicMenuItem> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    @Override
    public int getViewTypeCount() {
        return 2;

    }

    @Override
    public int getItemViewType(int position) {
        BasicMenuItem menuItem = menuItems.get(position);
        // 0 for the header layout and 1 for anything else. With getViewTypeCount returning 2, the
        // list passes getView only recycled rows inflated from the matching layout, which keeps
        // the ViewHolder tag valid.
        if (menuItem.getLayoutRes() == R.layout.menu_header) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BasicMenuItem menuItem = menuItems.get(position);

        ViewHolder viewHolder;

        View v = view;


        if (v == null) {
            // With attachToRoot false the list adds the row itself, while the parent still
            // supplies the layout parameters.
            v = LayoutInflater.from(context).inflate(menuItem.getLayoutRes(), viewGroup, false);
            viewHolder = new ViewHolder();

            viewHolder.textView = (TextView) v.findViewById(R.id.textview);
            viewHolder.imageView = (ImageView) v.findViewById(R.id.imageview);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        viewHolder.textView.setText(context.getString(menuItem.getTextRes()));
        // findViewById gives null when a layout has no image view, so the icon is set only when
        // one was found.
        if (viewHolder.imageView != null) {
            viewHolder.imageView.setImageResource(menuItem.getDrawableRes());
        }

        return v;
    }

    private class ViewHolder {
        public ImageView imageView;
        public TextView textView;

    }
}

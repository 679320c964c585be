/*
 * Shows a list of channel categories for the remote view and passes the user's choice on to
 * Channels. The constructor adds a category pane and an item pane to the given data area, then
 * registers a Channels listener. When categories load, the listener fills the pane with a ListView
 * backed by CategoryAdapter. With one or no categories, the pane is hidden and category 0 is
 * selected automatically. A row click calls channels.setCategory with the row position, and
 * Channels then loads the matching items.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Channels;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Channelitem;

import java.util.ArrayList;

public class Remote_category {
	private static final String TAG = "Remote_category";
	private final Context _context;
	private LinearLayout _dataarea;
	public LinearLayout categoryview;
	public LinearLayout.LayoutParams categoryviewparams;
	
	private LinearLayout itemview;
	private final ListView lstCategory;
	private Channels channels;

	public Remote_category(Context context, Channels mychannels, LinearLayout dataarea) {
		_dataarea = dataarea;
		_context = context;
		channels = mychannels;
		
		// Prepare the left pane
		categoryview =  new LinearLayout(context);	
		// The category pane gets weight 0.25 and the item pane 0.15 within dataarea.
		categoryviewparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.25f);
		_dataarea.addView(categoryview,categoryviewparams);
		
		itemview =  new LinearLayout(context);	
		_dataarea.addView(itemview,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f));
		
		lstCategory = new ListView(context);
		lstCategory.setBackgroundResource(R.drawable.menu_background);
				
		channels.setChannelsChangeListener(new Channels.ChannelsChangeListener(){
			
			@Override
			public void CategoryLoaded(Channels.CategoryEvent event){
				Eventlog.Logerror(null, TAG, "##############category LOADED SIZE:" + channels.getCategory().size());
				// Clearing the pane first keeps repeated load events from adding the list a second
				// time.
				categoryview.removeAllViews();
				categoryview.addView(lstCategory, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// The resource id 0 is never used for drawing, because getView below inflates its
				// own row layout.
				CategoryAdapter adapter = new CategoryAdapter(_context,0,event.getCategory());
				lstCategory.setAdapter(adapter);
				
				if(channels.getCategory().size()>1){
					// Show category list if more than one category
					categoryview.setVisibility(View.VISIBLE);
				}
				else{	
					// Hide Category list if only one category
					categoryview.setVisibility(View.GONE);
					
					// This branch also runs when no categories exist, and it still selects index
					// 0.
					showItems(0);
				}
			}
			
			@Override
			public void ItemLoaded(Channels.ItemEvent event) {
				
			}

			});	
		
		
		lstCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Eventlog.Logerror(null, TAG, "arg3:" + id);
								
				// just set the selected category, the event above will handle the channels.
				showItems(position);
			}
		});
		
	}	
	
	
		private void showItems(int index) {
		channels.setCategory(index);

	} // select items

	
	
	
	public class CategoryAdapter extends ArrayAdapter<Channelitem> {

		public CategoryAdapter(Context context, int textViewResourceId,
				ArrayList<Channelitem> category) {
			super(context, textViewResourceId, category);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();

			// A new row inflates the layout and stores its TextView in the tag; a recycled row
			// reuses the stored holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.remote_category_list_row, parent, false);

				holder.itemView = (TextView) convertView.findViewById(R.id.category_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Channelitem item = getItem(position);
			// A null item leaves the row showing whatever text it had before.
			if (item != null) {
				holder.itemView.setText(item.Title);
			}

			return convertView;
		}
		
		 private class ViewHolder{
			private TextView itemView;
		 }
	}
	
}

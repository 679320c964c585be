/*
 * Builds the remote-control browsing view inside a supplied container: a category ListView and an
 * item GridView, each held in its own LinearLayout and added to the data area in that order.
 * Content arrives through the Channels listener, which builds a fresh adapter whenever categories
 * or items finish loading. Tapping a category hands its position back to Channels. Pressing play
 * on a grid cell either sends a command through the direct-command service when it is connected,
 * or opens the item on this device, and both paths open an ItemDbAdapter on entry and close it
 * after their type switch.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.comp.RemoteItemView;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.AudioPlayer;
import ee.melvenia.travelmm.lib.Channels;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Game;
import ee.melvenia.travelmm.lib.GameItem;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.serv.DirectcommandClientService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Channelitem;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilities;

import java.util.ArrayList;

public class Remote_content
{
    private static final String TAG = "Remote_content";
    private final Context _context;
    private final GridView lstItem;
    private final ListView lstCategory;
    /**
     * categoryviewparams is the exact params instance used when categoryview was added to the data
     * area.
     */
    public LinearLayout.LayoutParams categoryviewparams;
    public LinearLayout categoryview;
    private LinearLayout _dataarea;
    private LinearLayout itemview;
    private Game games;
    private AudioPlayer audioplayer;
    private Channels channels;
    private DirectcommandClientService directcommand;

    public Remote_content(Context context, Channels p_channels, LinearLayout dataarea, DirectcommandClientService directcom)
    {
        _dataarea = dataarea;
        _context = context;
        directcommand = directcom;
        channels = p_channels;

        categoryview = new LinearLayout(context);
        // -1 is MATCH_PARENT for width and height; the weight of 1.0 here and 0.3 on the item
        // container decide how the data area is shared between its two children.
        categoryviewparams = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        _dataarea.addView(categoryview, categoryviewparams);

        itemview = new LinearLayout(context);
        _dataarea.addView(itemview, new LinearLayout.LayoutParams(-1, -1, 0.3f));

        // lstCategory and lstItem are created once and re-added to their containers on each load,
        // so the click listener and grid spacing set here carry over every reload.
        lstCategory = new ListView(context);
        lstCategory.setBackgroundResource(R.drawable.menu_background);
        lstItem = new GridView(context);
        lstItem.setHorizontalSpacing(0);
        lstItem.setVerticalSpacing(0);
        lstItem.setPadding(5, 5, 0, 0);

        // Both callbacks rebuild a new adapter from channels instead of updating an existing one.
        channels.setChannelsChangeListener(new Channels.ChannelsChangeListener()
        {
            @Override
            public void CategoryLoaded(Channels.CategoryEvent event)
            {
                Eventlog.Logerror(null, TAG, "##############category LOADED SIZE:" + channels.getCategory().size());
                // Clearing the container before adding lstCategory back keeps it at a single child
                // even when CategoryLoaded runs more than once.
                categoryview.removeAllViews();
                categoryview.addView(lstCategory, new ViewGroup.LayoutParams(-1, -1));
                CategoryAdapter sda = new CategoryAdapter(_context, 0,channels.getCategory());
                lstCategory.setAdapter(sda);

                // With two or more categories the list stays visible and the grid uses 2 columns;
                // with one or zero the list is hidden, the grid widens to 3 columns and category 0
                // is selected here, since there is no visible list to tap.
                if (channels.getCategory().size() > 1)
                {
                    categoryview.setVisibility(View.VISIBLE);
                    lstItem.setNumColumns(2);
                }
                else
                {
                    categoryview.setVisibility(View.GONE);
                    lstItem.setNumColumns(3);
                    channels.setCategory(0);
                }
            }

            @Override
            public void ItemLoaded(Channels.ItemEvent event)
            {
                Eventlog.Logerror(null, TAG, "ITEMLOADED");
                itemview.removeAllViews();
                // The event list must hold at least one item, because get(0) is read
                // unconditionally. That first item decides the layout: a Spotify channel forces 3
                // columns, otherwise the count follows the same rule as CategoryLoaded.
                if (event.getItem().get(0).Channel.toString().contains("Spotify"))
                    lstItem.setNumColumns(3);
                else if (channels.getCategory().size() > 1)
                    lstItem.setNumColumns(2);
                else
                    lstItem.setNumColumns(3);
                itemview.addView(lstItem, new ViewGroup.LayoutParams(-1, -1));
                // The adapter takes channels.getItem(), while the column choice above came from
                // the event's own first item.
                ItemAdapter sda = new ItemAdapter(_context, 0, channels.getItem());
                lstItem.setAdapter(sda);
            }
        });

        lstCategory.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Eventlog.Logerror(null, TAG, "arg3:" + id);
                // The list position is passed straight to Channels as the category index; id is
                // only logged.
                channels.setCategory(position);
            }
        });
        games = new Game(_context);
    }

    /**
     * Opens an item on this device according to its TypeID: 1 and 7 start Video with a file name,
     * 17 starts Video with a stream URL, 3 launches a game, 11 starts Picture and 4 starts Web.
     * Any other type only opens and closes the database. ItemID is a string parsed with
     * Integer.parseInt at each use, so a non-numeric ID throws NumberFormatException.
     */
    private void runItem(Channelitem dataitem)
    {
        // Open database connection.
        AppState appstate = (AppState) _context.getApplicationContext();
        ItemDbAdapter m_itemDB = new ItemDbAdapter(appstate.getApplicationContext());
        m_itemDB.open();

        // The shared MediaPlayer may be null. The video, stream and game cases pause it only when
        // it exists and is playing, so its audio does not overlap the new content, while the
        // picture and website cases leave it running.
        MediaPlayer media = appstate.getAudioPlayer();

        switch (dataitem.TypeID)
        {
            case 1: // VIDEO
                // if audio file is playing then stop that
                if (media != null)
                    if (media.isPlaying())
                        media.pause();

                Intent videointent = new Intent(_context, Video.class);

                // Here "itemid" carries the raw string ID, but the picture case puts it as an int,
                // so each receiving activity has to read the matching type.
                videointent.putExtra("filename", m_itemDB.getFilename(Integer.parseInt(dataitem.ItemID)));
                videointent.putExtra("itemid", dataitem.ItemID);
                _context.startActivity(videointent);
                break;
            case 17: // STREAM
                // if audio file is playing then stop that
                if (media != null)
                    if (media.isPlaying())
                        media.pause();

                Intent videointent1 = new Intent(_context, Video.class);
                // moveToFirst positions on the first returned row, the URL is taken from its
                // "value" column, and the cursor is closed before the activity starts.
                Cursor cursor = m_itemDB.getItemUrl(Integer.parseInt(dataitem.ItemID), 0, 0);
                cursor.moveToFirst();
                Eventlog.Logerror(null, TAG, "url count:" + cursor.getCount());
                Eventlog.Logerror(null, TAG, cursor.getColumnName(0) + "|" + cursor.getColumnName(1));
                String url = cursor.getString(cursor.getColumnIndex("value"));
                cursor.close();
                Eventlog.Logerror(null, TAG, "url:" + url);
                videointent1.putExtra("url", url);
                videointent1.putExtra("itemid", dataitem.ItemID);
                _context.startActivity(videointent1);
                break;

            // The game path builds a GameItem from the stored file and package names and the
            // numeric ID, pauses audio, calls Usage.createEnd(-1, 0) and shows the taskbar before
            // RunApp. A taskbar failure is only logged, so the launch still goes ahead.
            case 3: //GAME
                // Start game.
                GameItem gameitem = new GameItem("", m_itemDB.getFilename(Integer.parseInt(dataitem.ItemID)), m_itemDB.getPackagename(Integer.parseInt(dataitem.ItemID)), Integer.parseInt(dataitem.ItemID));

                // if audio file is playing then stop that
                if (media != null)
                    if (media.isPlaying())
                        media.pause();
                Usage.createEnd(-1, 0);
                try
                {
                    Utilities.ShowTaskbar2();
                }
                catch (Exception ex)
                {
                    Eventlog.Logerror(toString(), TAG, "" + ex.getMessage());
                }
                games.RunApp(gameitem);

                break;
            case 7: // VIDEO
                // if audio file is playing then stop that
                if (media != null)
                    if (media.isPlaying())
                        media.pause();
                // Reuses videointent declared under case 1. Java allows this because the whole
                // switch body is one scope, and the variable is assigned here before use.
                videointent = new Intent(_context, Video.class);
                videointent.putExtra("filename", m_itemDB.getFilename(Integer.parseInt(dataitem.ItemID)));
                videointent.putExtra("itemid", dataitem.ItemID);
                _context.startActivity(videointent);
                break;
            case 11: //PICTURE
                Intent pictureintent = new Intent(_context, Picture.class);
                pictureintent.putExtra("filename", m_itemDB.getFilename(Integer.parseInt(dataitem.ItemID)));
                pictureintent.putExtra("itemid", Integer.parseInt(dataitem.ItemID));
                // The extra key is spelled "lenght" and carries -1; extras are looked up by exact
                // string, so any reader must use this same spelling.
                pictureintent.putExtra("lenght", -1);
                _context.startActivity(pictureintent);
                break;
            case 4: // WEBSITE
                try
                {
                    Utilities.ShowTaskbar2();
                }
                catch (Exception ex)
                {
                    Eventlog.Logerror(toString(), TAG, "" + ex.getMessage());
                }
                Intent webintent = new Intent(_context, Web.class);
                // For websites the stored file name field holds the address sent to Web as
                // "siteaddress".
                webintent.putExtra("siteaddress", m_itemDB.getFilename(Integer.parseInt(dataitem.ItemID)));
                _context.startActivity(webintent);
                break;
        }
        // Reached after every case, including unmatched types.
        m_itemDB.close();
    }

    /**
     * Sends the item to the connected remote player as a command named by type: 1 "movie", 17
     * "tvstream", 2 "audio", 7 "video", 11 "picture", each with a null second argument and the
     * parsed ItemID. Games (3) and websites (4) are still opened locally as in runItem, but
     * without pausing local audio. Only those two local cases read the database.
     */
    private void sendrunItem(Channelitem dataitem)
    {
        // Open database connection.
        AppState appstate = (AppState) _context.getApplicationContext();
        ItemDbAdapter showsdata = new ItemDbAdapter(appstate.getApplicationContext());
        showsdata.open();
        switch (dataitem.TypeID)
        {
            case 1: // VIDEO
                directcommand.SendCommand("movie", null, Integer.parseInt(dataitem.ItemID));
                break;
            case 17: // STREAM
              directcommand.SendCommand("tvstream", null, Integer.parseInt(dataitem.ItemID));
                break;

            case 2:
                try
                {
                    // Before an audio command the taskbar is hidden; a failure here is logged and
                    // the command is still sent.
                    Utilities.KillTaskbar();
                }
                catch (Exception ex)
                {
                    Eventlog.Logerror(toString(), TAG, "" + ex.getMessage());
                }

                directcommand.SendCommand("audio", null, Integer.parseInt(dataitem.ItemID));
                break;
            case 3: //GAME
                GameItem gameitem = new GameItem("", showsdata.getFilename(Integer.parseInt(dataitem.ItemID)), showsdata.getPackagename(Integer.parseInt(dataitem.ItemID)), Integer.parseInt(dataitem.ItemID));
                Usage.createEnd(-1, 0);
                try
                {
                    Utilities.ShowTaskbar2();
                }
                catch (Exception ex)
                {
                    Eventlog.Logerror(toString(), TAG, "" + ex.getMessage());
                }
                games.RunApp(gameitem);
                break;
            case 7: // VIDEO
                directcommand.SendCommand("video", null, Integer.parseInt(dataitem.ItemID));
                break;
            case 11: //PICTURE
                directcommand.SendCommand("picture", null, Integer.parseInt(dataitem.ItemID));
                break;
            case 4: // WEBSITE
                try
                {
                    Utilities.ShowTaskbar2();
                }
                catch (Exception ex)
                {
                    Eventlog.Logerror(toString(), TAG, "" + ex.getMessage());
                }
                Intent webintent = new Intent(_context, Web.class);
                webintent.putExtra("siteaddress", showsdata.getFilename(Integer.parseInt(dataitem.ItemID)));
                _context.startActivity(webintent);
                break;
        }
        showsdata.close();
    }


    /**
     * Shows each category's Title in its own inflated row. The resource 0 passed to super is never
     * used, because the overridden getView inflates remote_category_list_row itself.
     */
    public class CategoryAdapter extends ArrayAdapter<Channelitem>
    {
        public CategoryAdapter(Context context, int resource, ArrayList<Channelitem> items)
        {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            View v = view;
            ViewHolder viewHolder;
            // A null convertView means a new row: it is inflated and its TextView is cached in a
            // ViewHolder tag. A recycled row gets the holder back from its tag instead of calling
            // findViewById again.
            if (view == null)
            {
                v = LayoutInflater.from(getContext()).inflate(R.layout.remote_category_list_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.itemView = (TextView) v.findViewById(R.id.category_title);
                v.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) v.getTag();
            }

            Channelitem p = getItem(position);
            // A null item leaves a recycled row showing its previous text.
            if (p != null)
            {
                viewHolder.itemView.setText(p.Title);
            }

            return v;
        }

        private class ViewHolder
        {
            private TextView itemView;
        }
    }

    /**
     * Renders each item as a RemoteItemView with titles, controls, white text, auto text and a
     * 16:9 aspect, and wires its play button to local or remote dispatch.
     */
    public class ItemAdapter extends ArrayAdapter<Channelitem>
    {
        public ItemAdapter(Context context, int resource, ArrayList<Channelitem> items)
        {
            super(context, resource, items);
            Eventlog.Logerror(null, TAG, "itemadapter start");
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            Eventlog.Logerror(null, TAG, "getView() pos:" + position);
            View v = view;
            Channelitem p = getItem(position);
            // The listener and display settings are applied only when a new view is created, and
            // recycled views keep them. The listener reads the item from the event, not from
            // position, so it still acts on the right item after the view is rebound.
            if (view == null)
            {
                v = new RemoteItemView(_context);
                ((RemoteItemView) v).setonButtonClickListener(new RemoteItemView.onButtonClickListener()
                {
                    @Override
                    public void ButtonClick(final RemoteItemView.ButtonEvent event)
                    {
                        Eventlog.Logerror(null, TAG, "get buttonclick");
                        if (event.getType() == RemoteItemView.Buttontype.PLAY)
                        {
                            Eventlog.Logerror(null, TAG, "PLAY buttonclick");
                            Eventlog.Logerror(null, TAG, event.getItem().Title);
                            // When connected, Spotify items send "spotify_play" with the item's
                            // Path. Any other item first sends "spotify_pause" unless it is a
                            // player picture, then goes through sendrunItem. When not connected,
                            // runItem opens it locally.
                            if (directcommand.getConnected())
                            {
                                Eventlog.Logerror(null, TAG, "directcommand connected");
                                if (event.getItem().Channel.toString().contains("Spotify"))
                                {
                                    directcommand.SendCommand("spotify_play", event.getItem().Path, 0);
                                }
                                else
                                {
                                    if (event.getItem().TypeID != Itemtype.PLAYERPICTURE.getValue())
                                    {
                                        directcommand.SendCommand("spotify_pause", null, 0);
                                    }
                                    sendrunItem(event.getItem());
                                }
                            }
                            else
                            {
                                runItem(event.getItem());
                            }
                        }
                    }

                    @Override
                    public void ButtonDown(final RemoteItemView.ButtonEvent event)
                    {
                    }

                    @Override
                    public void ButtonUp(final RemoteItemView.ButtonEvent event)
                    {
                    }
                });
                ((RemoteItemView) v).setShowTitle(true);
                ((RemoteItemView) v).setShowTitleonFocus(true);
                ((RemoteItemView) v).setShowControls(true);
                ((RemoteItemView) v).setTextColor(Color.WHITE);
                ((RemoteItemView) v).setAutoText(true);
                ((RemoteItemView) v).setAspectRatio(16f / 9f);
                // AbsListView params are used because the parent is the GridView; width fills the
                // column and height wraps the content.
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            if (p != null)
            {
                // Player pictures, player videos and Spotify items hide their title, and Spotify
                // covers are drawn square with aspect 1 instead of 16:9.
                if (p.TypeID == Itemtype.PLAYERPICTURE.getValue())
                    ((RemoteItemView) v).setShowTitle(false);
                if (p.TypeID == Itemtype.PLAYERVIDEO.getValue())
                    ((RemoteItemView) v).setShowTitle(false);
                if (p.Channel.toString().contains("Spotify"))
                {
                    ((RemoteItemView) v).setShowTitle(false);
                    ((RemoteItemView) v).setAspectRatio(1f);
                }
                // LoadImage is called on the item before setDataItem hands it to the view.
                p.LoadImage();
                ((RemoteItemView) v).setDataItem(p);
            }
            return v;
        }
    }
}

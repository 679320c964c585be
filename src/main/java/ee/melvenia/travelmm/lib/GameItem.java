/*
 * Plain holder for a game entry: title, file name, package to launch and item id.
 */
package ee.melvenia.travelmm.lib;

public class GameItem {
    public String Title;
    public String Filename;
    public String Packagename;
    public int ItemID;

    public GameItem(String Tl, String Fn, String Pn, int ID)
    {
        Title = Tl;
        Filename = Fn;
        Packagename = Pn;
        ItemID = ID;
    }
}

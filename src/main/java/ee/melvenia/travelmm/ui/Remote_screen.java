/*
 * An empty class with only a no-argument constructor and no state.
 */
package ee.melvenia.travelmm.ui;

public class Remote_screen
{
    public Remote_screen()
    {
    }
}

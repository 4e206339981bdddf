// Stand-in for the FancyCoverFlow widget library (not served): a small working replacement on
// android.widget.Gallery, a horizontal strip that centres the selected item, shows the adapter's
// items and reports item clicks and selection through the AdapterView listeners.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for the app's toast helper (not the real one): hands on to Toast.makeText.
package rh;

import android.content.Context;
import android.widget.Toast;

public class c_2 {
    public static Toast a(Context c, CharSequence text, int duration) { return Toast.makeText(c, text, duration); }
}

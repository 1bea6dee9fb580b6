/*
 * Stand-in for a minified library's texture view, which can't be had: a plain TextureView.
 */
package f0;

import android.content.Context;
import android.view.TextureView;

public class j_2 extends TextureView {
    public j_2(Context context) {
        super(context);
    }
}

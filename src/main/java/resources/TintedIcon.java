package resources;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.cisco.buttons.R;

/**
 * The icon of a widget's row: a small round placeholder of 24dp, filled with the tint colour when
 * tinting is enabled and with a plain grey otherwise.
 */
public class TintedIcon extends GradientDrawable {
  public TintedIcon(Context context, boolean tintEnabled) {
    int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
    setShape(OVAL);
    setSize(size, size);
    setColor(context.getColor(tintEnabled ? R.color.slnk_icon_tint : R.color.slnk_icon_plain));
  }
}

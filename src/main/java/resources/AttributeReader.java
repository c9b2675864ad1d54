package resources;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads one attribute of a widget's XML at a time: each call takes a styleable array, an index
 * into it and a default, which is returned when the attribute is absent.
 */
public class AttributeReader {
  private final Context context;
  private final AttributeSet attrs;

  public AttributeReader(Context context, AttributeSet attrs) {
    this.context = context;
    this.attrs = attrs;
  }

  private TypedArray obtain(int[] styleable) {
    return context.obtainStyledAttributes(attrs, styleable);
  }

  public int getColor(int[] styleable, int index, int defaultValue) {
    TypedArray a = obtain(styleable);
    try {
      return a.getColor(index, defaultValue);
    } finally {
      a.recycle();
    }
  }

  public boolean getBoolean(int[] styleable, int index, boolean defaultValue) {
    TypedArray a = obtain(styleable);
    try {
      return a.getBoolean(index, defaultValue);
    } finally {
      a.recycle();
    }
  }

  /**
   * @return the attribute as a string (a number is given as its text), or null when absent
   */
  public String getString(int[] styleable, int index) {
    return getStringOrNull(styleable, index, null);
  }

  public String getStringOrNull(int[] styleable, int index, String defaultValue) {
    TypedArray a = obtain(styleable);
    try {
      String value = a.getString(index);
      return value != null ? value : defaultValue;
    } finally {
      a.recycle();
    }
  }

  /**
   * An integer (given plainly or through @integer) reads as its value, a reference to anything
   * else (a layout, a drawable, a view id) as its resource id.
   */
  public int getInt(int[] styleable, int index, int defaultValue) {
    TypedArray a = obtain(styleable);
    try {
      TypedValue value = a.peekValue(index);
      boolean isInteger = value != null
          && (value.type == TypedValue.TYPE_INT_DEC || value.type == TypedValue.TYPE_INT_HEX);
      int resourceId = isInteger ? 0 : a.getResourceId(index, 0);
      return resourceId != 0 ? resourceId : a.getInt(index, defaultValue);
    } finally {
      a.recycle();
    }
  }

  /**
   * @return the entries of the string array the attribute refers to, in order
   */
  public Set<String> getStringSet(int[] styleable, int index, Set<String> defaultValue) {
    TypedArray a = obtain(styleable);
    try {
      CharSequence[] values = a.getTextArray(index);
      if (values == null) {
        return defaultValue;
      }
      Set<String> set = new LinkedHashSet<>();
      for (CharSequence value : values) {
        set.add(value.toString());
      }
      return set;
    } finally {
      a.recycle();
    }
  }
}

/*
 * Renders a list of File entries in a ListView, one recycled directory_item row per entry.
 * Directory rows show the name in the directory typeface with an icon and hide size, extension and
 * checkbox. File rows split the name from its extension, show a formatted size and, when the
 * adapter is selectable, a checkbox. The checkbox mirrors the ListView's checked state, and a tap
 * reports the flipped value to ItemCheckListener. The adapter itself never changes the ListView's
 * checked state.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.utils.FileSize;
import com.selrerix.tapeer.torrent.utils.FontUtils;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserAdapter extends ArrayAdapter<File> {

  final Context context;
  private final Typeface fileTypeface;
  private final Typeface dirTypeface;
  private final boolean selectable;
  /**
   * May be null, in which case checkbox taps only flip the box.
   */
  ItemCheckListener listener = null;

  public FileBrowserAdapter(
      Context context,
      int textViewResourceId,
      ArrayList<File> objects, boolean selectable, ItemCheckListener listener) {
    super(context, textViewResourceId, objects);
    this.context = context;

    fileTypeface = FontUtils.getFileFont(context);
    dirTypeface = FontUtils.getDirFont(context);
    this.selectable = selectable;

    this.listener = listener;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // A row is inflated only when none is offered for reuse; because a recycled row may have shown
    // the other kind of entry, both branches below set every visibility explicitly.
    if (convertView == null) {
      LayoutInflater layoutInflater = (LayoutInflater) getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = layoutInflater.inflate(R.layout.directory_item, null);
    }
    final File file = getItem(position);
    if (file != null) {
      TextView nameView = (TextView) convertView.findViewById(R.id.filename);
      TextView sizeView = (TextView) convertView.findViewById(R.id.size);
      TextView extView = (TextView)convertView.findViewById(R.id.ext);
      final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.file_item_checkbox);

      sizeView.setTypeface(fileTypeface);
      extView.setTypeface(fileTypeface);

      //icon
      ImageView icon = (ImageView) convertView.findViewById(R.id.file_item_image);

      String name = file.getName();

      if (file.isDirectory()) {

        nameView.setText(name);
        nameView.setTypeface(dirTypeface);

        sizeView.setVisibility(View.GONE);
        extView.setVisibility(View.GONE);
        checkBox.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);

        // Clears any listener a recycled row might carry so a directory icon does nothing when
        // tapped.
        icon.setOnClickListener(null);
      } else {
        nameView.setTypeface(fileTypeface);

        sizeView.setVisibility(View.VISIBLE);
        extView.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);

        sizeView.setText(FileSize.of(file.length(), 3).format());
        // Splits at the last dot: "movie.part1.mkv" shows "movie.part1" with extension "mkv", a
        // name without a dot shows no extension, and ".nomedia" shows an empty name with
        // "nomedia".
        int i = name.lastIndexOf('.');
        if (i == -1) {
          nameView.setText(name);
          extView.setText("");
        } else {
          nameView.setText(name.substring(0, i));
          extView.setText(name.substring(i + 1));
        }

        if (selectable) {
          // When selectable, this cast requires the parent to be a ListView, because the checked
          // state is read from it.
          final ListView listView = (ListView) parent;
          checkBox.setVisibility(View.VISIBLE);
          checkBox.setChecked(listView.isItemChecked(position));
          checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The new value comes from the ListView's state rather than the box, and position is
              // captured when the row is bound, so a rebind gives the callback the current
              // position.
              boolean checked = !listView.isItemChecked(position);
              ((CheckBox)view).setChecked(checked);

              if(FileBrowserAdapter.this.listener != null)
                FileBrowserAdapter.this.listener.onItemChecked(position, checked);
            }
          });
        } else
          checkBox.setVisibility(View.GONE);
      }
    }
    return convertView;
  }

  /**
   * Receives the list position and the value the checkbox was just set to.
   */
  public interface ItemCheckListener {

    void onItemChecked(int position, boolean val);
  }
}
